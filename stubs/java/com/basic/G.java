// Stand-in for the FunSDK native library's struct codec (com.basic.G): fields named st_<n>_<name> are laid out in order of n,
// int as 4 and long as 8 little-endian bytes, byte[] as is, nested structs and arrays of them in place.
package com.basic;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class G {
    private static List<Field> fields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        for (; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().matches("st_\\d+_.*") && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    out.add(f);
                }
        out.sort(Comparator.comparingInt(f -> Integer.parseInt(f.getName().split("_")[1])));
        return out;
    }

    private static void write(ByteBuffer b, Object o) throws IllegalAccessException {
        if (o instanceof byte[]) {
            b.put((byte[]) o);
            return;
        }
        if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) write(b, Array.get(o, i));
            return;
        }
        for (Field f : fields(o.getClass())) {
            Object v = f.get(o);
            if (f.getType() == int.class) b.putInt((Integer) v);
            else if (f.getType() == long.class) b.putLong((Long) v);
            else if (v != null) write(b, v);
        }
    }

    private static void read(ByteBuffer b, Object o) throws IllegalAccessException {
        if (o instanceof byte[]) {
            b.get((byte[]) o);
            return;
        }
        if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o) && b.hasRemaining(); i++) read(b, Array.get(o, i));
            return;
        }
        for (Field f : fields(o.getClass())) {
            if (f.getType() == int.class) f.setInt(o, b.getInt());
            else if (f.getType() == long.class) f.setLong(o, b.getLong());
            else if (f.get(o) != null) read(b, f.get(o));
        }
    }

    public static int SizeOf(Object o) {
        return ObjToBytes(o).length;
    }

    public static byte[] ObjToBytes(Object o) {
        ByteBuffer b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN);
        try {
            write(b, o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    /** Fills o (a struct or an array of structs) from data; returns the bytes read. */
    public static int BytesToObj(Object o, byte[] data) {
        if (data == null) return 0;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            read(b, o);
        } catch (IllegalAccessException | java.nio.BufferUnderflowException e) {
            return -1;
        }
        return b.position();
    }

    /** Text up to the first zero byte. */
    public static String ToString(byte[] data) {
        if (data == null) return "";
        int n = 0;
        while (n < data.length && data[n] != 0) n++;
        return new String(data, 0, n, StandardCharsets.UTF_8);
    }

    /** Copies text into a fixed-size zero-padded field. */
    public static void SetValue(byte[] dst, String s) {
        byte[] src = s.getBytes(StandardCharsets.UTF_8);
        java.util.Arrays.fill(dst, (byte) 0);
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length - 1));
    }
}
