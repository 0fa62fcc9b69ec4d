/*
 * Checks audio playback and recording against a live session from NvrSession. Decoded audio
 * reaches an AudioTrack only while the voice switch is on. Closing the stream or stopping
 * ReadVoiceFromQueue leaves that track uninitialized. Each recording run saves one MP4 into the
 * DCIM gallery folder, with an avc1 or hvc1 track and an mp4a track. The recorder classes can be
 * stopped from another thread, restarted, and keep recording across a pause.
 */
package draneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.Environment;

import org.junit.Test;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import Record.BaseRecordStream;
import Record.RecordAudioStream;
import Record.RecordStreamUtil;
import Record.RecordVideoStream;
import qualeLia.ReadVoiceFromQueue;
import qualeLia.StreamData;
import socket.ExStreamData;
import socket.UserDataSingleton;

public class VoiceAndRecordTest extends NvrSession {

    @Test
    public void voiceSwitchPlaysDecodedAudioUntilSwitchedOff() {
        AtomicLong written = new AtomicLong();
        List<AudioTrack> tracks = new ArrayList<>();
        // The listener fires once per write, so tracks may hold the same track many times and
        // written sums bytes over all writes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.addAndGet(data.length);
        });
        sendLive(100, "getRealStream", 0);
        awaitMessage(m -> isCode(m, 113));
        idle(500);
        assertEquals(0, written.get());

        send("code", 109, "method", "voiceSwitch", "flag", true);
        // Waits until at least 3 * 640 = 1920 bytes have been written.
        await(() -> written.get() >= 3 * 640);

        send("code", 109, "method", "voiceSwitch", "flag", false);
        // The first idle lets writes already under way finish; after that, the count must not
        // change for another second.
        idle(500);
        long stopped = written.get();
        idle(1000);
        assertEquals(stopped, written.get());

        send("code", 101, "method", "closeRealStream");
        idle(500);
        // The first track written to must be back in STATE_UNINITIALIZED once the stream is
        // closed.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    @Test
    public void voiceReaderReleasesItsPlayerOnStop() throws Exception {
        List<AudioTrack> tracks = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        ExStreamData alaw = new ExStreamData();
        alaw.wExtType = 1;
        alaw.bChannel = 1;
        alaw.nFrequency = 8000;
        ConcurrentLinkedQueue<StreamData> queue = new ConcurrentLinkedQueue<>();
        queue.add(new StreamData(new byte[160], alaw));
        // The reader is started only after startRead and stopped once its track has received data;
        // join waits at most 5 s, so a reader that never ends cannot hang the test.
        ReadVoiceFromQueue.startRead();
        Thread reader = new Thread(new ReadVoiceFromQueue(queue));
        reader.start();
        await(() -> !tracks.isEmpty());
        ReadVoiceFromQueue.stopRead();
        reader.join(5000);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
    }

    private File[] recordings() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "视网云视界").listFiles();
        // listFiles gives null when the folder does not exist yet, which counts here as no
        // recordings.
        return files == null ? new File[0] : files;
    }

    private List<String> record() {
        int before = recordings().length;
        int toasts = ShadowToast.shownToastCount();
        send("code", 110, "method", "videoRecordSwitch", "flag", true);
        idle(2500);
        send("code", 110, "method", "videoRecordSwitch", "flag", false);
        // The file count and toast text are checked only after a new toast appears.
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("保存录像成功!,前往相册中查看", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, recordings().length);
        List<String> types = new ArrayList<>();
        try {
            File newest = recordings()[0];
            for (File file : recordings()) {
                // Keeps the file with the latest modification time; on a tie, the earlier one in
                // the listing stays.
                newest = file.lastModified() > newest.lastModified() ? file : newest;
            }
            Movie movie = MovieCreator.build(newest.getPath());
            for (Track track : movie.getTracks()) {
                // Collects the first sample entry type of each track; a video track ("vide") needs
                // at least 25 samples from its 2.5 s run.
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
        // A second recording must add its own file, so the folder ends with exactly two.
        idle(1100);
        assertEquals(List.of("avc1", "mp4a"), record());
        assertEquals(2, recordings().length);
    }

    /** stop() on its own thread, as RecordVideoFile runs it; it must return. */
    private void stop(BaseRecordStream recorder) throws InterruptedException {
        // If stop() hangs, join gives up after 10 s and the assertion fails instead of the test
        // blocking.
        Thread stopping = new Thread(recorder::stop);
        stopping.start();
        stopping.join(10000);
        assertFalse(stopping.isAlive());
    }

    @Test
    public void recordersStopWithTheSwitchOnAndRecordAgain() throws Exception {
        // The switch flag is set directly rather than through a Dart message, and is cleared at
        // the end.
        UserDataSingleton.getInstance().recordVideoSwitch = true;
        RecordVideoStream video = new RecordVideoStream(activity);
        RecordAudioStream audio = new RecordAudioStream(activity);
        ExStreamData aac = new ExStreamData();
        aac.wExtType = 3;
        for (int i = 0; i < 2; i++) {
            video.start();
            audio.start();
            video.putRecordData(new StreamData(new byte[100], aac));
            audio.putRecordData(new StreamData(new byte[10], aac));
            idle(300);
            stop(video);
            stop(audio);
        }
        File folder = activity.getExternalFilesDir("视网云世界");
        // Both runs append to the same files: 2 runs × 100 bytes = 200 for video and 2 × 10 = 20
        // for audio, so a restart does not truncate them.
        assertEquals(200, new File(folder, "视网云世界video.h264").length());
        assertEquals(20, new File(folder, "视网云世界audio.aac").length());

        // Four clips, then a recording of one clip, a pause past the 5 s timeout and one more.
        byte[] clip = Files.readAllBytes(Paths.get("stubs/nvr/clip.h264"));
        ExStreamData h264 = new ExStreamData();
        h264.wMainType = 0x10;
        RecordStreamUtil recorder = new RecordStreamUtil(activity);
        List<Integer> samples = new ArrayList<>();
        // First run: 3 clips, 300 ms, then 1 more, giving 4 clips. Second run: 1 clip, 6000 ms,
        // then 1 more, giving 2 clips.
        for (int clips : new int[]{3, 1}) {
            recorder.start();
            for (int i = 0; i < clips; i++) {
                recorder.putRecordData(new StreamData(clip, h264));
            }
            idle(clips == 1 ? 6000 : 300);
            recorder.putRecordData(new StreamData(clip, h264));
            idle(300);
            stop(recorder);
            File newest = recordings()[0];
            for (File file : recordings()) {
                newest = file.lastModified() > newest.lastModified() ? file : newest;
            }
            samples.add(MovieCreator.build(newest.getPath()).getTracks().get(0).getSamples().size());
            idle(1100);
        }
        UserDataSingleton.getInstance().recordVideoSwitch = false;
        assertEquals(2, recordings().length);
        // With n samples per clip, 4n / 2 = 2n: both clips of the second run, including the one
        // sent after the 6 s pause, must be in its file.
        assertEquals(samples.get(0) / 2, (int) samples.get(1));
    }

    @Test
    public void h265RecordingIsMuxedByMp4Muxer() {
        sendLive(100, "getRealStream", 1);
        awaitMessage(m -> isCode(m, 113));
        List<String> types = record();
        // Only membership is checked, so the order of the two tracks is not asserted.
        assertTrue(types.contains("hvc1"));
        assertTrue(types.contains("mp4a"));
    }
}
