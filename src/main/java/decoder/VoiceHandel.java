package decoder;

/**
 * Handle of one native audio decoder created by {@link AACDecoder#create}.
 */
public class VoiceHandel {
    long handle;

    VoiceHandel(long handle) {
        this.handle = handle;
    }
}
