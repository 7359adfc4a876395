package com.dyuproject.protostuffdb;

/**
 * Visits key-value pairs; returning true stops the visit.
 */
public interface Visitor<V>
{
    boolean visit(byte[] key, byte[] v, int voffset, int vlen, V param, int index);
}
