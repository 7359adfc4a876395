// Stand-in for the serialization library's Pipe (the library is not served).
package com.dyuproject.protostuff;

import java.io.IOException;

/**
 * Carries the binary input that a pipe schema transfers, field by field, to another output.
 */
public class Pipe
{
    protected final ProtobufInput input = new ProtobufInput();

    /**
     * Transfers the message held in data (its whole range) through the pipe schema.
     */
    public final void transfer(byte[] data, int offset, int len, Schema<?> schema, Output output)
            throws IOException
    {
        input.reset(data, offset, len, false);
        schema.transfer(this, input, output);
    }

    /**
     * The next nested message written through this pipe is the whole of data's range.
     */
    public final void reset(byte[] data, int offset, int len)
    {
        input.reset(data, offset, len, true);
    }

    /**
     * A schema of a Pipe: writing it transfers the next nested message of the pipe's input.
     */
    public static abstract class Schema<T> implements com.dyuproject.protostuff.Schema<Pipe>
    {
        public final com.dyuproject.protostuff.Schema<T> wrappedSchema;

        public Schema(com.dyuproject.protostuff.Schema<T> wrappedSchema)
        {
            this.wrappedSchema = wrappedSchema;
        }

        protected abstract void transfer(Pipe pipe, Input input, Output output) throws IOException;

        public void writeTo(Output output, Pipe pipe) throws IOException
        {
            final int limit = pipe.input.pushLimit();
            transfer(pipe, pipe.input, output);
            pipe.input.popLimit(limit);
        }

        public void mergeFrom(Input input, Pipe pipe)
        {
            throw new UnsupportedOperationException();
        }

        public Pipe newMessage()
        {
            throw new UnsupportedOperationException();
        }

        public Class<? super Pipe> typeClass()
        {
            return Pipe.class;
        }

        public String messageName()
        {
            return wrappedSchema.messageName();
        }

        public String messageFullName()
        {
            return wrappedSchema.messageFullName();
        }

        public boolean isInitialized(Pipe pipe)
        {
            return true;
        }

        public String getFieldName(int number)
        {
            return wrappedSchema.getFieldName(number);
        }

        public int getFieldNumber(String name)
        {
            return wrappedSchema.getFieldNumber(name);
        }
    }
}
