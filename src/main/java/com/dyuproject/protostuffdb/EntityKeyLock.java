package com.dyuproject.protostuffdb;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Serializes work on the same key: a key maps to one of a fixed set of locks.
 */
public final class EntityKeyLock
{
    private final ReentrantLock[] locks = new ReentrantLock[64];

    EntityKeyLock()
    {
        for (int i = 0; i < locks.length; i++)
            locks[i] = new ReentrantLock();
    }

    /**
     * Returns what release must be given.
     */
    public long acquire(byte[] key)
    {
        final int i = (Arrays.hashCode(key) & 0x7FFFFFFF) % locks.length;
        locks[i].lock();
        return i;
    }

    public void release(long existing)
    {
        locks[(int)existing].unlock();
    }
}
