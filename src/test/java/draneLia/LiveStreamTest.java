/*
 * Drives the live stream through MainActivity's channel against the NvrServer that NvrSession
 * starts. Code 100 opens a stream, which the server sees as command 1282 with OpType 1, and code
 * 101 closes it with OpType 0 on the same SockUuid. A rate change (102) or a screen orientation
 * change (104) closes and reopens the stream. Each open is followed by a code 113 message to Dart,
 * whose is_h264 is 1 for codec index 0 and 0 for codec index 1 in these tests. Other tests check
 * the stream header's fps field, exact reads, socket closing and the PTZ commands (103).
 */
package draneLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import nvr.Request;
import socket.ExStreamData;
import socket.ReadStreamData;
import socket.SingletonSocket;
import socket.SocketUtil;

import org.junit.Test;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveStreamTest extends NvrSession {

    @Test
    public void liveStreamShowsDecodedFramesReportsTimeAndCloses() {
        sendLive(100, "getRealStream", 0);
        Request open = awaitRequest(r -> r.cmd == 1282);
        assertEquals("1", open.value("OpType"));
        assertEquals("0", open.value("CodecIndex"));
        assertEquals(1, awaitMessage(m -> isCode(m, 113)).get("is_h264"));
        // The code 0 report must carry stream_time as an Integer.
        assertTrue(awaitMessage(m -> isCode(m, 0)).get("stream_time") instanceof Integer);
        // lastFrame is filled by NvrSession.idle from BitmapSaveList, so this waits until a
        // decoded frame reaches the queue.
        await(() -> lastFrame != null);
        assertEquals(320, lastFrame.getWidth());
        assertEquals(240, lastFrame.getHeight());

        send("code", 101, "method", "closeRealStream");
        Request close = awaitRequest(r -> r.cmd == 1282);
        assertEquals("0", close.value("OpType"));
        // The close must name the same SockUuid as the open.
        assertEquals(open.value("SockUuid"), close.value("SockUuid"));
    }

    @Test
    public void changeRateReopensWithTheNewCodecIndex() {
        sendLive(100, "getRealStream", 0);
        assertEquals("0", awaitRequest(r -> r.cmd == 1282).value("CodecIndex"));
        assertEquals(1, awaitMessage(m -> isCode(m, 113)).get("is_h264"));

        sendLive(102, "changeRateStream", 1);
        // awaitRequest consumes requests in arrival order, so this await and the next one prove
        // the close (OpType 0) comes before the reopen.
        assertEquals("0", awaitRequest(r -> r.cmd == 1282).value("OpType"));
        Request reopen = awaitRequest(r -> r.cmd == 1282);
        assertEquals("1", reopen.value("OpType"));
        assertEquals("1", reopen.value("CodecIndex"));
        assertEquals(0, awaitMessage(m -> isCode(m, 113)).get("is_h264"));
        // Cleared, so the wait below proves a frame arrived after the reopen.
        lastFrame = null;
        await(() -> lastFrame != null);
        assertEquals(320, lastFrame.getWidth());
    }

    @Test
    public void orientationChangeRebuildsTheStream() {
        sendLive(100, "getRealStream", 1);
        Request open = awaitRequest(r -> r.cmd == 1282);
        awaitMessage(m -> isCode(m, 113));

        send("code", 104, "method", "SetScreenOrientation", "orientation", true);
        // orientation true requests landscape at once, before the stream is rebuilt.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("0", awaitRequest(r -> r.cmd == 1282).value("OpType"));
        Request reopen = awaitRequest(r -> r.cmd == 1282);
        assertEquals("1", reopen.value("OpType"));
        // The rebuild keeps the codec index and sub-device id of the original open.
        assertEquals(open.value("CodecIndex"), reopen.value("CodecIndex"));
        assertEquals(open.value("SubEquId"), reopen.value("SubEquId"));
        assertEquals(0, awaitMessage(m -> isCode(m, 113)).get("is_h264"));
        // A code 0 report with stream_time 0 must follow the rebuild.
        awaitMessage(m -> isCode(m, 0) && Integer.valueOf(0).equals(m.get("stream_time")));
        lastFrame = null;
        await(() -> lastFrame != null);
    }

    @Test
    public void quickRebuildsLeaveOneStream() {
        sendLive(100, "getRealStream", 0);
        awaitMessage(m -> isCode(m, 113));
        send("code", 104, "method", "SetScreenOrientation", "orientation", false);
        sendLive(102, "changeRateStream", 1);
        // Waits for the open caused by the last of the three quick commands.
        awaitRequest(r -> r.cmd == 1282 && "1".equals(r.value("OpType")) && "1".equals(r.value("CodecIndex")));
        idle(1000);
        // After a second of idling, exactly one live thread is named GetRealStreamThread, so the
        // earlier streams' threads have ended.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("GetRealStreamThread")).count());
    }

    @Test
    public void streamHeaderFpsIsADouble() {
        // A 104-byte header with int 0x10 at offset 0 and fps as a little-endian double at offset
        // 48; both the header parser and byteToDouble must read 25.0 there.
        byte[] info = ByteBuffer.allocate(104).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x10).putDouble(48, 25.0).array();
        ExStreamData header = new ExStreamData();
        header.readDataFromByte(info, 0, 104);
        assertEquals(25.0, header.dFps, 0);
        assertEquals(25.0, SocketUtil.byteToDouble(info, 48, 8), 0);
    }

    @Test
    public void partialReadFailsAndCloseDropsAHalfShutSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            peer.getOutputStream().write(new byte[2]); // 2 of 4 bytes, then the read times out
            // A read that gets only part of the bytes returns -1, not a short count.
            assertEquals(-1, ReadStreamData.readExactByte(client, new byte[4], 0, 4));
        }
        Socket command = SingletonSocket.getInstance("127.0.0.1", nvr.commandPort());
        // Half-closes the cached command socket; close must still close it and drop it, so the
        // next getInstance gives a new socket.
        command.shutdownInput();
        SingletonSocket.close();
        assertTrue(command.isClosed());
        assertNotSame(command, SingletonSocket.getInstance("127.0.0.1", nvr.commandPort()));
    }

    private void sendPtz(int direct) {
        // Direct 9 is sent as PtzStop, every other value as PtzDirect.
        send("code", 103, "method", direct == 9 ? "PtzStop" : "PtzDirect", "direct", direct, "client_ip", "127.0.0.1",
                "client_port", String.valueOf(nvr.commandPort()), "userId", "1", "subEquId", "3");
    }

    @Test
    public void ptzMovesStopsAndZooms() {
        sendPtz(10);
        sendPtz(4);
        // Direct 10 sends no request of its own: the first request is direct 4's move (command
        // 776), carrying HSpeed 10 and VSpeed 0.
        Request move = awaitRequest(r -> true);
        assertEquals(776, move.cmd);
        assertEquals("4", move.value("PtzDirect"));
        assertEquals("10", move.value("HSpeed"));
        assertEquals("0", move.value("VSpeed"));

        sendPtz(9);
        Request stop = awaitRequest(r -> true);
        // The stop request carries HSpeed 0.
        assertEquals("9", stop.value("PtzDirect"));
        assertEquals("0", stop.value("HSpeed"));

        sendPtz(11);
        Request zoomOut = awaitRequest(r -> true);
        // Directs 11 and 12 zoom with command 778 and ZoomDelta -1 and 1.
        assertEquals(778, zoomOut.cmd);
        assertEquals("-1", zoomOut.value("ZoomDelta"));
        sendPtz(12);
        assertEquals("1", awaitRequest(r -> true).value("ZoomDelta"));
    }
}
