package decoder;

/** Placeholder type for a real-time AAC decoder; it has no behaviour. */
public class RealTimeAacDecoder {
}
