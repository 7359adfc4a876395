// Stand-in for the serialization library's Schema type (the library is not served).
package com.dyuproject.protostuff;

import java.io.IOException;

/**
 * Reads, writes and validates messages of one type.
 */
public interface Schema<T>
{
    T newMessage();

    Class<? super T> typeClass();

    String messageName();

    String messageFullName();

    boolean isInitialized(T message);

    void mergeFrom(Input input, T message) throws IOException;

    void writeTo(Output output, T message) throws IOException;

    String getFieldName(int number);

    int getFieldNumber(String name);
}
