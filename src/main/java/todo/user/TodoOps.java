package todo.user;

import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

/**
 * Validation for Todo ops.
 */
public final class TodoOps
{

    private TodoOps()
    {
    }

    /**
     * A null return means the request is valid; it is then provided with the timestamp.
     */
    public static String validateAndProvide(Todo req, long now, Datastore store, 
            WriteContext context, RpcHeader header) throws IOException
    {
        req.provide(now);
        return null;
    }
}
