package com.dyuproject.protostuffdb;

/**
 * Receives the key and value that a lookup found.
 */
public interface HasKV
{
    void setKey(byte[] key);

    void setValue(byte[] value);
}
