package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.JniStream;
import com.dyuproject.protostuff.Pipe;

import java.io.IOException;

/**
 * The per-worker state of writes and views: the engine stream, the buffer entities are
 * serialized into, and the pipe and settings of the current view.
 */
public final class WriteContext
{
    // the last timestamp given per kind, so keys are unique and increasing
    private static final long[] LAST_TS = new long[256];

    public final JniStream stream;
    public final ProtostuffPipe pipe = new ProtostuffPipe();
    final SerAndIndexCollectOutput serAndIndexCollectOutput = new SerAndIndexCollectOutput();
    int entityOffset;
    byte[] entityBuffer;

    public int type, vo;
    public Pipe.Schema<?> ps;

    public WriteContext(JniStream stream)
    {
        this.stream = stream;
    }

    public long ts(EntityMetadata<?> em)
    {
        synchronized (LAST_TS)
        {
            final long now = Math.max(System.currentTimeMillis(), LAST_TS[em.kind] + 1);
            return LAST_TS[em.kind] = now;
        }
    }

    public void fillEntityKey(byte[] key, EntityMetadata<?> em, long ts)
    {
        key[0] = (byte)em.kind;
        for (int i = 8; i > 0; i--, ts >>>= 8)
            key[i] = (byte)ts;
    }

    public <T> int ser(T entity, EntityMetadata<T> em)
    {
        final SerAndIndexCollectOutput output = serAndIndexCollectOutput;
        output.clear();
        try
        {
            em.pipeSchema.wrappedSchema.writeTo(output, entity);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        entityOffset = 0;
        entityBuffer = output.buffer();
        return output.size();
    }

    /**
     * Serializes like ser; the datastore collects the index entries from the same bytes.
     */
    public <T> int serAndIndexCollect(T entity, EntityMetadata<T> em)
    {
        return ser(entity, em);
    }
}
