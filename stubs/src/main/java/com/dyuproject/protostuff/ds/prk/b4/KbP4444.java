// Stand-in for the serialization library's KbP4444 (the library is not served).
package com.dyuproject.protostuff.ds.prk.b4;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuffdb.EntityMetadata;

/**
 * Index keys on 4 fixed32 value(s) and an entity key (9 bytes from keyOffset; none when null).
 */
public final class KbP4444
{
    private KbP4444()
    {
    }

    public static KeyBuilder byP4444K(int indexId, int v1, int v2, int v3, int v4, byte[] key,
            int keyOffset, EntityMetadata<?> em, KeyBuilder kb)
    {
        kb.begin(indexId, em).addInt(v1).addInt(v2).addInt(v3).addInt(v4);
        return key == null ? kb : kb.add(key, keyOffset, 9);
    }
}
