package todo.user;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.MultiCAS;
import com.dyuproject.protostuff.ds.ParamKey;
import com.dyuproject.protostuff.ds.ParamUpdate;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.EntityKeyLock;
import com.dyuproject.protostuffdb.KeyLockFactory;
import com.dyuproject.protostuffdb.ListV;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

/**
 * Ops for Todo.
 * 
 */
public final class XTodoOps
{

    private XTodoOps()
    {
    }

    public static boolean create(Todo req, Datastore store, RpcResponse res, Pipe.Schema<Todo.PList> resPipeSchema, RpcHeader header)
            throws IOException
    {
        // The key the request arrived with is kept as the list view's last-seen marker, because
        // req.key is overwritten with the new key below.
        final byte[] lastSeenKey = req.key;
        final byte[] key = new byte[9];

        // The same timestamp feeds validation and the generated key.
        final long now = res.context.ts(Todo.EM);

        final String errMsg = TodoOps.validateAndProvide(req, now, store, res.context, header);
        if (errMsg != null)
            return res.fail(errMsg);

        res.context.fillEntityKey(key, Todo.EM, now);

        store.insertWithKey(key, req, Todo.EM, null, res.context);

        // update the key of the newly created entity
        req.key = key;

        // make sure that the newly added entity is included in the listview.
        return ListV.writeTo(res, store, Todo.EM, 1, lastSeenKey, req, key, null);
    }

    public static final EntityKeyLock LOCK = KeyLockFactory.createE();

    public static String update(ParamUpdate req, Datastore store, WriteContext context, RpcHeader header) throws IOException
    {
        // The key lock is taken before the store update and released in finally, so it is freed
        // even if the update throws.
        final long existing = LOCK.acquire(req.key);
        try
        {
            if (store.update(req.key, Todo.EM, cas(req.mc), null, context))
            {
                return null;
            }

            return "Update failed.  Please refresh and try again.";
        }
        finally
        {
            LOCK.release(existing);
        }
    }

    public static MultiCAS cas(final MultiCAS mc)
    {
        return Todo.override(mc);
    }

    public static String delete(ParamKey req, Datastore store, WriteContext context, RpcHeader header) throws IOException
    {
        if (!store.delete(req.key, Todo.EM, null, context))
            return "Could not delete.";

        return null;
    }
}
