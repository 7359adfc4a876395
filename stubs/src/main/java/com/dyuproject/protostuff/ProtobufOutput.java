// Part of the stand-in for the serialization library (not served): the protobuf binary writer.
package com.dyuproject.protostuff;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes the protobuf binary format into a growing buffer.
 */
public class ProtobufOutput implements Output
{
    private byte[] buf = new byte[256];
    private int size;

    public static <T> byte[] toByteArray(T message, Schema<T> schema) throws IOException
    {
        final ProtobufOutput output = new ProtobufOutput();
        schema.writeTo(output, message);
        return output.toByteArray();
    }

    public final byte[] toByteArray()
    {
        return Arrays.copyOf(buf, size);
    }

    public final byte[] buffer()
    {
        return buf;
    }

    public final int size()
    {
        return size;
    }

    public void clear()
    {
        size = 0;
    }

    private void ensure(int n)
    {
        if (size + n > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + n));
    }

    private void writeVarint(int value)
    {
        ensure(5);
        while ((value & ~0x7F) != 0)
        {
            buf[size++] = (byte)((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf[size++] = (byte)value;
    }

    private void writeRaw(byte[] b, int offset, int len)
    {
        writeVarint(len);
        ensure(len);
        System.arraycopy(b, offset, buf, size, len);
        size += len;
    }

    private void writeLE(long value, int n)
    {
        ensure(n);
        for (int i = 0; i < n; i++)
            buf[size++] = (byte)(value >>> (8 * i));
    }

    public void writeByteArray(int fieldNumber, byte[] value, boolean repeated)
            throws IOException
    {
        writeVarint(fieldNumber << 3 | 2);
        writeRaw(value, 0, value.length);
    }

    public void writeString(int fieldNumber, String value, boolean repeated) throws IOException
    {
        writeByteArray(fieldNumber, value.getBytes(StandardCharsets.UTF_8), repeated);
    }

    public void writeFixed32(int fieldNumber, int value, boolean repeated) throws IOException
    {
        writeVarint(fieldNumber << 3 | 5);
        writeLE(value, 4);
    }

    public void writeFixed64(int fieldNumber, long value, boolean repeated) throws IOException
    {
        writeVarint(fieldNumber << 3 | 1);
        writeLE(value, 8);
    }

    public void writeBool(int fieldNumber, boolean value, boolean repeated) throws IOException
    {
        writeVarint(fieldNumber << 3);
        writeLE(value ? 1 : 0, 1);
    }

    public <T> void writeObject(int fieldNumber, T value, Schema<T> schema, boolean repeated)
            throws IOException
    {
        final ProtobufOutput nested = new ProtobufOutput();
        schema.writeTo(nested, value);
        writeVarint(fieldNumber << 3 | 2);
        writeRaw(nested.buf, 0, nested.size);
    }
}
