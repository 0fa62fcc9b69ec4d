/*
 * Records a live stream to an MP4. Frames passed to putRecordData are queued by kind, and one
 * writer thread appends video bytes to a raw video file and audio bytes to an AAC file. stop then
 * muxes the two files into an MP4 named by the current time and hands it to the gallery. Audio
 * frames whose ext type is 3 are written as they are; other audio frames go through G711ToAAC,
 * which decodes them with AACDecoder and feeds PCMEncoderAAC, whose encodeAAC callback appends to
 * the same audio file. Recording runs while the shared recordVideoSwitch flag is on, and isH264
 * and haveAudio choose the file extension and the muxing path.
 */
package Record;

import Utils.MediaFileUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import qualeLia.StreamData;

import decoder.AACDecoder;
import decoder.VoiceHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import socket.SocketUtil;
import socket.UserDataSingleton;

import tech.gujin.toast.ToastUtil;

import voice.PCMEncoderAAC;

public class RecordStreamUtil extends BaseRecordStream implements Runnable, PCMEncoderAAC.EncoderListener {

    private static final String TAG = "RecordStreamUtil";
    /**
     * Monitor the writer waits on; putRecordData resets waitTimeSum and wakes the writer while
     * holding it.
     */
    private final Object recordLock = new Object();
    /**
     * Audio frames wait here until the writer drains them; the concurrent queue lets the caller
     * thread add while the writer polls.
     */
    private ConcurrentLinkedQueue<StreamData> audioFrameQueue = new ConcurrentLinkedQueue<StreamData>();
    /**
     * Created by G711ToAAC from the first audio frame that needs decoding, then closed and cleared
     * when run ends.
     */
    VoiceHandle decoderChannel = null;
    PCMEncoderAAC pcm2AacEncoder = null;
    File audioFile = null;
    FileOutputStream audioOutStream = null;

    /**
     * true gives a .h264 file muxed with H264TrackImpl; false gives a .hevc file muxed by
     * MP4Muxer. A successful stop sets it back to true.
     */
    public boolean isH264 = true;
    /**
     * stop reads this to decide whether the audio file becomes a second track; a successful stop
     * sets it back to false.
     */
    public boolean haveAudio = false;

    private ConcurrentLinkedQueue<StreamData> videoFrameQueue = new ConcurrentLinkedQueue<StreamData>();
    File videoFile = null;
    FileOutputStream videoOutStream = null;
    /**
     * The writer thread, or null when none runs; volatile because run clears it on the writer
     * thread while putRecordData and stop read it from other threads.
     */
    private volatile Thread worker;
    Context context = null;
    /**
     * Milliseconds the writer has waited with no new frame: each 500 ms wait adds 500 and each
     * frame resets it to 0, so ten empty waits in a row reach 5000 and end the writer.
     */
    private long waitTimeSum;

    public RecordStreamUtil(Context cont) {
        context = cont;
    }

    @Override
    public void start() {
        // Files are created only while still null, so calling start again keeps the current ones;
        // stop clears them, so the next recording gets new files. A stream that the 5 second
        // timeout closed is opened again and appends to its file. isH264 must be set before the
        // first start because it picks the extension.
        if (videoFile == null || videoOutStream == null) {
            String fileName = "video.h264";
            if (!isH264) {
                fileName = "video.hevc";
            }
            if (videoFile == null)
                videoFile = MediaFileUtils.createFile(context, "视网云世界", fileName);
            if (null != videoFile) {
                try {
                    videoOutStream = new FileOutputStream(videoFile.getAbsoluteFile(), true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if(audioFile == null || audioOutStream == null)
        {
            if(audioFile == null)
                audioFile = MediaFileUtils.createFile(context,"视网云世界","audio.aac");
            if (null != audioFile) {
                try {
                    audioOutStream = new FileOutputStream(audioFile.getAbsoluteFile(), true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        // Only one writer thread runs at a time; a later start while it is alive leaves it as it
        // is. putRecordData calls start again when the writer has ended on the timeout.
        if (worker == null) {
            // A new writer starts with the full 5 second allowance.
            waitTimeSum = 0;
            worker = new Thread(this,TAG);
            worker.start();
        }
    }

    /**
     * Does nothing while the switch is off. Frames whose wMainType is 16 go to the video queue and
     * every other main type goes to the audio queue.
     */
    public void putRecordData(StreamData frameData) {
        if(isRecord()) {
            Log.d(TAG, "putRecordData");
            if (frameData.data.wMainType == 16)
                videoFrameQueue.add(frameData);
            else
                audioFrameQueue.add(frameData);

            // Resetting and notifying under the lock pairs with the writer's wait, so a frame cuts
            // the current 500 ms wait short and restarts the idle count.
            synchronized (recordLock) {
                waitTimeSum = 0;
                recordLock.notifyAll();
            }
            // Restarts the writer after the timeout has ended it; start reopens the closed streams
            // in append mode.
            if (worker == null)
                start();
        }
    }

    @Override
    public void stop() {
        // A local copy, since the writer clears the field itself when it ends.
        Thread running = worker;
        // The interrupt makes the writer's wait throw, so it leaves its loop and closes the
        // streams and the decoder; join waits for that so the raw files are complete before
        // muxing.
        if (null != running) {
            running.interrupt();
            try {
                running.join();

            } catch (InterruptedException e) {
                e.printStackTrace();
                running.interrupt();
            }
            worker = null;
        }
        // Covers streams still open when no writer was running.
        try {
            if (null != audioOutStream)
                audioOutStream.close();
            if(null != videoOutStream)
                videoOutStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // The raw H.264 file is parsed into a track, the AAC file is added as a second track
            // when haveAudio is set, and DefaultMp4Builder builds the container.
            if (isH264) {
                if (videoFile == null) {
                    ToastUtil.show("保存录像失败!");
                    return;
                }
                H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(videoFile.getAbsolutePath()));
                Movie movie = new Movie();
                movie.addTrack(h264Track);
                if(haveAudio)
                {
                    if(audioFile == null)
                    {
                        ToastUtil.show("保存录像失败!");
                        return;
                    }
                    AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audioFile.getAbsolutePath()));
                    movie.addTrack(aacTrack);
                }

                Container out = new DefaultMp4Builder().build(movie);
                // The output name is the time in yyyy-MM-dd_HH:mm:ss form plus ".mp4", so two
                // saves within the same second get the same name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                long currentTime = System.currentTimeMillis();
                String fileName = sdf.format(new Date(currentTime)) + ".mp4";
                File outputFile = MediaFileUtils.createFile(context, "视网云世界", fileName);

                // The channel is closed by try-with-resources once the container is written; the
                // tracks are closed after that because they still read from the raw files.
                try (FileChannel fc = new FileOutputStream(outputFile).getChannel()) {
                    out.writeContainer(fc);
                }
                for (Track track : movie.getTracks())
                    track.close();
                // The toast and gallery calls made here need a Looper on this thread.
                Looper.prepare();
                MediaFileUtils.moveFileToGallery(context,outputFile);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
                long currentTime = System.currentTimeMillis();
                String fileName = sdf.format(new Date(currentTime)) + ".mp4";
                File outputFile = MediaFileUtils.createFile(context, "视网云世界", fileName);
                int ret = 0;
                if(haveAudio) {
                    // Audio path first, then video, then output; a negative result means the mux
                    // failed.
                    ret = MP4Muxer.muxer(audioFile.getAbsolutePath(),videoFile.getAbsolutePath(), outputFile.getAbsolutePath());
                }
                else
                    ret = MP4Muxer.muxerOnlyVideo(videoFile.getAbsolutePath(),outputFile.getAbsolutePath());
                Looper.prepare();

                if(ret < 0)
                    ToastUtil.show("保存录像失败!");
                else
                    MediaFileUtils.moveFileToGallery(context,outputFile);
            }
            // loop runs the toast's messages, then returns because the Looper is already quitting.
            Looper.myLooper().quitSafely();
            Looper.loop();
            // Drops frames queued after the writer ended so they do not reach the next recording.
            videoFrameQueue.clear();
            audioFrameQueue.clear();
            isH264 = true;
            haveAudio = false;
        } catch (IOException e) {
            Looper.prepare();
            ToastUtil.show("保存录像失败!");
            e.printStackTrace();
            Looper.myLooper().quitSafely();
            Looper.loop();
        } finally {
            // Saved or not, the next recording gets new files.
            videoFile = null;
            audioFile = null;
        }
    }

    /**
     * Inserts a MediaStore video row for the file and broadcasts a media scan for the returned
     * uri.
     */
    private void saveVideo(Context context, File file) {
        long currentTime = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = getVideoContentValues(context, file, currentTime);
        Uri uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }

    /**
     * The taken, modified and added dates all get the same time in milliseconds, and the size is
     * the file length at the moment of the call.
     */
    private ContentValues getVideoContentValues(Context context, File file, long currentTime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());//录像文件名称
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, currentTime);//拍摄时间
        values.put(MediaStore.Video.Media.DATE_MODIFIED, currentTime);//修改时间
        values.put(MediaStore.Video.Media.DATE_ADDED, currentTime);//添加时间
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());//录像文件路径
        values.put(MediaStore.Video.Media.SIZE, file.length());

        return values;
    }

    @Override
    public boolean isRecord() {
        // Gates both putRecordData and the writer loop; once the switch is off the writer ends
        // after its current wait.
        return UserDataSingleton.getInstance().recordVideoSwitch;
    }

    @Override
    public void release() {
        // Releasing runs the full stop, including muxing and saving.
        stop();
    }

    /**
     * Each pass drains the video queue, then the audio queue, then waits up to 500 ms. A video
     * frame is polled and dropped if the stream is null; a write error only ends that pass's
     * drain, and the frames left stay queued for the next pass.
     */
    @Override
    public void run() {
        StreamData frameData = null;
        while (isRecord()) {
            while(!videoFrameQueue.isEmpty())
            {
                frameData = videoFrameQueue.poll();
                if(frameData == null || videoOutStream == null)
                    continue;
                try {
                    Log.d(TAG, "videoOutStream.writeToFile");
                    videoOutStream.write(frameData.stream);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            while (!audioFrameQueue.isEmpty()) {
                frameData = audioFrameQueue.poll();
                if (frameData == null) {
                    continue;
                }
                int audioExtType = frameData.data.wExtType;
                // Type 3 bytes go straight into the AAC file; every other type is decoded and
                // encoded again.
                if (audioExtType == 3) {
                    try {
                        Log.d(TAG, "audioOutStream.writeToFile");
                        if(audioOutStream != null)
                            audioOutStream.write(frameData.stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    G711ToAAC(frameData,decoderChannel);
                }
            }
            synchronized (recordLock) {
                try {
                    recordLock.wait(500);
                    waitTimeSum += 500;
                    if (waitTimeSum >= 5000) {
                        // 连续5秒钟没有接收到数据, 结束写入线程
                        Log.d(TAG, "realtime aac decode thread read timeout , so break!");
                        break;
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts the writer to end it.
                    break;
                }
            }
        }
        Log.d(TAG, "realtime record write thread stop!");
        // Streams are nulled so that start opens them again, appending to the same files.
        try {
            if (videoOutStream != null)
                videoOutStream.close();
            if (audioOutStream != null)
                audioOutStream.close();
            videoOutStream = null;
            audioOutStream = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The next writer creates a fresh decoder from its first frame's parameters.
        AACDecoder.close(decoderChannel);
        decoderChannel = null;
        // Cleared so that putRecordData starts a new writer when frames come again.
        worker = null;
    }

    /**
     * Maps wExtType to a decoder codec id and sizes the output buffer: types 1 and 2 use twice the
     * input length (a 160 byte frame gives 320 bytes), the others keep 4096. An unmatched type
     * leaves codecId at 0.
     */
    private void G711ToAAC(StreamData frameData,VoiceHandle decoderChannel)
    {
        int audioExtType = frameData.data.wExtType;
        int outputData = 4096;
        int codecId = 0;
        int channel = frameData.data.bChannel;
        int sampleRate = frameData.data.nFrequency;
        int avgByterate = frameData.data.nBitrate;

        switch (audioExtType) {
            case 1:
                codecId = 0x10007;
                outputData = frameData.stream.length * 2;
                break;
            case 2:
                codecId = 0x10006;
                outputData = frameData.stream.length * 2;
                break;
            case 3:
                codecId = 0x15002;
                break;
            case 4:
                codecId = 0x1100B;
                break;
        }

        VoiceHandle dechannel = null;
        // A passed decoder channel is reused. With null, a new one is created from this frame's
        // codec, rate, channel count and byte rate, and kept for later frames until run ends.
        if (decoderChannel == null) {
            dechannel = AACDecoder.create(codecId, sampleRate, channel,avgByterate);
            this.decoderChannel = dechannel;
        }
        else
            dechannel = decoderChannel;

        // Built once from the first decoded frame's rate, channel count and byte rate; run does
        // not clear it, so it stays across writer restarts.
        if(pcm2AacEncoder == null)
            pcm2AacEncoder = new PCMEncoderAAC(sampleRate,channel,avgByterate,this);

        byte[] data = new byte[outputData];
        int[] iLen = new int[1];
        // iLen[0] receives the number of decoded bytes in data.
        AACDecoder.decode(dechannel, frameData.stream, 0, frameData.stream.length, data, iLen);

        // Only a positive decoded length is copied out of the buffer and passed to the encoder.
        if (0 < iLen[0] && 0 < data.length) {
            byte []tmp = SocketUtil.getSubByte(data, 0, iLen[0] - 1);
            pcm2AacEncoder.encodeData(tmp);
        }
    }

    /**
     * Encoder callback; output that arrives after run has closed and nulled the stream is dropped.
     */
    @Override
    public void encodeAAC(byte[] aacData) {
        try {
            if (aacData.length > 0 && audioOutStream != null) {
                audioOutStream.write(aacData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
