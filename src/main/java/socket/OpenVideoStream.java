/*
 * Builds the XML text of a request for recorded-video stream parameters. It carries the user id,
 * the recorded segment (query task, file index, area, sub-device), the client address with its
 * socket id, and the seek offset. It returns the document as a String, or null if serialization
 * throws IOException.
 */
package socket;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/***
 * <p>点播码流参数接口</p>
 * <p><ExGetVodStreamParaReq Cache="9999"><UserId>1</UserId>
 * <VodInfo QueryTaskUuid="298064" VodFileIndex="0" VodArea="1" SubEquId="0"/>
 * <StreamTcpAddr ClientIp="192.168.1.102" ClientPort="9999" SockUuid="6666"/>
 * <SeekTime>1407478336</SeekTime>
 * <isBackward>0</isBackward>
 * </ExGetVodStreamParaReq></p>
 */
public class OpenVideoStream {

	/**
	 *
	 * @param userId 登陆用户ID
	 * @param subEquId		子设备编号
	 * @param vodFileIndex  视频片段索引号
	 * @param clientIp	 客户端IP
	 * @param clientPort	客户端端口
	 * @param sockUuid	  套接字ID
	 * @param areaIndex		地域索引号
	 * @param queryTaskUuid 询任务号ID
	 * @param seekTime  偏移量值
	 * @return
	 */
	public static String WriteXmlStr(String userId,int subEquId,String vodFileIndex,String clientIp,int clientPort,String sockUuid,String areaIndex,String queryTaskUuid,long seekTime){
		StringWriter stringWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(stringWriter);  
			xmlSerializer.startDocument("gb2312", null);  
			xmlSerializer.startTag(null, "ExGetVodStreamParaReq");
			// Cache reuses sockUuid, as in CtlVideoStream, so both attributes carry the same
			// value.
			xmlSerializer.attribute(null, "Cache", sockUuid);
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(userId);
			xmlSerializer.endTag(null, "UserId");
			
			// VodInfo has the same four attributes in the same order as the playback control
			// request, so a segment is identified the same way in both messages.
			xmlSerializer.startTag(null, "VodInfo");
			xmlSerializer.attribute(null, "QueryTaskUuid", queryTaskUuid);
			xmlSerializer.attribute(null, "VodFileIndex", vodFileIndex);
			xmlSerializer.attribute(null, "VodArea", areaIndex);
			xmlSerializer.attribute(null, "SubEquId", String.valueOf(subEquId));
			xmlSerializer.endTag(null, "VodInfo");
			
			xmlSerializer.startTag(null, "StreamTcpAddr");
			xmlSerializer.attribute(null, "ClientIp", clientIp);
			// clientPort is an int here, unlike the Integer in OpenRealStream, so it cannot be
			// null.
			xmlSerializer.attribute(null, "ClientPort", String.valueOf(clientPort));
			xmlSerializer.attribute(null, "SockUuid", sockUuid);
			xmlSerializer.endTag(null, "StreamTcpAddr");
			
			xmlSerializer.startTag(null, "SeekTime");
			xmlSerializer.text(String.valueOf(seekTime));
			xmlSerializer.endTag(null, "SeekTime");
			
			xmlSerializer.startTag(null, "isBackward");
			// isBackward is always 0, and no parameter can change it.
			xmlSerializer.text(String.valueOf(0));
			xmlSerializer.endTag(null, "isBackward");
			
			xmlSerializer.endTag(null, "ExGetVodStreamParaReq");
			xmlSerializer.endDocument();  
			return stringWriter.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
