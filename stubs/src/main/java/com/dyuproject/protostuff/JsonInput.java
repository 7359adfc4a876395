// Part of the stand-in for the serialization library (not served): the JSON reader.
package com.dyuproject.protostuff;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads a JSON object whose keys are field numbers; arrays are repeated fields, objects nested
 * messages and bytes base64.
 */
public final class JsonInput implements Input
{
    static final JsonFactory FACTORY = new JsonFactory();

    private final JsonParser parser;
    // the repeated field whose array is being read (0 when none)
    private int arrayField;

    private JsonInput(JsonParser parser)
    {
        this.parser = parser;
    }

    /**
     * Reads the object in data into message; an empty body is an empty object.
     */
    public static <T> T mergeFrom(byte[] data, int offset, int len, T message, Schema<T> schema)
            throws IOException
    {
        try (JsonParser parser = FACTORY.createParser(data, offset, len))
        {
            final JsonToken token = parser.nextToken();
            if (token == null)
                return message;
            if (token != JsonToken.START_OBJECT)
                throw new IOException("A JSON object is expected.");
            schema.mergeFrom(new JsonInput(parser), message);
        }
        return message;
    }

    public <T> int readFieldNumber(Schema<T> schema) throws IOException
    {
        if (arrayField != 0)
        {
            if (parser.nextToken() != JsonToken.END_ARRAY)
                return arrayField;
            arrayField = 0;
        }
        for (JsonToken token = parser.nextToken(); token != JsonToken.END_OBJECT;
                token = parser.nextToken())
        {
            final String name = parser.currentName();
            final int number;
            try
            {
                // Keys are always read as field numbers in this stub; the library's JsonInput also
                // has a mode that reads field names and looks them up through the schema.
                number = Integer.parseInt(name);
            }
            catch (NumberFormatException e)
            {
                throw new IOException("Unknown field: " + name);
            }
            token = parser.nextToken();
            if (token == JsonToken.START_ARRAY)
            {
                if (parser.nextToken() == JsonToken.END_ARRAY)
                    continue;
                arrayField = number;
            }
            else if (token == JsonToken.VALUE_NULL)
            {
                continue;
            }
            return number;
        }
        return 0;
    }

    public <T> void handleUnknownField(int fieldNumber, Schema<T> schema) throws IOException
    {
        parser.skipChildren();
    }

    public String readString() throws IOException
    {
        if (parser.currentToken() != JsonToken.VALUE_STRING)
            throw new IOException("A string is expected.");
        return parser.getText();
    }

    public byte[] readByteArray() throws IOException
    {
        return parser.getBinaryValue();
    }

    public int readFixed32() throws IOException
    {
        return parser.getIntValue();
    }

    public long readFixed64() throws IOException
    {
        return parser.getLongValue();
    }

    public boolean readBool() throws IOException
    {
        return parser.getBooleanValue();
    }

    public <T> T mergeObject(T value, Schema<T> schema) throws IOException
    {
        if (parser.currentToken() != JsonToken.START_OBJECT)
            throw new IOException("A JSON object is expected.");
        final T message = value == null ? schema.newMessage() : value;
        final int outer = arrayField;
        arrayField = 0;
        schema.mergeFrom(this, message);
        arrayField = outer;
        schema.isInitialized(message);
        return message;
    }

    public void transferByteRangeTo(Output output, boolean utf8String, int fieldNumber,
            boolean repeated) throws IOException
    {
        if (utf8String)
            output.writeString(fieldNumber, readString(), repeated);
        else
            output.writeByteArray(fieldNumber, readByteArray(), repeated);
    }
}
