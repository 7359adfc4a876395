// Stand-in for the RPC library's RpcError (the library is not served).
package com.dyuproject.protostuff;

public enum RpcError
{
    NONE, FAILED, INVALID
}
