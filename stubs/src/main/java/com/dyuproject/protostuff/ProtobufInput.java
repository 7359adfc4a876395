// Part of the stand-in for the serialization library (not served): the protobuf binary reader.
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.ValueUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the protobuf binary format: varint tags, little-endian fixed32/fixed64, and
 * length-delimited strings, bytes and nested messages.
 */
public final class ProtobufInput implements Input
{
    private byte[] buf;
    private int pos, limit, wireType;
    private boolean whole;

    public ProtobufInput()
    {
    }

    public ProtobufInput(byte[] buf, int offset, int len)
    {
        reset(buf, offset, len, false);
    }

    /**
     * With whole set, the next pushLimit takes the whole range instead of reading a length.
     */
    void reset(byte[] buf, int offset, int len, boolean whole)
    {
        this.buf = buf;
        this.pos = offset;
        this.limit = offset + len;
        this.whole = whole;
    }

    public static <T> T mergeFrom(byte[] data, int offset, int len, T message, Schema<T> schema)
            throws IOException
    {
        schema.mergeFrom(new ProtobufInput(data, offset, len), message);
        return message;
    }

    int pushLimit() throws IOException
    {
        final int old = limit;
        if (whole)
        {
            whole = false;
        }
        else
        {
            final int len = readVarint();
            limit = pos + len;
        }
        if (limit > old)
            throw new IOException("Truncated message.");
        return old;
    }

    void popLimit(int old)
    {
        pos = limit;
        limit = old;
    }

    private int readVarint() throws IOException
    {
        int value = 0;
        // Reads at most five bytes, so a ten-byte varint, which protobuf uses for a negative
        // int32, ends in "Malformed varint." here, whereas protobuf readers accept it and keep the
        // low 32 bits.
        for (int shift = 0; shift < 32; shift += 7)
        {
            if (pos == limit)
                throw new IOException("Truncated message.");
            final byte b = buf[pos++];
            value |= (b & 0x7F) << shift;
            if (b >= 0)
                return value;
        }
        throw new IOException("Malformed varint.");
    }

    private int need(int n) throws IOException
    {
        if (n < 0 || limit - pos < n)
            throw new IOException("Truncated message.");
        final int start = pos;
        pos += n;
        return start;
    }

    public <T> int readFieldNumber(Schema<T> schema) throws IOException
    {
        if (pos == limit)
            return 0;
        final int tag = readVarint();
        wireType = tag & 7;
        return tag >>> 3;
    }

    public <T> void handleUnknownField(int fieldNumber, Schema<T> schema) throws IOException
    {
        // Wire types 3 and 4 (groups) fall to the default and throw here, unlike protobuf, which
        // skips a group.
        switch (wireType)
        {
            case 0:
                readVarint();
                break;
            case 1:
                need(8);
                break;
            case 2:
                need(readVarint());
                break;
            case 5:
                need(4);
                break;
            default:
                throw new IOException("Unknown wire type: " + wireType);
        }
    }

    public String readString() throws IOException
    {
        final int len = readVarint();
        return new String(buf, need(len), len, StandardCharsets.UTF_8);
    }

    public byte[] readByteArray() throws IOException
    {
        final int len = readVarint();
        final byte[] b = new byte[len];
        System.arraycopy(buf, need(len), b, 0, len);
        return b;
    }

    public int readFixed32() throws IOException
    {
        return ValueUtil.readFixed32(buf, need(4));
    }

    public long readFixed64() throws IOException
    {
        return (readFixed32() & 0xFFFFFFFFL) | (long)readFixed32() << 32;
    }

    public boolean readBool() throws IOException
    {
        return buf[need(1)] != 0;
    }

    public <T> T mergeObject(T value, Schema<T> schema) throws IOException
    {
        final T message = value == null ? schema.newMessage() : value;
        final int old = pushLimit();
        schema.mergeFrom(this, message);
        popLimit(old);
        // The result is ignored here, whereas protostuff throws UninitializedMessageException when
        // it is false.
        schema.isInitialized(message);
        return message;
    }

    public void transferByteRangeTo(Output output, boolean utf8String, int fieldNumber,
            boolean repeated) throws IOException
    {
        if (utf8String)
            output.writeString(fieldNumber, readString(), repeated);
        else
            output.writeByteArray(fieldNumber, readByteArray(), repeated);
    }
}
