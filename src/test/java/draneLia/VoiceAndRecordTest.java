package draneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class VoiceAndRecordTest extends NvrSession {

    @Test
    public void voiceSwitchPlaysDecodedAudioUntilSwitchedOff() {
        AtomicLong written = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        sendLive(100, "getRealStream", 0);
        awaitMessage(m -> isCode(m, 113));
        idle(500);
        assertEquals(0, written.get());

        send("code", 109, "method", "voiceSwitch", "flag", true);
        await(() -> written.get() >= 3 * 640);

        send("code", 109, "method", "voiceSwitch", "flag", false);
        idle(500);
        long stopped = written.get();
        idle(1000);
        assertEquals(stopped, written.get());
    }

    private File[] recordings() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "视网云视界").listFiles();
        return files == null ? new File[0] : files;
    }

    private List<String> record() {
        int before = recordings().length;
        int toasts = ShadowToast.shownToastCount();
        send("code", 110, "method", "videoRecordSwitch", "flag", true);
        idle(2500);
        send("code", 110, "method", "videoRecordSwitch", "flag", false);
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("保存录像成功!,前往相册中查看", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, recordings().length);
        List<String> types = new ArrayList<>();
        try {
            File newest = recordings()[0];
            for (File file : recordings()) {
                newest = file.lastModified() > newest.lastModified() ? file : newest;
            }
            Movie movie = MovieCreator.build(newest.getPath());
            for (Track track : movie.getTracks()) {
                types.add(track.getSampleEntries().get(0).getType());
                if (track.getHandler().equals("vide")) {
                    assertTrue(track.getSamples().size() >= 25);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return types;
    }

    @Test
    public void h264RecordingsBecomeMp4sInTheGallery() {
        sendLive(100, "getRealStream", 0);
        awaitMessage(m -> isCode(m, 113));
        assertEquals(List.of("avc1", "mp4a"), record());
        idle(1100);
        assertEquals(List.of("avc1", "mp4a"), record());
        assertEquals(2, recordings().length);
    }

    @Test
    public void h265RecordingIsMuxedByMp4Muxer() {
        sendLive(100, "getRealStream", 1);
        awaitMessage(m -> isCode(m, 113));
        List<String> types = record();
        assertTrue(types.contains("hvc1"));
        assertTrue(types.contains("mp4a"));
    }
}
