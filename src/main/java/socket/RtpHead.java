/*
 * Parses the 16-byte packet header (sequence id, total size, current size, reserved) into four
 * 4-byte integers. It accepts a packet only when both sizes lie between 1 and 10485760 bytes (10 ×
 * 1024 × 1024).
 */
package socket;

/***
 * RTP包头
 */
public class RtpHead {
	public static int length = 16;
	public int nSeqId;
	public int nTotalSize;
	public int nCurSize;
	public int nReserved;

	public void setRtpHead(byte[] packet) {
		// A buffer shorter than 16 bytes leaves every field unchanged, so isPacket then judges the
		// previous values, or zeros on a new instance.
		if (packet.length >= length) {
			this.nSeqId = SocketUtil.byteToInt(packet, 0, 4);
			this.nTotalSize = SocketUtil.byteToInt(packet, 4, 4);
			this.nCurSize = SocketUtil.byteToInt(packet, 8, 4);
			this.nReserved = SocketUtil.byteToInt(packet, 12, 4);
		}
	}

	public boolean isPacket(){
		int limitLength  = 1024*1024*10; // 限制包长度10M 超过10M 按照异常处理
		if (this.nTotalSize > 0 && this.nTotalSize <=limitLength && this.nCurSize <=limitLength  && this.nCurSize > 0) {
			return true;
		}
		return false;
	}
}
