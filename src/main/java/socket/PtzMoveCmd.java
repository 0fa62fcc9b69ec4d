/*
 * Builds XML request strings for pan-tilt-zoom operations: cruise and preset position queries,
 * plus move, zoom and focus commands. Each method writes a root element with a Cache attribute,
 * then UserId and SubEquId children, then the command's own fields, and returns the text. Any
 * exception during serialization is printed and turns into a null return, so callers must handle
 * null.
 */
package socket;

import android.util.Xml;

import java.io.StringWriter;
import java.util.Random;

import org.xmlpull.v1.XmlSerializer;

public class PtzMoveCmd {
	// <ExGetPtzCruiseReq Cache="0"><UserId>4294967297</UserId><SubEquId>1000</SubEquId></ExGetPtzCruiseReq>
	public static String getPtzCruiseReq(int userId, int subEquId) {
		// The writer is declared outside try because it is read after the block. The null return
		// in catch keeps toString from running on a half-written document.
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("gb2312", null);
			xmlSerializer.startTag(null, "ExGetPtzCruiseReq");
			xmlSerializer.attribute(null, "Cache", "1111");
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(String.valueOf(userId));
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.endTag(null, "ExGetPtzCruiseReq");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Reached only after endDocument has finished, so the returned text is a complete
		// document.
		return stringWriter.toString();
	}
	//<ExGetPtzPresetPosReq Cache="0"><UserId>4294967300</UserId><SubEquId>1</SubEquId></ExGetPtzPresetPosReq>
	public static String getPtzPresetPos(int userId, int subEquId) {
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("gb2312", null);
			xmlSerializer.startTag(null, "ExGetPtzPresetPosReq");
			xmlSerializer.attribute(null, "Cache", "1111");
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(String.valueOf(userId));
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.endTag(null, "ExGetPtzPresetPosReq");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return stringWriter.toString();
	}
	/**
	 *<ExCtlPtzMoveReq Cache="0"><UserId>1</UserId><SubEquId>1</SubEquId>
	 * <PtzDirect>3</PtzDirect><HSpeed>0</HSpeed><VSpeed>0</VSpeed></ExCtlPtzMoveReq>
	 * @param userId
	 * @param subEquId
	 * @return
	 */
	public static String exCtlPtzMoveReq(int userId, int subEquId,int ptzDirect, int hSpeed,int vSpeed) {
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			// Each call gets its own serializer and writer, so the methods share no state between
			// calls.
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("gb2312", null);
			xmlSerializer.startTag(null, "ExCtlPtzMoveReq");
			// Cache is a value from a new Random, from 0 inclusive up to EX_CTL_PTZ_MOVE_REQ
			// exclusive. Since 0x308 is 776, the range is 0 to 775, and repeated calls usually
			// differ.
			xmlSerializer.attribute(null, "Cache",String.valueOf(new Random().nextInt(CmdType.EX_CTL_PTZ_MOVE_REQ)));
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(String.valueOf(userId));
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.startTag(null, "PtzDirect");
			xmlSerializer.text(String.valueOf(ptzDirect));
			xmlSerializer.endTag(null, "PtzDirect");
			xmlSerializer.startTag(null, "HSpeed");
			xmlSerializer.text(String.valueOf(hSpeed));
			xmlSerializer.endTag(null, "HSpeed");
			xmlSerializer.startTag(null, "VSpeed");
			xmlSerializer.text(String.valueOf(vSpeed));
			xmlSerializer.endTag(null, "VSpeed");
			xmlSerializer.endTag(null, "ExCtlPtzMoveReq");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return stringWriter.toString();
	}
	/**
	 *
	 * @param userId
	 * @param subEquId
	 * @param zoomDelta
	 * @param zoomSpeed
	 * @return
	 */
	public static String exCtlPtzZoomReq(int userId, int subEquId,int zoomDelta, int zoomSpeed) {
		// zoomDelta and zoomSpeed are written as decimal text without range checks, and the sign
		// of zoomDelta passes through unchanged.
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("gb2312", null);
			xmlSerializer.startTag(null, "ExCtlPtzZoomReq");
			// The random Cache lies between 0 and 777, because the bound EX_CTL_PTZ_ZOOM_REQ is
			// 0x30a, which is 778, and nextInt excludes it.
			xmlSerializer.attribute(null, "Cache",String.valueOf(new Random().nextInt(CmdType.EX_CTL_PTZ_ZOOM_REQ)));
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(String.valueOf(userId));
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.startTag(null, "ZoomDelta");
			xmlSerializer.text(String.valueOf(zoomDelta));
			xmlSerializer.endTag(null, "ZoomDelta");
			xmlSerializer.startTag(null, "ZoomSpeed");
			xmlSerializer.text(String.valueOf(zoomSpeed));
			xmlSerializer.endTag(null, "ZoomSpeed");
			xmlSerializer.endTag(null, "ExCtlPtzZoomReq");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return stringWriter.toString();
	}
	/**
	 *
	 * @param userId
	 * @param subEquId
	 * @param focusDelta
	 * @param focusSpeed
	 * @return
	 */
	public static String exCtlPtzFocusReq(int userId, int subEquId,int focusDelta, int focusSpeed) {
		// Focus request. focusDelta and focusSpeed pass through as decimal text.
		StringWriter stringWriter = null;
		try {
			stringWriter = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(stringWriter);
			xmlSerializer.startDocument("gb2312", null);
			xmlSerializer.startTag(null, "ExCtlPtzFocusReq");
			// Unlike move and zoom, focus uses a fixed Cache of 22333 instead of a random one.
			xmlSerializer.attribute(null, "Cache","22333");
			xmlSerializer.startTag(null, "UserId");
			xmlSerializer.text(String.valueOf(userId));
			xmlSerializer.endTag(null, "UserId");
			xmlSerializer.startTag(null, "SubEquId");
			xmlSerializer.text(String.valueOf(subEquId));
			xmlSerializer.endTag(null, "SubEquId");
			xmlSerializer.startTag(null, "FocusDelta");
			xmlSerializer.text(String.valueOf(focusDelta));
			xmlSerializer.endTag(null, "FocusDelta");
			xmlSerializer.startTag(null, "FocusSpeed");
			xmlSerializer.text(String.valueOf(focusSpeed));
			xmlSerializer.endTag(null, "FocusSpeed");
			xmlSerializer.endTag(null, "ExCtlPtzFocusReq");
			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return stringWriter.toString();
	}
}
