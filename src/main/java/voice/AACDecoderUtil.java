/*
 * Decodes ADTS AAC frames with an Android MediaCodec and plays the PCM through an
 * AudioTrackPlayer. prepare, or start, must run before decode: it builds the player, configures
 * the codec from the constructor values and starts it. Each decode call queues one frame and
 * drains every output buffer already ready into the player. stop releases the player and the
 * codec.
 */
package voice;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AACDecoderUtil{
	private static final String TAG = "AACDecoderUtil";
	private MediaCodec mDecoder; /* 硬件解码器 */
	private AudioTrackPlayer mPlayer; 
	int mFrequency; /*频率，也就是采样率 */
	int mChannel; /* 声道数 */
	int mSampBit; /* 码率 */

	private int count=0;

	/**
	 * sampleBits is passed to the codec as its bit rate, unchanged.
	 */
	public AACDecoderUtil(int sampleRateInHz, int channelCount, int sampleBits) {
		mFrequency = sampleRateInHz;
		mChannel = channelCount;
		mSampBit = sampleBits;
	}

	public void start() {
		prepare();
	}

	public boolean prepare() {
    
		// A channel count of 1 selects mono output; any other value selects stereo. Output is
		// always 16-bit PCM.
		mPlayer = new AudioTrackPlayer(mFrequency, mChannel == 1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO,AudioFormat.ENCODING_PCM_16BIT);
		mPlayer.init();

		try {
			// 创建AAC解码器
			mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			MediaFormat mediaFormat = new MediaFormat();
			mediaFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
			mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannel);
			mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mFrequency);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mSampBit);
			// With ADTS set, each input buffer is expected to begin with its own ADTS header.
			mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			// AAC配置数据 csd-0，长度为2
			ByteBuffer keyBuffer = ByteBuffer.allocate(2);
			keyBuffer.put(0, (byte) 0x14);
			keyBuffer.put(1, (byte) 0x08);
			mediaFormat.setByteBuffer("csd-0", keyBuffer);
			mDecoder.configure(mediaFormat, null, null, 0);
		} catch (IOException e) {

			e.printStackTrace();
			return false;
		}
		if (null == mDecoder) {
			return false;
		}
		mDecoder.start();
		return true;
	}

	public void decode(byte[] pcm, int offset, int length) {
		ByteBuffer[] codecInputBuffers = mDecoder.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = mDecoder.getOutputBuffers();
		try {
			// A timeout of 0 means no waiting: if no input buffer is free, this frame is dropped,
			// but ready output is still drained below.
			int inputBufIndex = mDecoder.dequeueInputBuffer(0);// 输入缓冲区

			if (inputBufIndex >= 0) {
				ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
				inputBuf.clear();
				// A frame longer than the input buffer throws here; the catch below logs it and
				// the frame is lost.
				inputBuf.put(pcm, offset, length);
				mDecoder.queueInputBuffer(inputBufIndex, 0, length, 0, 0);
			}
			// Get output buffers index
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo,
					0);
			// Counts calls that find no decoded output at once; getCount exposes the running
			// total.
			if (outputBufferIndex < 0){ // 暂无解码输出时计数
				count++;
			}

			// Get output buffers
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuf = codecOutputBuffers[outputBufferIndex];// outputBuffer输出缓冲区
				// bufferInfo.size gives the number of PCM bytes this output buffer holds.
				final byte[] chunk = new byte[bufferInfo.size];
				outputBuf.get(chunk);
				outputBuf.clear();
				mPlayer.playAudioTrack(chunk, 0, chunk.length);
				// The buffer must be handed back or the codec runs out of output buffers; false
				// means nothing is rendered to a surface.
				mDecoder.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo,
						0);
			}
		} catch (Exception ex) {
			 Log.e("AACDecoderUtil",ex.toString());
			 ex.printStackTrace();
		}
	}

	public int getCount(){
		return count;
	}
	
	public void stop()
	{
		try {
			if (null != mPlayer) {
				mPlayer.release();
				mPlayer = null;
			}
			// The decoder field stays non-null after release, so prepare must run again before any
			// further decode.
			if (null != mDecoder) { // 停止并释放解码器
				mDecoder.stop();
				mDecoder.release();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
