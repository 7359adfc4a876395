// Stand-in for the serialization library's Message type (the library is not served).
package com.dyuproject.protostuff;

/**
 * A message that knows its schema.
 */
public interface Message<T>
{
    Schema<T> cachedSchema();
}
