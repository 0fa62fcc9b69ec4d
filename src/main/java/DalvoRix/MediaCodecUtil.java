package DalvoRix;

import java.util.Arrays;

/**
 * Feeds the frames that MediaCodecThread cuts from a file to the H264Decode decoder; set the
 * decoder up with setupDecoder first.
 */
public class MediaCodecUtil extends H264Decode {

    public void onFrame(byte[] buf, int offset, int length) {
        decodeUpdate(Arrays.copyOfRange(buf, offset, offset + length), length, null);
    }
}
