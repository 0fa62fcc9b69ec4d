/*
 * Decodes one H.264 frame off the main thread through H264Reader.decode, using the width and
 * height given to the constructor. The resulting bitmap is compressed to PNG and its bytes are
 * Base64-encoded. Exceptions from decoding or encoding are printed, and the task returns null.
 */
package DalvoRix;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * H264视频解码
 */

public class H264DecoderTask extends AsyncTask {

    private byte[] readByte = null;
    private H264ImageChangeListener imgListener;
    private int nWidth;
    private int nHeight;

    public H264DecoderTask(byte[] readByte, int nWidth, int nHeight, H264ImageChangeListener imgLister) {
        this.readByte = readByte;
        this.nWidth = nWidth;
        this.nHeight = nHeight;
        this.imgListener = imgLister;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // 解码帧为Bitmap
            Bitmap bitmap = H264Reader.decode(this.readByte, this.readByte.length, this.nWidth, this.nHeight);
            //将bitmap转化为bytes数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] bytes = null;
            // A null bitmap skips encoding entirely.
            if (bitmap != null) {
                // PNG is lossless, so Android ignores the quality value of 100 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bytes  = baos.toByteArray();
                String base64Str = Base64.encodeToString(bytes,Base64.DEFAULT);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
