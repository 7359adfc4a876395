/*
 * Builds the start and last index keys of one index from a typed request value and hands them to
 * RangeV.visit, which pages through the entries between them. Each by* method puts the one request
 * value in both places, so the page holds the entries for exactly that value. Each by*r method
 * puts start and end, which gives an inclusive range. bySp adds raw string bytes, so any indexed
 * value beginning with them matches. range turns the inclusive last key into the exclusive end
 * that RangeV expects, and desc, limit and startKey pass through unchanged for paging.
 */
package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.P1;
import com.dyuproject.protostuff.ds.P4;
import com.dyuproject.protostuff.ds.PD;
import com.dyuproject.protostuff.ds.PS;

import java.io.IOException;

/**
 * Visits of one index by the value of its field: equal to start (by*), from start to end
 * inclusive (by*r), or starting with start (bySp).
 */
public final class Visit
{
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private Visit()
    {
    }

    /**
     * Makes last inclusive: RangeV.prefixEnd gives the first key after every key starting with
     * last. For example, last ending in 0x05 gives an end ending in 0x06, and [0x01, 0xFF] gives
     * [0x02], so index entries whose keys extend last are still visited. Returns what RangeV.visit
     * returns.
     */
    static <T> boolean range(int indexId, byte[] start, byte[] last, boolean desc, int limit,
            byte[] startKey, EntityMetadata<T> em, int fieldNumber, RangeV.Store vs,
            Datastore store, WriteContext context, Visitor<RpcResponse> pv, RpcResponse res)
    {
        return RangeV.visit(indexId, start, RangeV.prefixEnd(last), desc, limit, startKey, em,
                fieldNumber, vs, store, context, pv, res);
    }

    /**
     * Returns a fresh builder on each call, begun for this index and entity; the *r methods call
     * it twice, one builder per key.
     */
    static KeyBuilder kb(int indexId, EntityMetadata<?> em)
    {
        return new KeyBuilder().begin(indexId, em);
    }

    public static <T> boolean byS(int indexId, PS req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        final byte[] start = kb(indexId, em).addString(req.start).copy();
        return range(indexId, start, start, req.desc, req.limit, req.startKey, em, fieldNumber,
                vs, store, context, pv, res);
    }

    public static <T> boolean bySr(int indexId, PS req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        // Two builders are used, one for req.start and one for req.end; the end key goes through
        // range, so entries with exactly req.end are included.
        return range(indexId, kb(indexId, em).addString(req.start).copy(),
                kb(indexId, em).addString(req.end).copy(), req.desc, req.limit, req.startKey, em,
                fieldNumber, vs, store, context, pv, res);
    }

    public static <T> boolean bySp(int indexId, PS req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        // req.start must not be null here, since getBytes is called on it. Its UTF-8 bytes are
        // added with add rather than addString, as a plain byte prefix, and prefixEnd then covers
        // every indexed value that begins with them.
        final byte[] b = req.start.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final byte[] start = kb(indexId, em).add(b, 0, b.length).copy();
        return range(indexId, start, start, req.desc, req.limit, req.startKey, em, fieldNumber,
                vs, store, context, pv, res);
    }

    public static <T> boolean by1(int indexId, P1 req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        final byte[] start = kb(indexId, em).addByte(req.start).copy();
        return range(indexId, start, start, req.desc, req.limit, req.startKey, em, fieldNumber,
                vs, store, context, pv, res);
    }

    public static <T> boolean by1r(int indexId, P1 req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        return range(indexId, kb(indexId, em).addByte(req.start).copy(),
                kb(indexId, em).addByte(req.end).copy(), req.desc, req.limit, req.startKey, em,
                fieldNumber, vs, store, context, pv, res);
    }

    public static <T> boolean by4(int indexId, P4 req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        final byte[] start = kb(indexId, em).addInt(req.start).copy();
        return range(indexId, start, start, req.desc, req.limit, req.startKey, em, fieldNumber,
                vs, store, context, pv, res);
    }

    public static <T> boolean by4r(int indexId, P4 req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        return range(indexId, kb(indexId, em).addInt(req.start).copy(),
                kb(indexId, em).addInt(req.end).copy(), req.desc, req.limit, req.startKey, em,
                fieldNumber, vs, store, context, pv, res);
    }

    public static <T> boolean byD(int indexId, PD req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        final byte[] start = kb(indexId, em).addLong(req.start).copy();
        return range(indexId, start, start, req.desc, req.limit, req.startKey, em, fieldNumber,
                vs, store, context, pv, res);
    }

    public static <T> boolean byDr(int indexId, PD req, EntityMetadata<T> em, int fieldNumber,
            RangeV.Store vs, Datastore store, WriteContext context, Visitor<RpcResponse> pv,
            RpcResponse res) throws IOException
    {
        return range(indexId, kb(indexId, em).addLong(req.start).copy(),
                kb(indexId, em).addLong(req.end).copy(), req.desc, req.limit, req.startKey, em,
                fieldNumber, vs, store, context, pv, res);
    }
}
