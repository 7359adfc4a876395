package com.dyuproject.protostuffdb;

import java.util.Arrays;

/**
 * Byte comparisons and the reading of stored (flat protobuf) values.
 */
public final class ValueUtil
{
    private ValueUtil()
    {
    }

    /**
     * Unsigned byte order.
     */
    public static int compare(byte[] a, int aOff, int aLen, byte[] b, int bOff, int bLen)
    {
        return Arrays.compareUnsigned(a, aOff, aOff + aLen, b, bOff, bOff + bLen);
    }

    /**
     * Per field number f: [3f] the wire type, [3f+1] the payload's offset (-1 when absent),
     * [3f+2] its length. Fields above 63 are not read.
     */
    public static int[] fields(byte[] v, int offset, int len)
    {
        final int[] fields = new int[64 * 3];
        for (int f = 0; f < 64; f++)
            fields[3 * f + 1] = -1;
        final int[] pos = { offset };
        for (final int end = offset + len; pos[0] < end;)
        {
            final int tag = varint(v, pos);
            final int f = tag >>> 3, wireType = tag & 7;
            final int size = wireType == 5 ? 4 : wireType == 1 ? 8 : wireType == 2 ? varint(v, pos) : 1;
            final int i = pos[0];
            if (f < 64)
            {
                fields[3 * f] = wireType;
                fields[3 * f + 1] = i;
                fields[3 * f + 2] = size;
            }
            pos[0] = i + size;
        }
        return fields;
    }

    /**
     * The little-endian fixed32 at offset.
     */
    public static int readFixed32(byte[] v, int offset)
    {
        return (v[offset] & 0xFF) | (v[offset + 1] & 0xFF) << 8 | (v[offset + 2] & 0xFF) << 16
                | (v[offset + 3] & 0xFF) << 24;
    }

    static int varint(byte[] v, int[] pos)
    {
        int value = 0;
        for (int shift = 0;; shift += 7)
        {
            final byte b = v[pos[0]++];
            value |= (b & 0x7F) << shift;
            if (b >= 0)
                return value;
        }
    }
}
