/*
 * Starts an index key for an index id and an entity, then appends one string value.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.KeyBuilder;

/**
 * Index key builders on one string field.
 */
public final class Kb
{
    private Kb()
    {
    }

    public static KeyBuilder byS(int indexId, String value, EntityMetadata<?> em, KeyBuilder kb)
    {
        return kb.begin(indexId, em).addString(value);
    }

    /**
     * Takes the string as already-encoded bytes, value[offset, offset+len), and ends it with a 0
     * byte, as indexKey does for string fields.
     */
    public static KeyBuilder byS(int indexId, byte[] value, int offset, int len,
            EntityMetadata<?> em, KeyBuilder kb)
    {
        return kb.begin(indexId, em).add(value, offset, len).addByte(0);
    }
}
