/*
 * Holds one decoded command reply: source type, command type, sequence number, declared content
 * size and the raw content bytes, each with a plain getter and setter.
 */
package socket;

public class CmdRspResult {

	private int nSrcType;

	private int nCmdType;
	
	private int nCmdSeq;
	
	private int nContentSize;
	
	private byte[] contentBuffer;

	public int getnSrcType() {
		return nSrcType;
	}

	public void setnSrcType(int nSrcType) {
		this.nSrcType = nSrcType;
	}

	public int getnCmdType() {
		return nCmdType;
	}

	public void setnCmdType(int nCmdType) {
		this.nCmdType = nCmdType;
	}

	public int getnCmdSeq() {
		return nCmdSeq;
	}

	public void setnCmdSeq(int nCmdSeq) {
		this.nCmdSeq = nCmdSeq;
	}

	public int getnContentSize() {
		return nContentSize;
	}

	public void setnContentSize(int nContentSize) {
		this.nContentSize = nContentSize;
	}


	/**
	 * Decodes the whole buffer with the platform default charset and ignores nContentSize. It
	 * throws NullPointerException if setContentBuffer was never called.
	 */
	public String getContentXML(){
		return new String(contentBuffer,0,contentBuffer.length);
	}

	public byte[] getContentBuffer() {
		return contentBuffer;
	}

	public void setContentBuffer(byte[] contentBuffer) {
		this.contentBuffer = contentBuffer;
	}

}
