/*
 * Thread-pool task that holds a decoder and a DecoderTask. Its run method only prints a start
 * line, the img array reference and an end line, each tagged with the task number. getTaskNo lets
 * RejectHandler name a dropped task.
 */
package socket;

import DalvoRix.DecoderTask;

import ffmpeg.StreamDecoder;

public class DecoderRunnable implements Runnable {

	private DecoderTask task;
	StreamDecoder decoder = null;
	private int[] picInfo = new int[2];
	private byte[] img = new byte[] { 0x0 };

	public String getTaskNo() {
		return task.taskNo;
	}

	public DecoderRunnable(StreamDecoder decoder, DecoderTask task) {
		this.task = task;
		this.decoder = decoder;
	}

	@Override
	public void run() {

		System.out.println(task.taskNo + " is running... ");

		try {
			System.out.println(img);

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(task.taskNo + " is end !!! ");
	}

}
