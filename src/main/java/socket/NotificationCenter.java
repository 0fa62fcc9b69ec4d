/*
 * Process-wide registry of named callbacks.
 */
package socket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named notifications: postNotification runs, on the posting thread, every function added under
 * that name and not removed since.
 */
public class NotificationCenter {
    private static final NotificationCenter defaultCenter = new NotificationCenter();
    /**
     * The concurrent map and copy-on-write lists let add, remove and post run from any thread. A
     * post iterates a snapshot, so a function removed during a post may still run in it.
     */
    private final Map<String, List<Runnable>> functions = new ConcurrentHashMap<>();

    public static NotificationCenter defaultCenter() {
        return defaultCenter;
    }

    public void addFunctionForNotification(String name, Runnable function) {
        // Duplicates are kept, so a function added twice runs twice per post.
        functions.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()).add(function);
    }

    public void removeFunctionForNotification(String name, Runnable function) {
        List<Runnable> list = functions.get(name);
        if (list != null) {
            // Only the first matching entry is removed, and an emptied list stays in the map.
            list.remove(function);
        }
    }

    public void postNotification(String name) {
        List<Runnable> list = functions.get(name);
        if (list != null) {
            for (Runnable function : list) {
                // An exception from one function skips the rest and reaches the poster.
                function.run();
            }
        }
    }
}
