package com.app.jagles.audio;

/**
 * G.711 A-law.
 */
public class PCMA {
    private static byte encode(int pcm) {
        int sign = (pcm >> 8) & 0x80;
        if (sign != 0) pcm = -pcm;
        if (pcm > 32635) pcm = 32635;
        int exp = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mant = (pcm >> (exp == 0 ? 4 : exp + 3)) & 0x0f;
        return (byte) (((sign ^ 0x80) | (exp << 4) | mant) ^ 0x55);
    }

    /** Encodes samples from offset into out, as many as out holds (and at most len); returns out. */
    public static byte[] linear2alaw(short[] pcm, int offset, byte[] out, int len) {
        for (int i = 0; i < out.length && i < len && offset + i < pcm.length; i++) out[i] = encode(pcm[offset + i]);
        return out;
    }
}
