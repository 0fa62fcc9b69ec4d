/*
 * Builds the XML text of a request that opens or stops a live stream for one sub-device and codec
 * index. It carries the user id, the operation type, and the client IP, port and socket id in
 * StreamTcpAddr. It returns the document as a String, or null if the serializer throws
 * IOException.
 */
package socket;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/***
 * <p>打开、停止实时码流请求</p>
 * <p><ExCtlRealStreamReq Cache="9999">  <UserId>4294967299</UserId>  <SubEquId>1</SubEquId>  <CodecIndex>0</CodecIndex>
 * <OpType>0</OpType>  <StreamTcpAddr ClientIp="192.168.1.113" ClientPort="9999" SockUuid="8888"/></ExCtlRealStreamReq></p>
 */
public class OpenRealStream {
	/**
	 *
	 * @param userId     登陆用户ID
	 * @param subEquId   子设备编号
	 * @param codecIndex 码流索引
	 * @param serverIP   客户端IP
	 * @param serverPort 客户端端口
	 * @param sockUuid   套接字ID
	 * @param opType     操作类型
	 * @param cache
	 * @return
	 */
	public static String WriteXmlStr(String userId,int subEquId,String codecIndex,String serverIP,Integer serverPort,String sockUuid,int opType,String cache){
		StringWriter stringWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(stringWriter);  
			xmlSerializer.startDocument("gb2312", null);  
			xmlSerializer.startTag(null, "ExCtlRealStreamReq");
			// Unlike the playback builders, Cache here comes from its own argument instead of from
			// sockUuid.
			xmlSerializer.attribute(null, "Cache", cache);
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(userId);
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.startTag(null, "CodecIndex");
			xmlSerializer.text(codecIndex);
			xmlSerializer.endTag(null, "CodecIndex");
			xmlSerializer.startTag(null, "OpType");
			xmlSerializer.text(String.valueOf(opType));
			xmlSerializer.endTag(null, "OpType");
			xmlSerializer.startTag(null, "StreamTcpAddr");
			// The serverIP argument fills the ClientIp attribute.
			xmlSerializer.attribute(null, "ClientIp", serverIP);
			// serverPort is an Integer, so a null port throws NullPointerException here, which the
			// IOException catch does not handle.
			xmlSerializer.attribute(null, "ClientPort", serverPort.toString());
			xmlSerializer.attribute(null, "SockUuid",sockUuid );
			xmlSerializer.endTag(null, "StreamTcpAddr");
			xmlSerializer.endTag(null, "ExCtlRealStreamReq");
			xmlSerializer.endDocument();  
			return stringWriter.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
