/*
 * Parses a binary frame header into fields at fixed offsets from the start of data, the last one
 * at offset 100. The block at offset 40 is read as video metadata or as audio metadata, chosen by
 * the main type. Every other field uses the same offset for both kinds of frame.
 */
package socket;

public class ExStreamData {
	public int wMainType;
	public int wExtType;
	public int wSubType;
	public int dwEquId;
	public int dwSubEquId;
	public int pad0;
	public long llBeginTime;
	public long llRelativeTimeTick;

	public int nWidth;
	public int nHeight;
	public double dFps;
	public int dwBitrate;
	public int pad1;
	public int bChannel;
	public int bDepth;
	public int nFrequency;
	public int nBitrate;
	public int dwTotalDataSize; // 音视频帧数据总大小
	public int pad2;
	public long pData; // 音视频帧数据

	public int wPrivateType; // 私有数据类型
	public int pad4;
	public int dwPrivateDataSize;
	public long pPrivateData; // 私有数据

	public int dwReserved0;
	public int isEndOfVideo;

	public void readDataFromByte(byte[] data, int offset, int byteToRead) {
		this.wMainType = SocketUtil.byteToInt(data, 0, 4);
		this.wExtType = SocketUtil.byteToInt(data, 4, 4);
		this.wSubType = SocketUtil.byteToInt(data, 8, 4);
		this.dwEquId = SocketUtil.byteToInt(data, 12, 4);
		this.dwSubEquId = SocketUtil.byteToInt(data, 16, 4);
		this.pad0 = SocketUtil.byteToInt(data, 20, 4);
		this.llBeginTime = SocketUtil.getLong(data, 24);
		this.llRelativeTimeTick = SocketUtil.getLong(data, 32);

		// 视频帧与音频帧在偏移40处的信息不同
		if (this.wMainType == (short) 0x10) {
			this.nWidth = SocketUtil.byteToInt(data, 40, 4);
			this.nHeight = SocketUtil.byteToInt(data, 44, 4);
			// The 8 bytes from getLong are reinterpreted as double bits, not converted from an
			// integer count.
			this.dFps = Double.longBitsToDouble(SocketUtil.getLong(data, 48));
			this.dwBitrate = SocketUtil.byteToInt(data, 56, 4);
			this.pad1 = SocketUtil.byteToInt(data, 60, 4);
		} else {
			// Channel and depth each take one byte, at 40 and 41. Java bytes are signed, so stored
			// values above 127 come out negative.
			this.bChannel = SocketUtil.getSubByte(data, 40, 41)[0];
			this.bDepth = SocketUtil.getSubByte(data, 41, 42)[0];
			this.nFrequency = SocketUtil.byteToInt(data, 44, 4);
			this.nBitrate = SocketUtil.byteToInt(data, 48, 4);
		}
		this.dwTotalDataSize = SocketUtil.byteToInt(data, 64, 4);
		this.pad2 = SocketUtil.byteToInt(data, 68, 4);
		this.pData = SocketUtil.getLong(data, 72);

		// The private type and its padding are two-byte fields, unlike the four-byte integers
		// around them.
		this.wPrivateType = SocketUtil.byteToInt(data, 80, 2);
		this.pad4 = SocketUtil.byteToInt(data, 82, 2);
		this.dwPrivateDataSize = SocketUtil.byteToInt(data, 84, 4);
		this.pPrivateData = SocketUtil.getLong(data, 88);

		this.dwReserved0 = SocketUtil.byteToInt(data, 96, 4);
		this.isEndOfVideo = SocketUtil.byteToInt(data, 100, 4);
	}

}
