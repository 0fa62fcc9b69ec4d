/*
 * Callback interface whose one method receives an integer stream type.
 */
package DalvoRix;

/**
 * @Description H264视频decode为bitMap
 */

public interface H264ImageChangeListener {
	void StreamType(int type);
}
