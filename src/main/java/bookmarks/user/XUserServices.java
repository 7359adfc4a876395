/*
 * Host-loaded user service. At init it fills the bookmark tag cache from the store; its backup
 * call writes a copy of the store under a name built from the current UTC time and replies with
 * that name.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Pipe.Schema;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The bookmarks service that the host loads.
 */
public final class XUserServices extends UserServices.ForUser
{

    @Override
    protected void init(Datastore store, WriteContext context) throws IOException
    {
        // The tag ops read this cache and append to it, so it has to hold the stored tags before
        // they run.
        EntityRegistry.BOOKMARK_TAG_CACHE.load(store, context);
    }

    /**
     * A backup of the store into backup/&lt;name&gt;; replies the name.
     */
    @Override
    public boolean backup(Datastore store, RpcResponse res, Schema<ParamString> resPipeSchema, 
            RpcHeader header) throws IOException
    {
        // A new SimpleDateFormat is created on each call because instances are not thread-safe. In
        // UTC, a time of 14:03:07.250 gives a name ending in 140307-250.
        final SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String name = format.format(new Date());
        store.backup(name);
        // The reply is only the name, wrapped in a ParamString.
        ParamString.getSchema().writeTo(res.output, new ParamString(name));
        return true;
    }
}
