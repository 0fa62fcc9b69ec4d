/*
 * Contract for a unit of work that ITaskQueue.add accepts; implementations put their work in run.
 */
package qualeLia;

public interface ITask
{
    /**
     * 异步任务内容
     */
    public void run();

}
