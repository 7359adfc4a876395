/*
 * Declares the read side of the datastore that views use: point reads by raw key or by entity,
 * existence and prefix checks through a KeyBuilder, and visits over key lists, a kind or a key
 * range. Each visit hands its entries to a Visitor.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.KeyBuilder;

import java.util.List;

/**
 * Reads and visits of the datastore.
 */
public abstract class VisitorSession
{
    public abstract byte[] rawGet(byte[] key, int koffset, int klen);

    /**
     * Reads with the whole array as the key; RangeV instead passes an offset and length to read by
     * the last 9 bytes of an index key.
     */
    public byte[] rawGet(byte[] key)
    {
        return rawGet(key, 0, key.length);
    }

    public abstract boolean exists(boolean prefix, KeyBuilder kb, boolean pop);

    public abstract boolean pget(HasKV kv, boolean includeValue, boolean extractEntityKey,
            KeyBuilder kb, boolean pop);

    public abstract <T> byte[] get(byte[] key, EntityMetadata<T> em, byte[] parentKey);

    public abstract <V> int visitKeys(List<byte[]> keys, boolean reverse,
            boolean extractEntityKey, Visitor<V> visitor, V param);

    public abstract <V> int visitHasKeys(List<? extends HasKey> keys, boolean reverse,
            boolean extractEntityKey, Visitor<V> visitor, V param);

    public abstract <T, V> int visitKind(EntityMetadata<T> em, int limit, boolean reverse,
            byte[] startKey, byte[] parentKey, Visitor<V> visitor, V param);

    public abstract <V> int visitRange(boolean keysOnly, int limit, boolean reverse,
            byte[] startKey, Visitor<V> visitor, V param, byte[] start, int startOffset,
            int startLen, byte[] end, int endOffset, int endLen);
}
