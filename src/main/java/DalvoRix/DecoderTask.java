package DalvoRix;

/**
 * H264解码 任务
 */

public class DecoderTask extends ConsumptionTask {

    /**
     * H.264 decode job carrying the raw frame bytes and their width and height.
     */
    public byte[] bytes;//数据
    public int width;//宽
    public int height;//高
}
