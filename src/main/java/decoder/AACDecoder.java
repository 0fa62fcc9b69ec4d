package decoder;

/**
 * Audio decoder in native-lib (FFmpeg). Despite the name it takes any FFmpeg audio codec id, e.g.
 * 65543 A-law, 65542 mu-law, 86018 AAC (ADTS frames), 69643 G.726, and outputs interleaved signed
 * 16-bit little-endian PCM.
 */
public class AACDecoder {
    static {
        System.loadLibrary("native-lib");
    }

    /** Returns null if the codec is unknown or cannot be opened. */
    public static VoiceHandle create(int codecId, int sampleRate, int channels, int bitRate) {
        long h = nativeCreate(codecId, sampleRate, channels, bitRate);
        return h == 0 ? null : new VoiceHandle(h);
    }

    /**
     * Decodes in[offset, offset + length) into out (never past out.length; excess is dropped).
     * outLen (an int[1]) gets the bytes written. Returns outLen[0], or a negative value on error.
     */
    public static int decode(VoiceHandle handle, byte[] in, int offset, int length, byte[] out, int[] outLen) {
        if (handle == null) {
            return -1;
        }
        return nativeDecode(handle.handle, in, offset, length, out, outLen);
    }

    /** Frees the decoder; the handle is not used again. */
    public static void close(VoiceHandle handle) {
        if (handle == null) return;
        nativeClose(handle.handle);
    }

    private static native long nativeCreate(int codecId, int sampleRate, int channels, int bitRate);

    private static native int nativeDecode(long handle, byte[] in, int offset, int length, byte[] out, int[] outLen);

    private static native void nativeClose(long handle);
}
