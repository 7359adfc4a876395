// Stand-in for the serialization library's KeyBuilder (the library is not served).
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.EntityMetadata;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds index keys in a sortable encoding: the prefix (0, kind, index id), then each value
 * (fixed32/fixed64 big-endian with the sign bit flipped, one byte, UTF-8 then 0, or bytes as they
 * are). Keys are kept as a stack: each begin pushes one, popLen pops the last.
 */
public final class KeyBuilder
{
    private byte[] buf = new byte[128];
    private int size;
    private int[] starts = new int[4];
    private int depth;

    public KeyBuilder begin(int indexId, EntityMetadata<?> em)
    {
        if (depth == starts.length)
            starts = Arrays.copyOf(starts, depth * 2);
        starts[depth++] = size;
        return addByte(0).addByte(em.kind).addByte(indexId);
    }

    private void ensure(int n)
    {
        if (size + n > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
    }

    public KeyBuilder addByte(int value)
    {
        ensure(1);
        buf[size++] = (byte)value;
        return this;
    }

    public KeyBuilder addInt(int value)
    {
        return addLong((value ^ 0x80000000) & 0xFFFFFFFFL, 4);
    }

    public KeyBuilder addLong(long value)
    {
        return addLong(value ^ Long.MIN_VALUE, 8);
    }

    private KeyBuilder addLong(long value, int n)
    {
        ensure(n);
        for (int i = n; i-- > 0;)
            buf[size++] = (byte)(value >>> (8 * i));
        return this;
    }

    public KeyBuilder addString(String value)
    {
        final byte[] b = value.getBytes(StandardCharsets.UTF_8);
        return add(b, 0, b.length).addByte(0);
    }

    public KeyBuilder add(byte[] value, int offset, int len)
    {
        ensure(len);
        System.arraycopy(value, offset, buf, size, len);
        size += len;
        return this;
    }

    public byte[] buf()
    {
        return buf;
    }

    public int offset()
    {
        return starts[depth - 1];
    }

    public int len()
    {
        return size - offset();
    }

    /**
     * Pops the last key and returns its length; its bytes stay in buf until the next key.
     */
    public int popLen()
    {
        final int len = len();
        size = starts[--depth];
        return len;
    }

    /**
     * Pops the last key and returns a copy of it.
     */
    public byte[] copy()
    {
        final int offset = offset();
        return Arrays.copyOfRange(buf, offset, offset + popLen());
    }
}
