package com.dyuproject.protostuffdb;

/**
 * An entity stored under a 9-byte key: its kind, then its timestamp.
 */
public interface Entity<T>
{
    byte[] getKey();

    void setKey(byte[] key);

    long getTs();

    void setTs(long ts);

    EntityMetadata<T> em();
}
