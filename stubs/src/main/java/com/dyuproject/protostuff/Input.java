// Stand-in for the serialization library's Input type (the library is not served).
package com.dyuproject.protostuff;

import java.io.IOException;

/**
 * Reads the fields of a message; field number 0 ends it.
 */
public interface Input
{
    <T> int readFieldNumber(Schema<T> schema) throws IOException;

    <T> void handleUnknownField(int fieldNumber, Schema<T> schema) throws IOException;

    String readString() throws IOException;

    byte[] readByteArray() throws IOException;

    int readFixed32() throws IOException;

    long readFixed64() throws IOException;

    boolean readBool() throws IOException;

    /**
     * Reads a nested message into value (a new one when null) and runs the schema's
     * isInitialized on it.
     */
    <T> T mergeObject(T value, Schema<T> schema) throws IOException;

    void transferByteRangeTo(Output output, boolean utf8String, int fieldNumber,
            boolean repeated) throws IOException;
}
