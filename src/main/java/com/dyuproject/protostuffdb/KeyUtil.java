/*
 * Checks and builds entity keys and range bounds. A kind range runs from the kind byte up to the
 * next kind byte, exclusive. Link keys and range bounds put the parent key first.
 */
package com.dyuproject.protostuffdb;

import java.util.Arrays;

/**
 * Entity keys are 9 bytes: the kind, then an 8-byte big-endian timestamp. A linked child is
 * stored under its parent's key followed by its own.
 */
public final class KeyUtil
{
    private KeyUtil()
    {
    }

    public static void validateSameKind(byte[] key, EntityMetadata<?> em)
    {
        // Rejects null, any length other than 9, and a first byte whose unsigned value differs
        // from em.kind.
        if (key == null || key.length != 9 || (key[0] & 0xFF) != em.kind)
            throw DSRuntimeExceptions.invalidArg("Invalid key.");
    }

    /**
     * With b null, only the kind byte is appended after a; otherwise b is appended and kind is not
     * used. For example, a 9-byte parent, null and kind 5 give 10 bytes ending in 5.
     */
    static byte[] concat(byte[] a, byte[] b, int kind)
    {
        final byte[] key = Arrays.copyOf(a, a.length + (b == null ? 1 : b.length));
        if (b == null)
            key[a.length] = (byte)kind;
        else
            System.arraycopy(b, 0, key, a.length, b.length);
        return key;
    }

    /**
     * The stored key of a linked child: the parent key followed by its own, e.g. 9 + 9 = 18 bytes.
     */
    public static byte[] newOneToManyKey(byte[] key, byte[] parentKey)
    {
        return concat(parentKey, key, 0);
    }

    public static byte[] newEntityRangeKeyStart(int kind)
    {
        return new byte[] { (byte)kind };
    }

    public static byte[] newEntityRangeKeyEnd(int kind)
    {
        return new byte[] { (byte)(kind + 1) };
    }

    public static byte[] newLinkRangeKeyStart(int kind, byte[] parentKey)
    {
        // Parent key plus the kind byte, so all of the parent's children of that kind sort between
        // this start and the matching end.
        return concat(parentKey, null, kind);
    }

    public static byte[] newLinkRangeKeyEnd(int kind, byte[] parentKey)
    {
        return concat(parentKey, null, kind + 1);
    }

    public static byte[] newLinkIndexKey(int kind, byte[] parentKey, byte[] key)
    {
        return concat(parentKey, key, kind);
    }
}
