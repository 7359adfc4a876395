// Stand-in for the RPC library's RpcResponse (the library is not served).
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.Visitor;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The reply being written: its output is inside the reply message.
 */
public final class RpcResponse
{
    /**
     * Writes each visited entity through the context's pipe.
     */
    public static final Visitor<RpcResponse> PIPED_VISITOR = (key, v, voffset, vlen, res, index) ->
    {
        try
        {
            res.context.pipe.write(key, v, voffset, vlen, res.output);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return false;
    };

    public final WriteContext context;
    public final Output output;
    final WriteSession session;
    String errMsg;

    RpcResponse(WriteContext context, Output output, WriteSession session)
    {
        this.context = context;
        this.output = output;
        this.session = session;
    }

    /**
     * Keeps the message that the FAILED reply carries; returns false.
     */
    public boolean fail(String errMsg)
    {
        this.errMsg = errMsg;
        return false;
    }
}
