/*
 * Runnable that drains a ConcurrentLinkedQueue of audio frames, decodes each one with AACDecoder
 * and plays the PCM through an AudioTrackPlayer. It is stopped through a static flag rather than
 * an instance field. The player and decoder handle are created from the first frame's format
 * fields and reused for later frames. After stopRead, the loop ends, waiting frames are dropped,
 * and the decoder and player are released. createFile separately makes an empty file in an
 * AudioRecord folder on external storage.
 */
package qualeLia;

import android.media.AudioFormat;
import android.os.Environment;

import decoder.AACDecoder;
import decoder.RealTimeAacDecoder;
import decoder.VoiceHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import voice.AACDecoderUtil;
import voice.AudioTrackPlayer;

/**
 * 从队列中读取语音数据
 */
public class ReadVoiceFromQueue implements Runnable {
    private ConcurrentLinkedQueue<StreamData> queue;
    /**
     * Static and volatile: a stopRead call on any thread ends every instance's loop at its next
     * check. It starts out false.
     */
    private static volatile boolean isReadStop;
    /**
     * The lock is per instance, so it serialises poll and decode only between threads running this
     * same object.
     */
    private Object readLock = new Object();
    private AudioTrackPlayer player = null;
    private AACDecoderUtil aacUtil = null;
    private VoiceHandle decoderChannel = null;
    FileOutputStream os = null;
    private RealTimeAacDecoder realTimeAacDecoder;

    public static void startRead() {
        isReadStop = false;
    }

    public static void stopRead() {
        isReadStop = true;
    }

    public ReadVoiceFromQueue(ConcurrentLinkedQueue<StreamData> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            if (isReadStop) {
                break;
            }
            // poll does not wait, so the loop keeps spinning on this check while the queue is
            // empty, which lets it see isReadStop promptly.
            if (!queue.isEmpty()) {//队列不为空
                synchronized (readLock) {
                    // poll can still return null if another consumer took the element after the
                    // isEmpty check, hence the null test.
                    StreamData data = queue.poll();
                    if (data != null) {
                        int wExtType = data.data.wExtType;
                        // Same sizing as ProcessVoiceThread: 4096 bytes by default, or twice the
                        // payload for wExtType 1 and 2, so 512 bytes in gives a 1024-byte buffer.
                        int bufferLen = 4096;
                        int bChannel = data.data.bChannel;
                        int nFrequency = data.data.nFrequency;
                        int nBitrate = data.data.nBitrate;
                        int codecId = 0;
                        switch (wExtType) {
                            case 1:
                                bufferLen = 2 * data.stream.length;
                                codecId = 65543;
                                break;
                            case 2:
                                bufferLen = 2 * data.stream.length;
                                codecId = 65542;
                                break;
                            case 3:
                                codecId = 86018;
                                break;
                            case 4:
                                codecId = 69643;
                                break;
                            // An unrecognised wExtType leaves codecId at 0.
                            default:
                                break;
                        }
                        int encoding = AudioFormat.ENCODING_PCM_16BIT;
                        // A bChannel of 1 plays mono, and any other count plays stereo.
                        int channelConfig = bChannel == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                        // Built only from the first frame's nFrequency and bChannel; later frames
                        // in a different format use the same player and decoder.
                        if (player == null) {
                            player = new AudioTrackPlayer(nFrequency, channelConfig, encoding);
                            player.init();
                        }
                        if (decoderChannel == null)
                            decoderChannel = AACDecoder.create(codecId, nFrequency, bChannel, nBitrate);
                        byte[] pcm = new byte[bufferLen];
                        int[] pcm_size = new int[1];
                        // decode fills pcm and puts the byte count in pcm_size[0]; only that many
                        // bytes go to the player.
                        AACDecoder.decode(decoderChannel, data.stream, 0, data.stream.length, pcm, pcm_size);
                        if (pcm_size[0] > 0) {
                            if (pcm.length > 0) {
                                player.playAudioTrack(pcm, 0, pcm_size[0]);
                            }
                        }

                    }
                }

            }

        }
        // On stop, frames still queued are dropped, and the decoder and the player are released.
        if (isReadStop) {
            if (!queue.isEmpty()) {
                queue.clear();
            }
            AACDecoder.close(decoderChannel);
            decoderChannel = null;
            // Both handles are set to null after release, so a later run creates new ones from its
            // first frame.
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }

    public File createFile(String fileName) {
        // The folder is AudioRecord directly under the external storage root. The trailing slash
        // makes fileName a child, so "a.aac" ends up at ".../AudioRecord/a.aac".
        String filePath = Environment.getExternalStorageDirectory().getPath() + "/AudioRecord/";
        File file = new File(filePath);//可以是SD卡包括扩充卡(本来就有,并非插入的)
        if (!file.exists()) {
            file.mkdirs();//创建路径
        }//路径文件夹

        String name = filePath + fileName;
        file = new File(name);
        // An existing file is kept, and null is returned for it. An IOException from createNewFile
        // is printed, and the File is still returned.
        if (!file.exists()) {
            try {
                file.createNewFile();//创建文件
            } catch (IOException e) {
                e.printStackTrace();
            }
            return file;
        }
        return null;
    }
}
