// Stand-in for the RPC library's RpcWorker (the library is not served): the worker that runs a
// call; the host stand-in has one.
package com.dyuproject.protostuff;

public final class RpcWorker
{
}
