// Stand-in for the serialization library's ByteString (the library is not served).
package com.dyuproject.protostuff;

public final class ByteString
{
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private ByteString()
    {
    }
}
