/*
 * Streaming PCM player: init creates and starts the track, playAudioTrack writes to it, and
 * release stops and frees it.
 */
package voice;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM through a streaming AudioTrack.
 */
public class AudioTrackPlayer {
    private final int sampleRate;
    private final int channelConfig;
    private final int encoding;
    private AudioTrack audioTrack;

    public AudioTrackPlayer(int sampleRate, int channelConfig, int encoding) {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.encoding = encoding;
    }

    public void init() {
        // The smallest buffer the platform allows for this rate, channel layout and encoding is
        // used unchanged.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize, AudioTrack.MODE_STREAM);
        // Playback starts before any data, so written bytes play as they arrive.
        audioTrack.play();
    }

    public void playAudioTrack(byte[] data, int offset, int length) {
        // init must have run first, or audioTrack is still null.
        audioTrack.write(data, offset, length);
    }

    public void release() {
        // After this the track is gone, and only a new init makes the player usable again.
        audioTrack.stop();
        audioTrack.release();
    }
}
