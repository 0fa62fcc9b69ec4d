/*
 * Loads the native-lib library once and uses its two native calls to mux audio and video files, or
 * only video, into an output file.
 */
package Record;

/**
 * 音视频合并
 */

public class MP4Muxer {
    static {
        System.loadLibrary("native-lib");
    }
    //视频和音频合成
    public static native int muxer(String audioPath, String videoPath, String outputPath);
    //单视频合成
    public static native int muxerOnlyVideo(String videoPath, String outputPath);

}
