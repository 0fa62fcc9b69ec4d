/*
 * Declares native decoder entry points from the native-lib library, which is loaded once when the
 * class is first initialized.
 */
package ffmpeg;

import draneLia.BasicMessageChannelHelper;

public class StreamDecoder {
    static {
        System.loadLibrary("native-lib");
    }

    public native static int UninitDecoder();

    public native static int InitDecoder(int codec, int useTcp, int width, int height);

    public native static int DecoderNal(byte[] in, BasicMessageChannelHelper channelHelper, int nalLen, int[] avpicture_linesize);
}
