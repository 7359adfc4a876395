// Stand-in for the RPC library's RpcHeader (the library is not served).
package com.dyuproject.protostuff;

public final class RpcHeader
{
    public final int method;

    public RpcHeader(int method)
    {
        this.method = method;
    }
}
