/*
 * Wraps one bitmap in a final field so it travels as a single object.
 */
package ffmpeg;

import android.graphics.Bitmap;

public class MessageEvent {
    public final Bitmap bitmap;

    public MessageEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
