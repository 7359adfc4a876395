package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.ParamRangeKey;

import java.io.IOException;

/**
 * List views: entities of a kind written as the elements of a field of the reply.
 */
public final class ListV
{
    private ListV()
    {
    }

    /**
     * Writes the entities after lastSeenKey (the new one among them), or, with no lastSeenKey,
     * the new entity alone.
     */
    public static <T> boolean writeTo(RpcResponse res, Datastore store, EntityMetadata<T> em,
            int fieldNumber, byte[] lastSeenKey, T entity, byte[] key, Object options)
            throws IOException
    {
        if (lastSeenKey == null)
        {
            res.output.writeObject(fieldNumber, entity, em.pipeSchema.wrappedSchema, true);
            return true;
        }
        final ProtostuffPipe pipe = res.context.pipe.init(em, em.pipeSchema, fieldNumber, true);
        try
        {
            store.session(res.context).visitKind(em, 0, false, lastSeenKey, null,
                    RpcResponse.PIPED_VISITOR, res);
        }
        finally
        {
            pipe.clear();
        }
        return true;
    }

    /**
     * A page of the kind, by key.
     */
    public static <T> boolean list(EntityMetadata<T> em, int fieldNumber, ParamRangeKey req,
            Datastore store, RpcResponse res, Pipe.Schema<?> ps) throws IOException
    {
        final ProtostuffPipe pipe = res.context.pipe.init(em, ps, fieldNumber, true);
        try
        {
            store.session(res.context).visitKind(em, req.limit, req.desc, req.startKey,
                    req.parentKey, RpcResponse.PIPED_VISITOR, res);
        }
        finally
        {
            pipe.clear();
        }
        return true;
    }
}
