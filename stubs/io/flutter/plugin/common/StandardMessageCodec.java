// Stand-in for the Flutter embedding (not served by any registry): a tagged binary encoding of
// null, Boolean, Integer, Long, Double, String and Map, the values the app and the Dart side send.
// Whole numbers that fit in 32 bits decode as Integer, others as Long.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
    /**
     * The DOUBLE, STRING and MAP tags differ from Flutter's StandardMessageCodec, which uses 6, 7
     * and 13 for them.
     */
    private static final byte NULL = 0, TRUE = 1, FALSE = 2, INT = 3, LONG = 4, DOUBLE = 5, STRING = 6, MAP = 9;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        // Unlike Flutter's codec, which uses native byte order, writes sizes in a variable-length
        // form and pads doubles to 8 bytes, this stub writes every size as a fixed 4-byte int.
        ByteBuffer out = ByteBuffer.allocate(size(message)).order(ByteOrder.LITTLE_ENDIAN);
        write(out, message);
        out.flip();
        return out;
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        message.order(ByteOrder.LITTLE_ENDIAN);
        Object value = read(message);
        if (message.hasRemaining()) {
            throw new IllegalArgumentException("Message corrupted");
        }
        return value;
    }

    private static int size(Object value) {
        if (value == null || value instanceof Boolean) {
            return 1;
        } else if (value instanceof Integer) {
            return 5;
        } else if (value instanceof Long || value instanceof Double) {
            return 9;
        } else if (value instanceof String) {
            return 5 + ((String) value).getBytes(StandardCharsets.UTF_8).length;
        } else if (value instanceof Map) {
            int size = 5;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                size += size(entry.getKey()) + size(entry.getValue());
            }
            return size;
        }
        // Short, Byte, Float and List are refused here, while Flutter's codec encodes them.
        throw new IllegalArgumentException("Unsupported value: " + value.getClass());
    }

    private static void write(ByteBuffer out, Object value) {
        if (value == null) {
            out.put(NULL);
        } else if (value instanceof Boolean) {
            out.put((Boolean) value ? TRUE : FALSE);
        } else if (value instanceof Integer) {
            out.put(INT).putInt((Integer) value);
        } else if (value instanceof Long) {
            out.put(LONG).putLong((Long) value);
        } else if (value instanceof Double) {
            out.put(DOUBLE).putDouble((Double) value);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.put(STRING).putInt(bytes.length).put(bytes);
        } else {
            out.put(MAP).putInt(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        }
    }

    private static Object read(ByteBuffer in) {
        byte type = in.get();
        switch (type) {
            case NULL:
                return null;
            case TRUE:
                return true;
            case FALSE:
                return false;
            case INT:
                return in.getInt();
            case LONG:
                long value = in.getLong();
                // Flutter's codec always returns a Long here, but this stub gives an Integer when
                // the value fits in 32 bits.
                return value == (int) value ? (Object) (int) value : (Object) value;
            case DOUBLE:
                return in.getDouble();
            case STRING:
                byte[] bytes = new byte[in.getInt()];
                in.get(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            case MAP:
                int entries = in.getInt();
                Map<Object, Object> map = new HashMap<>();
                for (int i = 0; i < entries; i++) {
                    map.put(read(in), read(in));
                }
                return map;
            default:
                throw new IllegalArgumentException("Message corrupted");
        }
    }
}
