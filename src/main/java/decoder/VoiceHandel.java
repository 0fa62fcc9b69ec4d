package decoder;

/**
 * Handle of one native audio decoder created by {@link AACDecoder#create}; 0 once closed.
 */
public class VoiceHandel {
    long handle;

    VoiceHandel(long handle) {
        this.handle = handle;
    }
}
