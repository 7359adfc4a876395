// Stand-in for the serialization library's WireFormat (the library is not served).
package com.dyuproject.protostuff;

public final class WireFormat
{
    private WireFormat()
    {
    }

    public enum FieldType
    {
        BOOL, BYTES, FIXED32, FIXED64, STRING
    }
}
