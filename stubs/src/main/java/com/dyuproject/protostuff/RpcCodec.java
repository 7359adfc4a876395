// Stand-in for the RPC library's RpcCodec (the library is not served): the JSON codec.
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

public final class RpcCodec
{
    public static final RpcCodec JSON = new RpcCodec();

    private RpcCodec()
    {
    }

    <T> T mergeFrom(byte[] data, int offset, int len, T message, com.dyuproject.protostuff.Schema<T> schema)
            throws IOException
    {
        return JsonInput.mergeFrom(data, offset, len, message, schema);
    }

    /**
     * A response whose output writes the reply message into the session.
     */
    public <T> RpcResponse getRpcResponse(Pipe.Schema<T> resPipeSchema, WriteContext context,
            RpcHeader header, RpcProtocol protocol, RpcWorker worker, WriteSession session)
            throws IOException
    {
        session.body.reset();
        return new RpcResponse(context, new JsonOutput(session.body), session);
    }

    public RpcError writeError(RpcError err, String msg, Schema<String> schema, RpcHeader header,
            RpcProtocol protocol, RpcWorker worker, WriteSession session) throws IOException
    {
        session.error(msg, schema);
        return err;
    }
}
