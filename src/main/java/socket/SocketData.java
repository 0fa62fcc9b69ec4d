/*
 * Builds one outgoing frame as a single byte array: a 16-byte header of four little-endian 4-byte
 * fields, then the XML body encoded with the platform default charset.
 */
package socket;

import java.util.ArrayList;
import java.util.List;

public class SocketData {

	public static byte[] getCmdData(String xmlData, int nSrcType,
			int nCmdIdConst, int nCmdSeqId) {

		// xml传送，转换成字节数组
		byte[] xmlBytes = xmlData.getBytes();

		/** 以下四行将int转换成小端序的4字节数组 */

		byte[] xmlSize = SocketUtil.longToByte(xmlBytes.length); // 长度，数据内容的长度
		byte[] cmdSequenceID = SocketUtil.longToByte(nCmdSeqId); // 序列号
		byte[] cmdID = SocketUtil.longToByte(nCmdIdConst); // 字节（word），命令类型
		byte[] srcID = SocketUtil.longToByte(nSrcType); // 来源类型

		// The order here is the wire order read back by the header parser: source, command,
		// sequence, body length.
		List<byte[]> listByte = new ArrayList<byte[]>(); // 整理完放入listByte列表
		listByte.add(srcID);
		listByte.add(cmdID);
		listByte.add(cmdSequenceID);
		listByte.add(xmlSize);
		listByte.add(xmlBytes);
		return SocketUtil.sysCopy(listByte);

	}
}
