/*
 * Queues incoming stream frames while the shared record switch is on, and a worker thread writes
 * them as AAC to one appended file. putRecordData adds a frame and wakes the worker. run drains
 * the queue, writing frames of type 3 directly and sending other types through G711ToAAC.
 * G711ToAAC decodes each frame to PCM with a lazily created decoder and feeds a PCM-to-AAC
 * encoder, whose encodeAAC callback writes to the same stream. start opens the file and starts the
 * worker if none exists, while stop drops queued frames, interrupts and joins the worker, and
 * closes the stream.
 */
package Record;

import Utils.MediaFileUtils;

import android.content.Context;
import android.util.Log;

import qualeLia.StreamData;

import decoder.AACDecoder;
import decoder.VoiceHandle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import socket.SocketUtil;
import socket.UserDataSingleton;

import voice.PCMEncoderAAC;

/**
 * DESC 码流数据生成音频数据
 */

public class RecordAudioStream extends BaseRecordStream implements Runnable, PCMEncoderAAC.EncoderListener {
    private static final String TAG = "RecordAudioStream";
    private Thread worker;
    private final Object recordLock = new Object();
    private ConcurrentLinkedQueue<StreamData> audioFrameQueue = new ConcurrentLinkedQueue<StreamData>();
    /**
     * Milliseconds of idle waiting counted by run; putRecordData resets it under recordLock, and
     * reaching 5000 ends the worker.
     */
    private long waitTimeSum;
    /**
     * Created on the first converted frame and closed and cleared by run when it exits.
     */
    VoiceHandle decoderChannel = null;
    /**
     * Built once from the first converted frame's sample rate, channel and bit width, and not
     * reset here, so later frames reuse those settings.
     */
    PCMEncoderAAC pcm2AacEncoder = null;
    File audioFile = null;
    FileOutputStream audioOutStream = null;
    Context context = null;
    public RecordAudioStream(Context context){
        this.context = context;
    }

    @Override
    public void start(){
        // The output file is created once and reused by later start calls; a stream that stop or
        // the idle timeout closed is opened again and appends to it.
        if(audioFile == null || audioOutStream == null){
            if(audioFile == null)
                audioFile = MediaFileUtils.createFile(context,"视网云世界", "audio.aac");
            try {
                // Append mode keeps earlier bytes, so data from each session follows what the file
                // already holds.
                audioOutStream = new FileOutputStream(audioFile.getAbsoluteFile(), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }


        // run sets worker to null when it exits, so a later start can create a fresh thread.
        if(null == worker){
            waitTimeSum = 0;
            worker = new Thread(this, TAG);
            worker.start();
        }
    }

    @Override
    public void stop() {
        // Queued frames that were not yet written are discarded, not flushed.
        audioFrameQueue.clear();

        // A local copy, since the worker clears the field itself when it ends.
        Thread running = worker;
        if(null != running){
            running.interrupt();
            try {
                // Joining waits until run has closed the stream and the decoder, so the close
                // below finds the field already null when the worker got there first.
                running.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                running.interrupt();
            }

            worker = null;
        }

        try {
            if(null != audioOutStream){
                audioOutStream.close();
                audioOutStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRecord() {
        // The same switch gates putRecordData and the run loop, so turning it off stops both
        // queueing and writing.
        return (UserDataSingleton.getInstance().recordVideoSwitch);
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    public void run() {
        // The loop ends when the shared record switch turns off, stop interrupts the worker or the
        // idle timeout is reached.
        while(isRecord()){
            // The whole queue is drained before the worker waits again.
            while(!audioFrameQueue.isEmpty()){
                StreamData audioFrame = audioFrameQueue.poll();
                if(null != audioFrame){
                    int streamType = audioFrame.data.wExtType;

                    // type 3 is already AAC and is written as is
                    if(3 == streamType){
                        try {
                            Log.d(TAG, "audioOutStream.writeToFile");
                            if(null != audioOutStream)
                                audioOutStream.write(audioFrame.stream);
                            continue;
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    G711ToAAC(audioFrame, decoderChannel);
                }
            }

            synchronized (recordLock) {
                try {
                    // putRecordData resets the counter before notifying, so after a wake-up it
                    // reads 500, and nine more idle 500 ms waits bring it to 5000 and end the
                    // loop.
                    recordLock.wait(500);
                    waitTimeSum += 500;
                    if(waitTimeSum>= 5000){
                        Log.d(TAG, "realtime aac decode thread read timeout , so break!");
                        break;
                    }
                } catch (InterruptedException e) {
                    // stop() interrupts the worker to end it.
                    break;
                }
            }
        }

        Log.d(TAG, "realtime record write thread stop!");

        try {
            if(null != audioOutStream){
                audioOutStream.close();
                audioOutStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Releasing the decoder here means the next run creates a new one in G711ToAAC.
        AACDecoder.close(decoderChannel);
        decoderChannel = null;

        worker = null;
    }

    public void putRecordData(StreamData rtData){
        if (isRecord()){
            Log.d(TAG, "putRecordData");
            // The frame is queued before the notify so the woken worker finds it.
            audioFrameQueue.add(rtData);
            synchronized (recordLock) {
                waitTimeSum = 0;
                recordLock.notifyAll();
            }
        }
    }
    /**
     * Maps wExtType to a decoder format code and a PCM buffer size. Types 1 and 2 get twice the
     * input length (a 160-byte frame gives 320 bytes), and other types keep 4096. The decoded
     * bytes are then re-encoded to AAC.
     */
    private void G711ToAAC(StreamData audioFrame, VoiceHandle decoderChannel) {
        int codecFormat = 0;
        int streamType = audioFrame.data.wExtType;
        int channel = audioFrame.data.bChannel;
        int sampleRate = audioFrame.data.nFrequency;
        int bitWidth = audioFrame.data.nBitrate;
        int audioSize = 1024 * 4 ;
        switch (streamType) {
            case 1: {
                codecFormat = 65543;
                audioSize = audioFrame.stream.length * 2;
            }
            break;
            case 2: {
                codecFormat = 65542;
                audioSize = audioFrame.stream.length * 2;
            }
            break;
            case 3: {
                codecFormat = 86018;
            }
            break;
            case 4: {
                codecFormat = 69643;
            }
            break;
            default:
                break;
        }
        // The parameter shadows the field; run passes the field, so a decoder stored by an earlier
        // frame is reused.
        VoiceHandle handle = decoderChannel;
        // Without a shared decoder channel, a new decoder is created and kept for later frames
        // until run ends.
        if(null == decoderChannel) {
            handle = AACDecoder.create(codecFormat, sampleRate, channel, bitWidth);
            this.decoderChannel = handle;
        }

        if(pcm2AacEncoder == null){
            pcm2AacEncoder = new PCMEncoderAAC(sampleRate, channel, bitWidth, this);
        }

        byte[] outPCMBuffer = new byte[audioSize];
        int[] outputLen = new int[1];
        AACDecoder.decode(handle, audioFrame.stream, 0, audioFrame.stream.length, outPCMBuffer, outputLen);
        // 解码后的PCM重新编码为AAC
        if (outputLen[0] > 0 && audioSize > 0) {
            // Only the part of the buffer covered by the reported output length is passed on.
            byte[] aacTemp = SocketUtil.getSubByte(outPCMBuffer, 0, outputLen[0] - 1);
            // 转码、编码器
            pcm2AacEncoder.encodeData(aacTemp);
        }
    }

    @Override
    public void encodeAAC(byte[] aac) {
        try {
            if(null != audioOutStream){
                audioOutStream.write(aac);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
