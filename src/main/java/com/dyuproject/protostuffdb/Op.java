package com.dyuproject.protostuffdb;

/**
 * A step of an OpChain, given the key and value of the write before it (none for the first).
 * Returning false discards the whole chain.
 */
public interface Op<P>
{
    boolean handle(OpChain chain, byte[] key, byte[] value, int offset, int len, P param);
}
