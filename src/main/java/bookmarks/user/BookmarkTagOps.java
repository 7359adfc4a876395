package bookmarks.user;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;

/**
 * Validation for BookmarkTag ops.
 */
public final class BookmarkTagOps
{

    private BookmarkTagOps()
    {
    }

    static final String NAME_EXISTS_ERR_MESSAGE = "Tag already exists.";

    static boolean exists(String name, Datastore store, WriteContext context)
    {
        return store.session(context).exists(true, 
                BookmarkTag.$$NAME(new KeyBuilder(), name), true);
    }

    /**
     * A null return means the request is valid; it is then provided with the timestamp.
     */
    public static String validateAndProvide(BookmarkTag req, long now, Datastore store, 
            WriteContext context, RpcHeader header) throws IOException
    {
        // the name index keeps names unique
        if (exists(req.name, store, context))
            return NAME_EXISTS_ERR_MESSAGE;

        req.provide(now);
        return null;
    }
}
