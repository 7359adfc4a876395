package com.dyuproject.protostuffdb;

import com.dyuproject.protostuff.ds.CAS;

import java.io.IOException;

/**
 * The datastore: every write goes through an OpChain applied as one batch; reads go through a
 * VisitorSession.
 */
public abstract class Datastore
{
    /**
     * Runs op on a new chain; its writes are applied as one batch when it returns true.
     */
    public abstract <P> boolean chain(Op<P> op, P param, WriteContext context);

    public abstract VisitorSession session(WriteContext context);

    /**
     * Writes a copy of all the data into backup/name inside the store's folder.
     */
    public abstract void backup(String name) throws IOException;

    public <T> boolean insertWithKey(final byte[] key, final T entity,
            final EntityMetadata<T> em, final byte[] parentKey, WriteContext context)
    {
        return chain((chain, k, v, offset, len, param) ->
                chain.insertWithKey(key, entity, em, parentKey, null, null), null, context);
    }

    public <T> boolean update(byte[] key, EntityMetadata<T> em, CAS cas, byte[] parentKey,
            WriteContext context)
    {
        return update(key, em, cas, null, parentKey, context);
    }

    /**
     * False when the entity is missing or an expected value does not match.
     */
    public <T> boolean update(final byte[] key, final EntityMetadata<T> em, final CAS cas,
            final CAS.Listener listener, final byte[] parentKey, WriteContext context)
    {
        return chain((chain, k, v, offset, len, param) ->
        {
            final byte[] value = chain.vs().get(key, em, parentKey);
            return value != null
                    && chain.updateWithValue(value, key, em, cas, listener, parentKey, null, null);
        }, null, context);
    }

    /**
     * False when the entity is missing.
     */
    public <T> boolean delete(final byte[] key, final EntityMetadata<T> em,
            final byte[] parentKey, WriteContext context)
    {
        return chain((chain, k, v, offset, len, param) ->
        {
            final byte[] value = chain.vs().get(key, em, parentKey);
            return value != null
                    && chain.deleteWithValue(value, key, em, parentKey, null, null);
        }, null, context);
    }
}
