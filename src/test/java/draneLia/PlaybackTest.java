/*
 * Drives one recorded-playback session through NvrSession. A PlayVideoStream message must reach
 * the recorder as command 1292 and then 1294. Pause, resume and seek each produce a 1294 with
 * their own PlayCtrl value. After closeRealStream, the same play message starts playback again.
 * The seek is checked against the stream_time of every code-0 message sent to Dart after it.
 */
package draneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nvr.Request;

import org.junit.Test;

import java.util.Map;

public class PlaybackTest extends NvrSession {

    /**
     * Reads stream_time through Number, so it works whether the decoded value is an Integer or a
     * Long; a message without the key throws NullPointerException.
     */
    private static long streamTime(Map<String, Object> message) {
        return ((Number) message.get("stream_time")).longValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void playbackAsFirstMessagePlaysPausesResumesSeeksAndReplays() {
        // Kept in one array because the same play message is sent again after the close; both
        // ports are read from nvr rather than fixed.
        Object[] play = {"code", 105, "method", "PlayVideoStream", "vodFileIndex", "0", "vodArea", "2", "taskId", "7",
                "streamIp", "127.0.0.1", "streamPort", String.valueOf(nvr.streamPort()), "userId", "1", "subEquId", "3",
                "client_ip", "127.0.0.1", "client_port", String.valueOf(nvr.commandPort())};
        send(play);
        Request para = awaitRequest(r -> r.cmd == 1292);
        assertEquals("7", para.value("QueryTaskUuid"));
        assertEquals("0", awaitRequest(r -> r.cmd == 1294).value("PlayCtrl"));
        assertEquals(1, awaitMessage(m -> isCode(m, 113)).get("is_h264"));
        awaitMessage(m -> isCode(m, 0));
        await(() -> lastFrame != null);

        send("code", 106, "method", "pauseOrPlayVideoStream", "isPause", true);
        assertEquals("6", awaitRequest(r -> r.cmd == 1294).value("PlayCtrl"));
        send("code", 106, "method", "pauseOrPlayVideoStream", "isPause", false);
        assertEquals("0", awaitRequest(r -> r.cmd == 1294).value("PlayCtrl"));

        send("code", 107, "method", "SeekTimeChange", "seekTime", 2.0, "nmcLogin", true);
        Request seek = awaitRequest(r -> r.cmd == 1294 && "7".equals(r.value("PlayCtrl")));
        assertEquals("2", seek.value("SeekTime"));
        // Index into messagesToDart at the moment of the seek, so the check below looks only at
        // messages sent after it.
        int seekedAt = dart.messagesToDart.size();
        awaitMessage(m -> isCode(m, 113));
        awaitMessage(m -> isCode(m, 0) && streamTime(m) >= 25000000L);
        // the new playback jumped from its start to 2 s instead of playing through the second second
        for (Object message : dart.messagesToDart.subList(seekedAt, dart.messagesToDart.size())) {
            // Messages that are not code 0 count as time 0 and pass; a frame with stream_time
            // 15000000, for example, would fail.
            long time = isCode((Map<String, Object>) message, 0) ? streamTime((Map<String, Object>) message) : 0;
            assertTrue(time < 10000000L || time >= 20000000L);
        }

        // closed, the same recording plays again
        send("code", 101, "method", "closeRealStream");
        awaitRequest(r -> r.cmd == 1294 && "1".equals(r.value("PlayCtrl")));
        send(play);
        assertEquals("7", awaitRequest(r -> r.cmd == 1292).value("QueryTaskUuid"));
    }
}
