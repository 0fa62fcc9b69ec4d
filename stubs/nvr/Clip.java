// Stand-in for the NVR's camera encoder: a raw Annex-B clip (H.264 or H.265) split into access units.
package nvr;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

final class Clip {
    private static final byte[] START = {0, 0, 0, 1};

    /** One access unit per frame, 4-byte start codes; keyframes begin with the parameter sets. */
    final List<byte[]> frames = new ArrayList<>();
    final List<Boolean> key = new ArrayList<>();
    final long bytes;

    Clip(File file, boolean hevc) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        bytes = data.length;
        Map<Integer, byte[]> params = new TreeMap<>(); // by NAL type: VPS<SPS<PPS, SPS<PPS
        ByteArrayOutputStream au = null;
        for (byte[] nal : nals(data)) {
            if (nal.length < 3) continue;
            int type = hevc ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
            if (hevc ? type >= 32 && type <= 34 : type == 7 || type == 8) {
                params.put(type, nal);
            } else if (hevc ? type < 32 : type >= 1 && type <= 5) { // slice; AUD, SEI and the rest are dropped
                // first_slice_segment_in_pic_flag (H.265) / first_mb_in_slice == 0 (H.264) opens a new picture
                if ((nal[hevc ? 2 : 1] & 0x80) != 0 || au == null) {
                    if (au != null) frames.add(au.toByteArray());
                    au = new ByteArrayOutputStream();
                    boolean k = hevc ? type >= 16 && type <= 23 : type == 5;
                    key.add(k);
                    if (k) for (byte[] p : params.values()) {
                        au.writeBytes(START);
                        au.writeBytes(p);
                    }
                }
                au.writeBytes(START);
                au.writeBytes(nal);
            }
        }
        if (au != null) frames.add(au.toByteArray());
        if (frames.isEmpty() || !key.get(0)) throw new IOException(file + ": no keyframe at start");
    }

    long durationMs() { return frames.size() * 1000L / NvrServer.FPS; }

    /** Index of the keyframe at or before frame f. */
    int keyAtOrBefore(int f) {
        while (f > 0 && !key.get(f)) f--;
        return f;
    }

    /** NAL units of an Annex-B byte stream (start codes and trailing zero bytes removed). */
    private static List<byte[]> nals(byte[] d) {
        List<byte[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                if (start >= 0) out.add(trim(d, start, i));
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) out.add(trim(d, start, d.length));
        return out;
    }

    private static byte[] trim(byte[] d, int from, int to) {
        while (to > from && d[to - 1] == 0) to--;
        return Arrays.copyOfRange(d, from, to);
    }
}
