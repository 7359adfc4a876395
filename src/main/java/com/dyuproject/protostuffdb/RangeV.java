package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcResponse;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Range views over an index: the entities whose index keys lie in a range.
 */
public final class RangeV
{
    private RangeV()
    {
    }

    /**
     * How the visited entities reach the visitor: piped through the entity's pipe schema, piped
     * through the context's schema (ps), or as raw values with their index keys.
     */
    public enum Store
    {
        ENTITY_PV, PV, CONTEXT_MGET_PV
    }

    public static final Visitor<RpcResponse> RES_PV = RpcResponse.PIPED_VISITOR;

    static final Visitor<ArrayList<byte[]>> COLLECT = (key, v, voffset, vlen, keys, index) ->
            !keys.add(key);

    /**
     * The first key after every key that starts with prefix.
     */
    static byte[] prefixEnd(byte[] prefix)
    {
        int i = prefix.length;
        while (i > 0 && prefix[i - 1] == (byte)0xFF)
            i--;
        final byte[] end = Arrays.copyOf(prefix, i);
        end[i - 1]++;
        return end;
    }

    /**
     * Visits the index entries from start (inclusive) to end (exclusive), a page as desc, limit
     * and startKey (the entity after which to continue) say.
     */
    static <T> boolean visit(int indexId, byte[] start, byte[] end, boolean desc, int limit,
            byte[] startKey, EntityMetadata<T> em, int fieldNumber, Store vs, Datastore store,
            WriteContext context, Visitor<RpcResponse> pv, RpcResponse res)
    {
        final VisitorSession session = store.session(context);
        byte[] rawStartKey = null;
        if (startKey != null)
        {
            final byte[] value = session.get(startKey, em, null);
            int i = 0;
            while (i < em.index.ids.length && em.index.ids[i] != indexId)
                i++;
            if (value == null || i == em.index.ids.length)
                throw DSRuntimeExceptions.invalidArg("Invalid startKey.");
            rawStartKey = LsmdbDatastore.indexKey(em, i, ValueUtil.fields(value, 0, value.length),
                    value, startKey);
        }
        final ArrayList<byte[]> keys = new ArrayList<byte[]>();
        session.visitRange(true, limit, desc, rawStartKey, COLLECT, keys, start, 0, start.length,
                end, 0, end.length);
        if (keys.isEmpty())
            return true;
        if (vs == Store.PV)
        {
            int count = 0;
            for (byte[] key : keys)
            {
                final byte[] value = session.rawGet(key, key.length - 9, 9);
                if (value != null)
                    pv.visit(key, value, 0, value.length, res, count++);
            }
            return true;
        }
        final Pipe.Schema<?> ps = vs == Store.ENTITY_PV ? em.pipeSchema : context.ps;
        final ProtostuffPipe pipe = context.pipe.init(em, ps, fieldNumber, true);
        try
        {
            session.visitKeys(keys, false, true, pv, res);
        }
        finally
        {
            pipe.clear();
        }
        return true;
    }
}
