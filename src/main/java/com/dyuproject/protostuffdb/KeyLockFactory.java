/*
 * Each call returns a new, separate EntityKeyLock of 64 locks.
 */
package com.dyuproject.protostuffdb;

public final class KeyLockFactory
{
    private KeyLockFactory()
    {
    }

    public static EntityKeyLock createE()
    {
        return new EntityKeyLock();
    }
}
