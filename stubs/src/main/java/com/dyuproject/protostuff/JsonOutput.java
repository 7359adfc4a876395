// Part of the stand-in for the serialization library (not served): the JSON writer.
package com.dyuproject.protostuff;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a JSON object whose keys are field numbers. Occurrences of a repeated field written one
 * after another go into one array.
 */
public final class JsonOutput implements Output
{
    private final JsonGenerator gen;
    // per nesting level, the repeated field whose array is open (0 when none)
    private int[] open = new int[8];
    private int depth;

    /**
     * Starts the top-level object.
     */
    public JsonOutput(OutputStream out) throws IOException
    {
        gen = JsonInput.FACTORY.createGenerator(out);
        gen.writeStartObject();
    }

    public static <T> byte[] toByteArray(T message, Schema<T> schema) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final JsonOutput output = new JsonOutput(out);
        schema.writeTo(output, message);
        output.finish();
        return out.toByteArray();
    }

    /**
     * The JSON of the message whose binary form is data, piped through the pipe schema.
     */
    public static byte[] pipe(byte[] data, Pipe.Schema<?> schema) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final JsonOutput output = new JsonOutput(out);
        new Pipe().transfer(data, 0, data.length, schema, output);
        output.finish();
        return out.toByteArray();
    }

    /**
     * Ends the top-level object and flushes.
     */
    public void finish() throws IOException
    {
        endObject();
        gen.flush();
    }

    private void endObject() throws IOException
    {
        if (open[depth] != 0)
            gen.writeEndArray();
        gen.writeEndObject();
        open[depth] = 0;
    }

    private void field(int fieldNumber, boolean repeated) throws IOException
    {
        final int current = open[depth];
        if (current != 0)
        {
            if (repeated && current == fieldNumber)
                return;
            gen.writeEndArray();
            open[depth] = 0;
        }
        gen.writeFieldName(Integer.toString(fieldNumber));
        if (repeated)
        {
            gen.writeStartArray();
            open[depth] = fieldNumber;
        }
    }

    public void writeByteArray(int fieldNumber, byte[] value, boolean repeated)
            throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeBinary(value);
    }

    public void writeString(int fieldNumber, String value, boolean repeated) throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeString(value);
    }

    public void writeFixed32(int fieldNumber, int value, boolean repeated) throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeNumber(value);
    }

    public void writeFixed64(int fieldNumber, long value, boolean repeated) throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeNumber(value);
    }

    public void writeBool(int fieldNumber, boolean value, boolean repeated) throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeBoolean(value);
    }

    public <T> void writeObject(int fieldNumber, T value, Schema<T> schema, boolean repeated)
            throws IOException
    {
        field(fieldNumber, repeated);
        gen.writeStartObject();
        if (++depth == open.length)
            open = java.util.Arrays.copyOf(open, depth * 2);
        schema.writeTo(this, value);
        endObject();
        depth--;
    }
}
