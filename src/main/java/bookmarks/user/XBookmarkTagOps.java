/*
 * Creates and updates BookmarkTag entities and keeps EntityRegistry.BOOKMARK_TAG_CACHE in step
 * with the store. create validates first, inserts under a new 9-byte key, appends the tag to the
 * cache and replies through ListV. update rejects a name that already exists, then locks the key
 * and runs a compare-and-set update. That update's CACHE_LISTENER merges the applied changes into
 * the cached tag.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.CAS;
import com.dyuproject.protostuff.ds.MultiCAS;
import com.dyuproject.protostuff.ds.ParamUpdate;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.EntityKeyLock;
import com.dyuproject.protostuffdb.KeyLockFactory;
import com.dyuproject.protostuffdb.ListV;
import com.dyuproject.protostuffdb.ValueUtil;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

/**
 * Ops for BookmarkTag.
 */
public final class XBookmarkTagOps
{

    private XBookmarkTagOps()
    {
    }

    public static boolean create(BookmarkTag req, Datastore store, RpcResponse res, 
            Pipe.Schema<BookmarkTag.PList> resPipeSchema, RpcHeader header) throws IOException
    {
        // Saved before req.key is overwritten, because ListV uses it to choose between replying
        // with the tags after it and replying with the new tag alone.
        final byte[] lastSeenKey = req.key;
        // Entity keys are 9 bytes: the kind byte, then an 8-byte timestamp.
        final byte[] key = new byte[9];

        // The same timestamp goes to validation and to the key.
        final long now = res.context.ts(BookmarkTag.EM);

        // Validation runs before the key is filled or anything is written, so a failure leaves
        // both the store and the cache untouched.
        final String errMsg = BookmarkTagOps.validateAndProvide(req, now, store, res.context, header);
        if (errMsg != null)
            return res.fail(errMsg);

        res.context.fillEntityKey(key, BookmarkTag.EM, now);

        // the id is the tag's position in the cache plus one
        req.id = EntityRegistry.BOOKMARK_TAG_CACHE.size() + 1;
        store.insertWithKey(key, req, BookmarkTag.EM, null, res.context);

        // The key is set on req after the insert and before the cache add, so the cached tag
        // carries its key.
        req.key = key;
        EntityRegistry.BOOKMARK_TAG_CACHE.add(req);

        return ListV.writeTo(res, store, BookmarkTag.EM, 1, lastSeenKey, req, key, null);
    }

    public static final EntityKeyLock LOCK = KeyLockFactory.createE();

    /**
     * The cached tag follows every applied update.
     */
    static final CAS.Listener CACHE_LISTENER = (key, value, cas, query) ->
            EntityRegistry.BOOKMARK_TAG_CACHE.get(ValueUtil.readFixed32(value, 
                    value.length - BookmarkTag.VO_ID)).mergeFrom(cas, query);

    /**
     * A null return means success; otherwise it is the error message.
     */
    public static String update(ParamUpdate req, Datastore store, WriteContext context, 
            RpcHeader header) throws IOException
    {
        final MultiCAS mc = BookmarkTag.override(req.mc);
        final CAS.Op name = mc.findOp(BookmarkTag.FN_NAME);
        // The duplicate-name check runs outside the lock and only when a string name op actually
        // changes the name; a noop name op, or no name op at all, skips it.
        if (name instanceof CAS.StringOp && !name.noop 
                && BookmarkTagOps.exists(((CAS.StringOp)name).getS(), store, context))
            return BookmarkTagOps.NAME_EXISTS_ERR_MESSAGE;

        // The lock covers only the store update and its listener, not the name check above.
        final long existing = LOCK.acquire(req.key);
        try
        {
            if (store.update(req.key, BookmarkTag.EM, mc, CACHE_LISTENER, null, context))
                return null;

            return "Update failed.  Please refresh and try again.";
        }
        finally
        {
            LOCK.release(existing);
        }
    }
}
