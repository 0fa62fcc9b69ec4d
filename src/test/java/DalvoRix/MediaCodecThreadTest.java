package DalvoRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaCodecThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void feedsEachFrameOfTheFileToTheDecoder() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int frame = 0; frame < 5; frame++) {
            byte[] nal = new byte[2005];
            Arrays.fill(nal, (byte) (frame + 1));
            System.arraycopy(new byte[]{0, 0, 0, 1, frame == 0 ? (byte) 0x65 : (byte) 0x41}, 0, nal, 0, 5);
            stream.write(nal);
        }
        File file = folder.newFile("frames.h264");
        Files.write(file.toPath(), stream.toByteArray());

        // The device's decoder: takes each input and answers with a grey NV21 picture.
        List<byte[]> fed = new ArrayList<>();
        int pictureSize = 720 * 1280 * 3 / 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, pictureSize, (in, out) -> {
            byte[] input = new byte[in.remaining()];
            in.get(input);
            fed.add(input);
            byte[] picture = new byte[pictureSize];
            Arrays.fill(picture, (byte) 0x80);
            out.put(picture);
        }));
        MediaCodecUtil util = new MediaCodecUtil();
        util.setupDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaCodecThread thread = new MediaCodecThread(util, file.getPath());
        thread.start();
        thread.join(5000);

        // the last frame has no following start code, so the thread cannot tell where it ends
        assertEquals(4, fed.size());
        for (int frame = 0; frame < 4; frame++) {
            assertArrayEquals(Arrays.copyOfRange(stream.toByteArray(), frame * 2005, (frame + 1) * 2005), fed.get(frame));
        }
    }
}
