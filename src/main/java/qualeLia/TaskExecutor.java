package qualeLia;

import java.util.concurrent.BlockingQueue;

/**
 * Runs the tasks taken from the shared queue, one at a time, until quit.
 */
public class TaskExecutor extends Thread {
    private final BlockingQueue<ITask> taskQueue;
    private volatile boolean running = true;

    public TaskExecutor(BlockingQueue<ITask> taskQueue) {
        this.taskQueue = taskQueue;
    }

    public void quit() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            ITask task;
            try {
                task = taskQueue.take();
            } catch (InterruptedException e) {
                continue;
            }
            task.run();
        }
    }
}
