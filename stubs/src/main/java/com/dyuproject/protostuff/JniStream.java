// Stand-in for the serialization library's JniStream (not served): the buffer through which
// keys are handed to the storage engine stand-in.
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.LsmdbJniUtil;

import java.util.Arrays;

public final class JniStream
{
    public final LsmdbJniUtil.Db db;
    private byte[] buf = new byte[256];
    private int size;

    public JniStream(LsmdbJniUtil.Db db)
    {
        this.db = db;
    }

    /**
     * Writes a key: its length (2 bytes), then its bytes.
     */
    public void $writeK(byte[] key, int offset, int len)
    {
        if (size + len + 2 > buf.length)
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + len + 2));
        buf[size++] = (byte)(len >>> 8);
        buf[size++] = (byte)len;
        System.arraycopy(key, offset, buf, size, len);
        size += len;
    }

    public int limit()
    {
        return size;
    }

    public byte[] buf()
    {
        return buf;
    }

    public void reset()
    {
        size = 0;
    }
}
