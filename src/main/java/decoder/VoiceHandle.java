package decoder;

/**
 * Handle of one native audio decoder created by {@link AACDecoder#create}.
 */
public class VoiceHandle {
    long handle;

    VoiceHandle(long handle) {
        this.handle = handle;
    }
}
