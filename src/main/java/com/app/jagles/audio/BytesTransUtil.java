package com.app.jagles.audio;

public class BytesTransUtil {
    /** 16-bit little-endian samples. */
    public static short[] Bytes2Shorts(byte[] buf) {
        short[] out = new short[buf.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = (short) ((buf[2 * i] & 0xff) | (buf[2 * i + 1] << 8));
        return out;
    }
}
