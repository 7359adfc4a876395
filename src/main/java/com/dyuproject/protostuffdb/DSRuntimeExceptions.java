/*
 * Builds the IllegalArgumentExceptions the datastore throws, including fixed messages for a parent
 * key that is present or absent where it should not be.
 */
package com.dyuproject.protostuffdb;

/**
 * The unchecked exceptions that the datastore throws on invalid arguments.
 */
public final class DSRuntimeExceptions
{
    private DSRuntimeExceptions()
    {
    }

    public static RuntimeException invalidArg(String msg)
    {
        return new IllegalArgumentException(msg);
    }

    /**
     * The key argument does not appear in the message.
     */
    public static RuntimeException parentNotNull(byte[] key)
    {
        return invalidArg("parentKey not null");
    }

    public static RuntimeException parentNull(byte[] key)
    {
        return invalidArg("parentKey null");
    }
}
