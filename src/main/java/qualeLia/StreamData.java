/*
 * Pairs one frame's raw payload bytes with its ExStreamData header; the readers take the timestamp
 * and the audio format fields from that header.
 */
package qualeLia;

import socket.ExStreamData;

public class StreamData {
    public byte[] stream;
    public ExStreamData data;

    public StreamData(byte[] stream, ExStreamData data) {
        this.stream = stream;
        this.data = data;
    }
}
