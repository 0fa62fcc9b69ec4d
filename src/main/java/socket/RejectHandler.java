/*
 * Rejection policy for a thread pool that logs the dropped task's number. It casts the task to
 * DecoderRunnable, so any other Runnable type throws ClassCastException.
 */
package socket;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 自定义任务拒绝策略
 */
public class RejectHandler implements RejectedExecutionHandler {
	 
	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
		DecoderRunnable task = (DecoderRunnable) r;
		// 记录被忽略的任务编号
		System.out.print(task.getTaskNo() + " is rejected ^^\n");
	}

}
