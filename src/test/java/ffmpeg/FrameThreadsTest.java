/*
 * Checks that CompressThread, when stopped, does not recycle a bitmap it has already handed to
 * BitmapSaveList.queue. Also checks that MovingBgTextureView handles its surface becoming
 * available and then destroyed twice without throwing.
 */
package ffmpeg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FrameThreadsTest {

    @Test
    public void compressThreadLeavesItsLastFrameToTheDrawingSide() throws Exception {
        CompressThread.sourceWidth = 4;
        CompressThread.sourceHeight = 4;
        // 4 × 4 pixels at 4 bytes each gives 64 bytes, matching the buffer passed to
        // setOrgetPixel.
        CompressThread.readByteLength = 4 * 4 * 4;
        CompressThread thread = new CompressThread();
        thread.setBitmapWidthAndHeight(4, 4);
        thread.start();
        Util.setOrgetPixel(0, new byte[4 * 4 * 4]);
        // If nothing arrives within 5 s, poll returns null and the next assertion fails.
        Bitmap frame = BitmapSaveList.queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);

        // stopped while the drawing side still holds the frame
        thread.stopCompress();
        thread.join(5000);

        assertFalse(frame.isRecycled());
    }

    @Test
    public void textureViewDrawsAgainWhenItsSurfaceComesBack() {
        MovingBgTextureView view = new MovingBgTextureView(RuntimeEnvironment.getApplication());
        SurfaceTexture texture = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(texture, 4, 4);
        view.onSurfaceTextureDestroyed(texture);

        // There is no assertion: the test passes if the second available/destroyed cycle throws
        // nothing.
        view.onSurfaceTextureAvailable(texture, 4, 4);
        view.onSurfaceTextureDestroyed(texture);
    }
}
