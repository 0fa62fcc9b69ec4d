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

    private final List<byte[]> fed = new ArrayList<>();

    /** The device's decoder: takes each input and answers with a grey NV21 picture of the given size. */
    private void addDecoder(int width, int height) {
        int pictureSize = width * height * 3 / 2;
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, pictureSize, (in, out) -> {
            byte[] input = new byte[in.remaining()];
            in.get(input);
            fed.add(input);
            byte[] picture = new byte[pictureSize];
            Arrays.fill(picture, (byte) 0x80);
            out.put(picture);
        }));
    }

    /** SPS and PPS, then twelve 1 KB frames, each a start code, a NAL header and its own fill. */
    private byte[] decodeFile(boolean printImage) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[]{0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
        for (int frame = 0; frame < 12; frame++) {
            byte[] nal = new byte[1024];
            Arrays.fill(nal, (byte) (frame + 1));
            System.arraycopy(new byte[]{0, 0, 0, 1, frame == 0 ? (byte) 0x65 : (byte) 0x41}, 0, nal, 0, 5);
            stream.write(nal);
        }
        File file = folder.newFile("frames.h264");
        Files.write(file.toPath(), stream.toByteArray());

        addDecoder(320, 240);
        MediaCodecUtil util = new MediaCodecUtil();
        util.isPrintImage = printImage;
        util.setupDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        MediaCodecThread thread = new MediaCodecThread(util, file.getPath());
        thread.start();
        thread.join(5000);
        return stream.toByteArray();
    }

    @Test
    public void feedsEachFrameOfTheFileToTheDecoder() throws Exception {
        byte[] file = decodeFile(true);

        // the last frame has no following start code, so the thread cannot tell where it ends
        assertEquals(11, fed.size());
        for (int frame = 0; frame < 11; frame++) {
            assertArrayEquals(Arrays.copyOfRange(file, 16 + frame * 1024, 16 + (frame + 1) * 1024), fed.get(frame));
        }
    }

    @Test
    public void decodesWithImagePrintingOff() throws Exception {
        decodeFile(false);

        assertEquals(11, fed.size());
    }

    @Test
    public void avcDecoderHandsEachDecodedPictureBack() throws Exception {
        addDecoder(640, 480);
        AvcDecoder decoder = new AvcDecoder();
        decoder.createDecoder();
        // more frames than the decoder has buffers: it only goes on while each output is given back
        for (int frame = 0; frame < 15; frame++) {
            decoder.putData(new byte[]{0, 0, 0, 1, 0x41, (byte) frame});
        }
        decoder.startDecoderThread();
        long end = System.currentTimeMillis() + 5000;
        while (fed.size() < 15 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        decoder.stopDecoderThread();

        assertEquals(15, fed.size());
    }
}
