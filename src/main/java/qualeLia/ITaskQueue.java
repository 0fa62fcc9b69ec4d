/*
 * Shares one unbounded blocking queue of ITask among a fixed number of TaskExecutor threads. start
 * first stops any executors already present, then creates and starts a new set on the same queue,
 * so tasks still waiting survive a restart. add queues a task only if no equal task is already
 * waiting, and returns the queue size.
 */
package qualeLia;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ITaskQueue {

    private BlockingQueue<ITask> mTaskQueue = new LinkedBlockingQueue<>();// 任务队列
    private TaskExecutor[] mTaskExecutors;// 任务执行器数组


    /**
     * 实例化任务线程队列
     *
     * @param taskExecutorNum 任务执行器----开启线程的数量
     */
    public ITaskQueue(int taskExecutorNum) {
        // Only the array is sized here; the slots stay null until start fills them, and stop skips
        // null slots.
        mTaskExecutors = new TaskExecutor[taskExecutorNum];// 执行器的数量
    }


    /**
     * 启动任务线程队列
     */
    public void start() {
        stop();// 先停止正在执行的任务
        // 重新创建执行器并执行
        for (int i = 0; i < mTaskExecutors.length; i++) {
            mTaskExecutors[i] = new TaskExecutor(mTaskQueue);
            mTaskExecutors[i].start();// 启动线程，开始执行任务
        }
    }


    /**
     * 停止任务线程队列
     */
    public void stop() {
        if (mTaskExecutors != null) {
            for (TaskExecutor taskExecutor : mTaskExecutors) {
                if (taskExecutor != null)
                    taskExecutor.quit();// 停止任务
            }
        }
    }


    /**
     * 添加任务，并返回队列中的任务数量
     */
    public <T extends ITask> int add(T task) {
        // 如果队列中不包含该task(防止同一个人物多次加入队列)
        if (!mTaskQueue.contains(task)) {
            // Reached only when contains, which compares with equals, found no equal task waiting.
            // The size is returned whether or not the task was added.
            mTaskQueue.add(task);
        }
        return mTaskQueue.size();// 返回队列大小(即任务数量)
    }
}
