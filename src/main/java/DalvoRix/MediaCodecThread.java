/*
 * Reads a file of video stream bytes on its own thread and cuts it into frames that are handed to
 * MediaCodecUtil.onFrame at roughly 25 per second. Chunks of up to 10 KB are appended to a 300 KB
 * buffer, which is then searched for start codes that are followed by a frame header byte. Each
 * frame runs from one such head to the next one found at least FRAME_MIN_LEN bytes later. After a
 * frame is passed on, the leftover bytes are moved to the front of the buffer. Reading stops when
 * available() reports no bytes or when stopThread sets the volatile flag.
 */
package DalvoRix;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class MediaCodecThread extends Thread {
	private String path;
	private MediaCodecUtil util;
	private static int FRAME_MAX_LEN = 300 * 1024;
	private volatile boolean isFinish = false;
	/**
	 * A head found closer than this to the current head is not taken as the end of the frame.
	 */
	private int FRAME_MIN_LEN = 1024;
	/**
	 * Target time per frame: 40 ms.
	 */
	private int PRE_FRAME_TIME = 1000 / 25;

	public MediaCodecThread(MediaCodecUtil util, String path) {
		this.util = util;
		this.path = path;
	}

	private int findHead(byte[] buffer, int offset, int len) {
		int i;
		// isHead reads up to i + 4, which must stay inside the len valid bytes
		for (i = offset; i < len - 4; i++) {
			if (isHead(buffer, i)) {
				break;
			}
		}
		// When no head is found, i ends at len - 4, or at offset if that was already past it; both
		// cases return -1.
		if (i >= len - 4) {
			i = -1;
		}
		return i;
	}

	// Start code (00 00 00 01 or 00 00 01) followed by a video frame NAL header
	private boolean isHead(byte[] buffer, int offset) {
		boolean result = false;
		if (buffer[offset] == 0x00 && buffer[offset + 1] == 0x00
				&& buffer[offset + 2] == 0x00 && buffer[offset + 3] == 0x01
				&& isVideoFrameHeadType(buffer[offset + 4])) {
			result = true;
		}
		if (buffer[offset] == 0x00 && buffer[offset + 1] == 0x00
				&& buffer[offset + 2] == 0x01
				&& isVideoFrameHeadType(buffer[offset + 3])) {
			result = true;
		}
		return result;
	}

	@Override
	public void run() {
		super.run();
		File file = new File(path);
		if (file.exists()) {
			try (FileInputStream inputStream = new FileInputStream(file)) {
				byte[] temp = new byte[FRAME_MAX_LEN];
				byte[] buf = new byte[10 * 1024];
				int offset = 0;
				long startTime = System.currentTimeMillis();
				while (!isFinish) {
					boolean isAvailable = inputStream.available() > 0;
					if (isAvailable) {
						int real = inputStream.read(buf);
						offset += real;
						// For example, offset reaching 307200 after a read drops the whole buffer
						// and starts collecting again from zero.
						if (offset < FRAME_MAX_LEN) {
							System.arraycopy(buf, 0, temp, offset - real,
									real);
						} else {
							// buffer overflow: discard what has been collected
							offset = 0;
							continue;
						}
						int headIndex = findHead(temp, 0, offset);
						while (headIndex >= 0 && isHead(temp, headIndex)) {
							// The search starts FRAME_MIN_LEN past the current head: for a head at
							// 0, it starts at 1024.
							int nextHeadIndex = findHead(temp,
									headIndex + FRAME_MIN_LEN, offset);
							if (nextHeadIndex > 0 && isHead(temp, nextHeadIndex)) {
								onFrame(temp, headIndex, nextHeadIndex
										- headIndex);
								// Bytes from the next head up to offset are moved to the front, so
								// that head becomes index 0 for the following search.
								byte[] temp2 = Arrays.copyOfRange(temp,
										nextHeadIndex, offset);
								System.arraycopy(temp2, 0, temp, 0,
										temp2.length);
								offset = temp2.length;
								long onFrameTime = System.currentTimeMillis();
								// Pacing: if 15 ms passed since the previous frame, this sleeps 25
								// ms.
								sleepThread(startTime, onFrameTime);
								startTime = System.currentTimeMillis();
								headIndex = findHead(temp, 0, offset);
							} else {
								headIndex = -1;
								continue;
							}
						}
						continue;
					} else {
						isFinish = true;
						continue;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exceptions from util are printed and not rethrown, so the read loop keeps going.
	 */
	private void onFrame(byte[] buf, int offset, int length) {
		if (util != null) {
			try {
				util.onFrame(buf, offset, length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sleepThread(long startTime, long endTime) {
		long time = PRE_FRAME_TIME - (endTime - startTime);
		if (time > 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes effect the next time the outer loop checks its condition.
	 */
	public void stopThread() {
		isFinish = true;
	}

	private boolean isVideoFrameHeadType(byte head) {
		return 0x65 == head || 0x61 == head || 0x41 == head;
	}
}
