// Stand-in for the serialization library's KbP4 (the library is not served).
package com.dyuproject.protostuff.ds.prk.b4;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuffdb.EntityMetadata;

/**
 * Index keys on 1 fixed32 value(s) and an entity key (9 bytes from keyOffset; none when null).
 */
public final class KbP4
{
    private KbP4()
    {
    }

    public static KeyBuilder byP4K(int indexId, int v1, byte[] key, int keyOffset,
            EntityMetadata<?> em, KeyBuilder kb)
    {
        kb.begin(indexId, em).addInt(v1);
        return key == null ? kb : kb.add(key, keyOffset, 9);
    }
}
