package socket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ReadStreamData {
	private static final String TAG = "ReadStreamData";
	
	/**
	 * Returns the number of bytes stored at offset, or -1 when the socket is closed, the stream
	 * ends or a read fails (such as the 3 s read timeout set on entry).
	 */
	public static int readExactByte(Socket s, byte[] byteToRecv,int offset,
			int byteLen) throws IOException, SocketTimeoutException {
		s.setSoTimeout(3000);
		InputStream inputStream = s.getInputStream();
		int ret = -1;
		int leftCount = byteLen;
		int totalCount = 0;
		while (leftCount > 0) {
			if (s.isClosed()) {
				return -1;
			}
			if (s.isConnected()) {
				try {
					if ((ret = inputStream.read(byteToRecv, totalCount + offset,
							leftCount)) < 0) {
						return -1;
					}
					// A zero-byte read stops the loop, so the result can be below byteLen; callers
					// must compare it.
					if (ret == 0) {
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					ret = -1;
				} finally {

					if (ret < 0) {
						return -1;
					}
					if (ret == 0) {
						break;
					}
				}

				leftCount -= ret;
				totalCount += ret;
			}
		}
		// The timeout is cleared only on this path; a -1 return leaves the 3 s timeout on the
		// socket.
		s.setSoTimeout(0);

		return totalCount;
	}
}
