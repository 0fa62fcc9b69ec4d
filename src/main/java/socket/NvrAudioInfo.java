/*
 * Decodes seven consecutive 4-byte integers from the start of an audio packet. The read order is
 * length, bitRate, streamType, Sample, Depth, timeSecMS and isMono, which differs from the field
 * declaration order.
 */
package socket;

public class NvrAudioInfo {
	public int length;
	public int bitRate;
	public int Sample;
	public int Depth;
	public int streamType;
	public int isMono;
	public int timeSecMS;
	public void readDataFromByte(byte[] bytePacket) {
		this.length=SocketUtil.byteToInt(bytePacket,0, 4);
		this.bitRate=SocketUtil.byteToInt(bytePacket,4, 4);
		this.streamType=SocketUtil.byteToInt(bytePacket,8, 4);
		this.Sample=SocketUtil.byteToInt(bytePacket,12, 4);
		this.Depth=SocketUtil.byteToInt(bytePacket,16, 4);
		this.timeSecMS=SocketUtil.byteToInt(bytePacket,20, 4);
		this.isMono=SocketUtil.byteToInt(bytePacket,24, 4);
	}
}
