/*
 * Static byte-array helpers for the socket frames: integer and floating-point values are packed
 * into or read from 4, 2 or 8 bytes in either byte order, arrays are joined or sliced, and the
 * current time is logged. SocketData packs header fields with longToByte, and SingletonSocket
 * reads them back with byteToInt(b, off, length), so both sides agree on little-endian order.
 */
package socket;

import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.List;

public class SocketUtil {
	public static Object streamFrameLock = new Object();

	/**
	 * 合并byte数组
	 */
	public static byte[] sysCopy(List<byte[]> srcArrays) {
		// Two passes: the lengths are summed first so the result is allocated once, then each
		// array is copied at its running offset. An empty list gives an empty array.
		int len = 0;
		for (byte[] srcArray : srcArrays) {
			len += srcArray.length;
		}
		byte[] destArray = new byte[len];
		int destLen = 0;
		for (byte[] srcArray : srcArrays) {
			System.arraycopy(srcArray, 0, destArray, destLen, srcArray.length);
			destLen += srcArray.length;
		}
		return destArray;
	}

	/**
	 * 截取byte数组[begin, end]，不改变原数组
	 */
	public static byte[] getSubByte(byte[] b, int begin, int end) {
		// end is inclusive, so begin 2 and end 4 copy b[2], b[3] and b[4] into a new 3-byte array.
		int length = end - begin;
		byte[] b1 = new byte[length + 1];
		for (int i = 0; i <= length; i++) {
			b1[i] = b[begin + i];
		}
		return b1;
	}

	public static byte[] longToByte(long paramLong) {
		/** 基础类型，int 类型长度为32，一个字节占8bit位，这里先固定为四个字节长度 */
		byte[] arrayOfByte = new byte[4];
		// Lowest byte first and only the low 32 bits are kept: 0x01020304 gives {04,03,02,01}, and
		// -1 gives four 0xFF bytes because the shift is arithmetic.
		for (int i = 0; i < 4; i++) {
			long val = paramLong & 0xFF;
			/** 基础类型 long 转换成 byte */
			arrayOfByte[i] = Long.valueOf(val).byteValue();
			/** 右移8位，处理下一个字节 */
			paramLong >>= 8;
		}
		return arrayOfByte;
	}

	/**
	 * Masking each byte with 0xFFL keeps it unsigned, so four 0xFF bytes give 4294967295 rather
	 * than -1.
	 */
	public static long byteToLong(byte[] b) {
		return (b[3] & 0xFFL) << 24 | (b[2] & 0xFFL) << 16 | (b[1] & 0xFFL)
				<< 8 | (b[0] & 0xFFL);
	}

	/**
	 * Always reads four bytes starting at off, with b[off] as the lowest.
	 */
	public static long byteToLong(byte[] b, int off, int length) {
		long long3 = (b[off + 3] & 0xFFL) << 24;
		long long2 = (b[off + 2] & 0xFFL) << 16;
		long long1 = (b[off + 1] & 0xFFL) << 8;
		long long0 = (b[off + 0] & 0xFFL);
		long ret = long3 | long2 | long1 | long0;
		return ret;
	}

	/**
	 * Eight bytes from off, little-endian, b[off+7] as the highest.
	 */
	public static long getLong(byte[] b, int off) {
		long long7 = (b[off + 7] & 0xFFL) << 56;
		long long6 = (b[off + 6] & 0xFFL) << 48;
		long long5 = (b[off + 5] & 0xFFL) << 40;
		long long4 = (b[off + 4] & 0xFFL) << 32;

		long long3 = (b[off + 3] & 0xFFL) << 24;
		long long2 = (b[off + 2] & 0xFFL) << 16;
		long long1 = (b[off + 1] & 0xFFL) << 8;
		long long0 = (b[off + 0] & 0xFFL) << 0;
		long ret = long7 | long6 | long5 | long4 | long3 | long2 | long1 | long0;
		return ret;
	}

	/**
	 * Masking after each shift removes the byte's sign extension, so four 0xFF bytes give the int
	 * -1.
	 */
	public static int byteToInt(byte[] b) {
		int i1 = b[0] & 0xFF | b[1] << 8 & 0xFF00 | b[2] << 16 & 0xFF0000;
		int i2 = b[3] << 24 & 0xFFFFFFFF & 0xFF000000 | i1;
		return i2;
	}

	public static int byteToInt(byte[] b, int off, int length) {
		int i1 = b[off] & 0xFF | b[off + 1] << 8 & 0xFF00 | b[off + 2] << 16
				& 0xFF0000;
		int i2 = b[off + 3] << 24 & 0xFFFFFFFF & 0xFF000000 | i1;
		return i2;
	}

	public static double byteToDouble(byte[] b, int off, int length) {
		long l = SocketUtil.getLong(b, off);
		System.out.println(l);
		double d = Double.longBitsToDouble(l);
		return d;
	}

	/**
	 * Big-endian: src[0] is most significant, and adding 256 to a negative byte makes it unsigned.
	 * {00,00,01,FF} traces 0, 0, 256, then 256+255 = 511.
	 */
	public static int hBytesToInt(byte[] src) {
		int value = 0;

		for (int i = 0; i < 3; ++i) {
			if (src[i] < 0)
				value += 256;
			value += src[i];
			value *= 256;
		}

		if (src[3] < 0)
			value += 256;
		value += src[3];

		return value;
	}

	/**
	 * Reads src[3] first, so the result is little-endian: {FF,01,00,00} gives 511.
	 */
	public static int lBytesToInt(byte[] src) {
		int value = 0;

		for (int i = 0; i < 3; ++i) {
			int j = 3 - i;
			if (src[j] < 0)
				value += 256;
			value += src[j];
			value *= 256;
		}

		if (src[0] < 0)
			value += 256;
		value += src[0];

		return value;
	}

	/**
	 * Only b[0] and b[1] are read, giving an unsigned value from 0 to 65535.
	 */
	public static int byte2int(byte[] b) {
		int mask = 0xff;
		int temp = 0;
		int res = 0;

		temp = b[0] & mask;
		res |= temp;
		temp = b[1] << 8 & 0xff00;
		res |= temp;

		return res;
	}

	public static byte[] joinByteArray(byte[] a, byte[] b) {
		return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
	}

	public static void currentTime(String tag) {
		long startTime = System.currentTimeMillis(); // 获取系统时间
		String sTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS")
				.format(startTime);
		Log.d(tag, sTime);
	}
	
	public static byte[] intToByte(int nData)
    {
        byte[] bData = new byte[4];

        bData[0] = (byte)(nData & 0xff);
        bData[1] = (byte)((nData & 0xff00) >> 8);
        bData[2] = (byte)((nData & 0xff0000) >> 16);
        bData[3] = (byte)((nData & 0xff000000) >> 24);
        return bData;
    }
	
	public static byte[] shorttoHH(short wData)
	{
		byte[] bData = new byte[2];
		bData[1] = (byte) (wData & 0x00ff);
		bData[0] = (byte)((wData >> 8) & 0x00ff);
		return bData;
	}

	/**
	 * Big-endian: 0x01020304 gives {01,02,03,04}.
	 */
	public static byte[] toHH(int nData)
	{
		byte[] bData = new byte[4];

		bData[3] = (byte) (nData & 0x000000ff);
		bData[2] = (byte) ((nData >> 8) & 0x000000ff);
		bData[1] = (byte) ((nData >> 16) & 0x000000ff);
		bData[0] = (byte) ((nData >> 24) & 0x000000ff);
		return bData;
	}

	public static byte[] toLH(int nData)
	{
		byte[] bData = new byte[4];

		bData[0] = (byte) (nData & 0x000000ff);
		bData[1] = (byte) ((nData >> 8) & 0x000000ff);
		bData[2] = (byte) ((nData >> 16) & 0x000000ff);
		bData[3] = (byte) ((nData >> 24) & 0x000000ff);
		return bData;
	}

	/**
	 * Low byte first, two bytes.
	 */
	public static byte[] toLH(short short1) {
		byte[] bData = new byte[2];
		bData[0] = (byte) (short1 & 0x00ff);
		bData[1] = (byte)((short1 >> 8) & 0x00ff);
		return bData;
	}


}
