// Stand-in for the serialization library's Output type (the library is not served).
package com.dyuproject.protostuff;

import java.io.IOException;

/**
 * Writes the fields of a message; repeated fields one occurrence at a time.
 */
public interface Output
{
    void writeByteArray(int fieldNumber, byte[] value, boolean repeated) throws IOException;

    void writeString(int fieldNumber, String value, boolean repeated) throws IOException;

    void writeFixed32(int fieldNumber, int value, boolean repeated) throws IOException;

    void writeFixed64(int fieldNumber, long value, boolean repeated) throws IOException;

    void writeBool(int fieldNumber, boolean value, boolean repeated) throws IOException;

    <T> void writeObject(int fieldNumber, T value, Schema<T> schema, boolean repeated)
            throws IOException;
}
