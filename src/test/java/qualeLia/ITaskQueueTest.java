/*
 * Checks that ITaskQueue does not queue a task already in it, and runs each queued task once after
 * start.
 */
package qualeLia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ITaskQueueTest {

    @Test
    public void runsEachQueuedTaskOnceEvenWhenAddedTwice() throws Exception {
        CountDownLatch done = new CountDownLatch(2);
        AtomicInteger firstRuns = new AtomicInteger();
        AtomicInteger secondRuns = new AtomicInteger();
        ITask first = () -> {
            firstRuns.incrementAndGet();
            done.countDown();
        };
        ITask second = () -> {
            secondRuns.incrementAndGet();
            done.countDown();
        };
        ITaskQueue queue = new ITaskQueue(2);
        // The return values 1, 1, 2 show that adding first a second time left the queue unchanged.
        assertEquals(1, queue.add(first));
        assertEquals(1, queue.add(first));
        assertEquals(2, queue.add(second));

        queue.start();
        done.await(5, TimeUnit.SECONDS);
        // The latch result is not checked; the 200 ms wait lets any extra run of either task show
        // up in the counts before stop.
        Thread.sleep(200);
        queue.stop();
        assertEquals(1, firstRuns.get());
        assertEquals(1, secondRuns.get());
    }
}
