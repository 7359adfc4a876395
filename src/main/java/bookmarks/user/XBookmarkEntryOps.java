/*
 * Applies a client's field changes to one BookmarkEntry: the entry's key is locked through the
 * shared LOCK, the request's MultiCAS goes through BookmarkEntry.override and then to
 * Datastore.update with no parent key, and the lock is released whatever happens.
 */
package bookmarks.user;

import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.ds.ParamUpdate;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.EntityKeyLock;
import com.dyuproject.protostuffdb.KeyLockFactory;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

/**
 * Ops for BookmarkEntry.
 */
public final class XBookmarkEntryOps
{

    private XBookmarkEntryOps()
    {
    }

    /**
     * A single lock table serves all entries, so updates to keys that hash to the same one of its
     * 64 slots wait on each other even when the keys differ.
     */
    public static final EntityKeyLock LOCK = KeyLockFactory.createE();

    /**
     * A null return means success; otherwise it is the error message.
     */
    public static String update(ParamUpdate req, Datastore store, WriteContext context, 
            RpcHeader header) throws IOException
    {
        final long existing = LOCK.acquire(req.key);
        try
        {
            // False when the entry is missing or an expected value no longer matches, which is why
            // the client is told to refresh.
            if (store.update(req.key, BookmarkEntry.EM, BookmarkEntry.override(req.mc), null, context))
                return null;

            return "Update failed.  Please refresh and try again.";
        }
        finally
        {
            // Released in finally so that an exception thrown by the update never leaves the slot
            // locked.
            LOCK.release(existing);
        }
    }
}
