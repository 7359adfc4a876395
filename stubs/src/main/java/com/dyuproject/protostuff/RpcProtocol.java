// Stand-in for the RPC library's RpcProtocol (the library is not served).
package com.dyuproject.protostuff;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;

public final class RpcProtocol
{
    public static final RpcProtocol DEFAULT = new RpcProtocol();

    private RpcProtocol()
    {
    }

    /**
     * Reads the request and runs its checks; on a failure, answers the caller with its message
     * and returns null.
     */
    public <T> T parseFrom(RpcCodec inCodec, InputStream in, byte[] inBuffer, int inOffset,
            int inLimit, Schema<T> schema, RpcHeader header, RpcCodec outCodec,
            RpcWorker worker, WriteSession session) throws IOException
    {
        try
        {
            final T message = inCodec.mergeFrom(inBuffer, inOffset, inLimit - inOffset,
                    schema.newMessage(), schema);
            schema.isInitialized(message);
            return message;
        }
        catch (IllegalArgumentException | IOException e)
        {
            outCodec.writeError(RpcError.INVALID, e instanceof JsonProcessingException
                    ? ((JsonProcessingException)e).getOriginalMessage() : e.getMessage(),
                    RpcService.STATUS_MSG_SCHEMA,
                    header, this, worker, session);
            return null;
        }
    }

    public void writeHeaderZeroContent(RpcWorker worker, WriteSession session)
    {
        session.status = 200;
        session.body.reset();
    }
}
