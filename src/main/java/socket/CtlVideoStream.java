/*
 * Builds the XML text of a recorded-video playback control request. It carries the user id, the
 * recorded segment (query task, file index, area, sub-device), a numeric play command with socket
 * id and description, the play speed and the seek offset. Numbers are written as decimal text. The
 * result is a String, or null if serialization throws IOException.
 */
package socket;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/***
 * <p>控制点播码流</p>
 * <p><ExCtlVodStreamReq Cache="9999"><UserId>4294967297</UserId><VodInfo QueryTaskUuid="298084" VodFileIndex="0" VodArea="1" SubEquId="3"/>
 * <PlayCtrl SockUuid="8888" Description="视频控制">4</PlayCtrl><PlaySpeed>0</PlaySpeed><SeekTime>1407483339</SeekTime></ExCtlVodStreamReq></p>
 */
public class CtlVideoStream {
	/**
	 *
	 *
	 * @param userId		登陆用户ID
	 * @param queryTaskUuid	询任务号ID
	 * @param vodFileIndex  录像片段索引号
	 * @param subEquId		子设备编号
	 * @param areaIndex		所属地域
	 * @param playCtrl		播放控制命令
	 * @param playSpeed   	报流速度
	 * @param seekTime      录像偏移量值
	 * @param sockUuid      套接字ID
	 * @param description    说明
	 * @return
	 */
	public static String WriteXmlStr(String userId,String queryTaskUuid,String vodFileIndex,int subEquId,String areaIndex,int playCtrl,int playSpeed,long seekTime,String sockUuid,String description){
		StringWriter stringWriter = new StringWriter();
		XmlSerializer xmlSerializer = Xml.newSerializer();
		try {
			xmlSerializer.setOutput(stringWriter);  
			// Only the XML declaration names gb2312. The text stays a Java String, so whoever
			// turns it into bytes must use a matching charset.
			xmlSerializer.startDocument("gb2312", null);  
			xmlSerializer.startTag(null, "ExCtlVodStreamReq");
			// Cache is filled with sockUuid, the same value that is later written as the PlayCtrl
			// SockUuid attribute.
			xmlSerializer.attribute(null, "Cache", sockUuid);
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(userId);
			xmlSerializer.endTag(null, "UserId");
			
			xmlSerializer.startTag(null, "VodInfo");
			xmlSerializer.attribute(null, "QueryTaskUuid", queryTaskUuid);
			xmlSerializer.attribute(null, "VodFileIndex", vodFileIndex);
			xmlSerializer.attribute(null, "VodArea", areaIndex);
			xmlSerializer.attribute(null, "SubEquId", String.valueOf(subEquId));
			xmlSerializer.endTag(null, "VodInfo");
			
			// The play command code goes in as element text, with the socket id and description as
			// attributes of the same element.
			xmlSerializer.startTag(null, "PlayCtrl");
			xmlSerializer.attribute(null, "SockUuid", sockUuid);
			xmlSerializer.attribute(null, "Description", description);
			xmlSerializer.text(String.valueOf(playCtrl));
			xmlSerializer.endTag(null, "PlayCtrl");
			
			xmlSerializer.startTag(null, "PlaySpeed");
			xmlSerializer.text(String.valueOf(playSpeed));
			xmlSerializer.endTag(null, "PlaySpeed");
			
			xmlSerializer.startTag(null, "SeekTime");
			xmlSerializer.text(String.valueOf(seekTime));
			xmlSerializer.endTag(null, "SeekTime");
			
			xmlSerializer.endTag(null, "ExCtlVodStreamReq");
			xmlSerializer.endDocument();  
			return stringWriter.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
