// Stand-in for the VSS SDK's native MP4 writer (com.valbevan.mobilelogic.Mp4Enc): writes the frames given, in order, to the file
// (the stream as it came, without an MP4 box structure).
package com.valbevan.mobilelogic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Mp4Enc {
    private static final Map<Long, FileOutputStream> files = new ConcurrentHashMap<>();
    private static long next = 1;

    public static synchronized long getInstance() { return next++; }

    public static void releaseInstance(long h) { stop(h); }

    public static int setVideoParam(long h, int encodeType, int fps, int width, int height) { return files.containsKey(h) ? 0 : -1; }

    public static int setAudioParam(long h, int encodeType, int sampleRate, int channels) { return files.containsKey(h) ? 0 : -1; }

    public static int startWrite(long h, String path) {
        try {
            files.put(h, new FileOutputStream(path));
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    private static int write(long h, byte[] data, int len) {
        FileOutputStream out = files.get(h);
        try {
            if (out == null) return -1;
            out.write(data, 0, len);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int insertVideoBuffer(long h, byte[] data, int len) { return write(h, data, len); }

    public static int insertAudioBuffer(long h, byte[] data, int len) { return write(h, data, len); }

    public static int stop(long h) {
        FileOutputStream out = files.remove(h);
        try {
            if (out != null) out.close();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }
}
