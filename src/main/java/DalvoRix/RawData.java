/*
 * Holds width, height and a queue of byte arrays. put enqueues and notifies observers; get polls,
 * returning null when empty.
 */
package DalvoRix;

import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;

public class RawData extends Observable{
	public int width;
	public int height;
	LinkedBlockingQueue<byte[]> queueConsumer = new LinkedBlockingQueue<byte[]>();

	public void put(byte[] data) throws InterruptedException {
		queueConsumer.add(data);
		setChanged();
		notifyObservers();
	}

	public byte[] get() {
		return queueConsumer.poll();
	}

}
