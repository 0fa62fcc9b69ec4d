package socket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SingletonSocket {

	private static Socket socket;

	private SingletonSocket() {
	}

	/* 单例模式，首次调用时建立连接 */
	public static synchronized Socket getInstance(String ip , int port) {
		try {
			// The connection is made only on the first successful call; while a socket is held,
			// later ip and port arguments are ignored. Any failure returns null and leaves the
			// field null, so the next call tries again.
			if (socket == null) {
				socket = new Socket(ip , port);
			}
		} catch(SocketTimeoutException e){
			return null;
		}catch (Exception e) {
			return null;
		}
		return socket;
	}

	public static void writeCmd(byte[] sendBuffer) throws IOException {
		if (socket != null) {
			OutputStream os = socket.getOutputStream();
			os.write(sendBuffer);
			os.flush();
		}
	}

	/**
	 * Reads frames until one carries waitCmd. Each frame has a 16-byte header of four
	 * little-endian ints (source type, command type, sequence, content size) and then the content.
	 * One result object is reused, so it holds the last frame read.
	 */
	public static CmdRspResult readCmdRspResult(int waitCmd) throws IOException ,SocketTimeoutException {
		if (socket == null) {
			return null;
		}

		// Each read waits at most 5 seconds, then throws SocketTimeoutException to the caller.
		socket.setSoTimeout(5000);

		int realsize = 0;
		InputStream is = socket.getInputStream();// 读取服务器返回的消息

		int nLeftSize;
		int baseLen = 0;
		int nCmdType = -1;
		int nIndex = 0;
		CmdRspResult ret = new CmdRspResult();
		while (nCmdType != waitCmd) {
			byte[] baseBuf = new byte[16];
			baseLen = 0;
			nLeftSize = 16;
			// read may return fewer bytes than asked for, so loop until all 16 header bytes are
			// in.
			while (baseLen < 16) {
				realsize = is.read(baseBuf, baseLen, nLeftSize);
				if (realsize < 0) {
					throw new EOFException();
				}
				baseLen += realsize;
				nLeftSize -= realsize;
			}

			ret.setnSrcType(SocketUtil.byteToInt(baseBuf, 0, 4));
			ret.setnCmdType(SocketUtil.byteToInt(baseBuf, 4, 4));
			ret.setnCmdSeq(SocketUtil.byteToInt(baseBuf, 8, 4));
			ret.setnContentSize(SocketUtil.byteToInt(baseBuf, 12, 4));
			// 丢弃或为空的内容按空应答处理，不保留上一帧的内容
			ret.setContentBuffer(new byte[0]);

			nCmdType = ret.getnCmdType();
			int nContentSize = ret.getnContentSize();
			// Over 1 MiB the body is read in 1024-byte pieces and dropped, so the stream stays
			// aligned on the next header; such a frame, like an empty one, reads as an empty body.
			if (nContentSize > 1024*1024) {
				// 内容过大，读取后丢弃
				int nSeg;
				byte[] szSeg = new byte[1024];
				nSeg = 0;
				while (nSeg < nContentSize) {
					realsize = is.read(szSeg, 0, Math.min(1024, nContentSize - nSeg));
					if (realsize < 0) {
						throw new EOFException();
					}
					nSeg += realsize;
				}
				continue;
			}else if (nContentSize <= 0) {
				continue;
			}
			byte[] contentBuf = new byte[nContentSize];
			baseLen = 0;
			nLeftSize = nContentSize;
			while (baseLen < ret.getnContentSize()) {
				realsize = is.read(contentBuf, baseLen, nLeftSize);
				if (realsize < 0) {
					throw new EOFException();
				}
				baseLen += realsize;
				nLeftSize -= realsize;
			}
			ret.setContentBuffer(contentBuf);
			String result = ret.getContentXML();
			System.out.println("result=" + result);
			if (waitCmd == CmdType.EX_GET_SUB_EQU_RSP) {
				System.out.println("result=" + ret.getContentXML());
			} else {
				// Unless waitCmd is EX_GET_SUB_EQU_RSP, stop after six frames that have a body and
				// return the last one, even if its type is not waitCmd.
				nIndex++;
				if (nIndex > 5) {
					break;
				}
			}
		}
		// Only reached on a normal return; after an exception the 5-second timeout stays.
		socket.setSoTimeout(1*1000);
		return ret;
	}

	/**
	 *  1:断开Socket的输入流
	 */
	public static void close() {
		if (socket != null) {
			try {
				socket.shutdownInput(); // 1
				socket.shutdownOutput(); // 2
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
				// a side already shut down makes shutdown throw: close and drop the socket anyway
				try { socket.close(); } catch (IOException ignored) { }
				socket = null;
			}
		}
	}
}
