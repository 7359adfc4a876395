package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;

import java.io.IOException;

/**
 * Writes stored entities through a pipe schema: each becomes one element of the field, with the
 * entity key as its field 1.
 */
public final class ProtostuffPipe extends Pipe
{
    private Pipe.Schema<?> ps;
    private int fieldNumber;
    private boolean repeated;
    private byte[] buf = new byte[256];

    public ProtostuffPipe init(EntityMetadata<?> em, Pipe.Schema<?> ps, int fieldNumber,
            boolean repeated)
    {
        this.ps = ps;
        this.fieldNumber = fieldNumber;
        this.repeated = repeated;
        return this;
    }

    public void clear()
    {
        ps = null;
    }

    /**
     * Writes the entity stored under key with the value v.
     */
    public void write(byte[] key, byte[] v, int voffset, int vlen, Output output)
            throws IOException
    {
        final int len = 2 + key.length + vlen;
        if (buf.length < len)
            buf = new byte[len * 2];
        buf[0] = 1 << 3 | 2;
        buf[1] = (byte)key.length;
        System.arraycopy(key, 0, buf, 2, key.length);
        System.arraycopy(v, voffset, buf, 2 + key.length, vlen);
        reset(buf, 0, len);
        output.writeObject(fieldNumber, (Pipe)this, ps, repeated);
    }
}
