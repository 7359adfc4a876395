// Stand-in for the RPC library's RpcService (the library is not served): a service that the host
// (RpcServer) loads and feeds requests.
package com.dyuproject.protostuff;

import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.io.InputStream;

public abstract class RpcService
{
    /**
     * A status message: the text as field 1.
     */
    public static final Schema<String> STATUS_MSG_SCHEMA = new Schema<String>()
    {
        public String newMessage()
        {
            return "";
        }

        public Class<String> typeClass()
        {
            return String.class;
        }

        public String messageName()
        {
            return "StatusMsg";
        }

        public String messageFullName()
        {
            return "StatusMsg";
        }

        public boolean isInitialized(String message)
        {
            return true;
        }

        public void mergeFrom(Input input, String message)
        {
            throw new UnsupportedOperationException();
        }

        public void writeTo(Output output, String message) throws IOException
        {
            output.writeString(1, message, false);
        }

        public String getFieldName(int number)
        {
            return number == 1 ? "msg" : null;
        }

        public int getFieldNumber(String name)
        {
            return "msg".equals(name) ? 1 : 0;
        }
    };

    public final int id;

    public RpcService(int id)
    {
        this.id = id;
    }

    /**
     * Called by the host once the datastore is open, before any request.
     */
    protected void init(Datastore store, WriteContext context) throws IOException
    {
    }

    protected abstract RpcError handle(RpcHeader header, InputStream in, byte[] inBuffer,
            int inOffset, int inLimit, RpcCodec inCodec, RpcProtocol protocol, RpcCodec outCodec,
            RpcWorker worker, WriteSession session, Datastore store, WriteContext context)
            throws IOException;

    /**
     * Ends the reply: the message written on NONE, else the error with the failure message.
     */
    public static RpcError end(RpcResponse res, RpcError err) throws IOException
    {
        if (err == RpcError.NONE)
            ((JsonOutput)res.output).finish();
        else
            res.session.error(res.errMsg, STATUS_MSG_SCHEMA);
        return err;
    }
}
