// Stand-in for the serialization library's UninitializedMessageException (the library is not served).
package com.dyuproject.protostuff;

/**
 * Thrown when a required field is missing on write.
 */
public final class UninitializedMessageException extends RuntimeException
{
    public UninitializedMessageException(String fieldName, Object message)
    {
        super("Required field missing: " + fieldName);
    }
}
