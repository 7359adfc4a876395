// Stand-in for the RPC library's WriteSession (the library is not served): the reply of one
// call, its HTTP status and body.
package com.dyuproject.protostuff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class WriteSession
{
    public int status = 200;
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();

    /**
     * Replaces the reply with an error: status 400 and the message.
     */
    void error(String msg, Schema<String> schema) throws IOException
    {
        status = 400;
        body.reset();
        body.write(JsonOutput.toByteArray(msg == null ? "Failed." : msg, schema));
    }
}
