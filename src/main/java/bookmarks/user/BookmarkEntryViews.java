/*
 * Lists the entries filtered by tags. A range scan over the TagIndex rows of the requested tag set
 * yields entry keys, and the entries under those keys are then piped into the response.
 */
package bookmarks.user;

import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.ParamRangeKey;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.ProtostuffPipe;
import com.dyuproject.protostuffdb.VisitorSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * Views of BookmarkEntry.
 */
public final class BookmarkEntryViews
{

    private BookmarkEntryViews()
    {
    }

    /**
     * Pipe schema for entry output; the header is not used.
     */
    public static Pipe.Schema<BookmarkEntry.M> psBookmarkEntry(RpcHeader header)
    {
        return BookmarkEntry.M.getPipeSchema();
    }

    /**
     * The entries that carry all of the tags, through the TagIndex of that many ids; the page
     * continues after prk.startKey (an entry key).
     */
    public static boolean listBookmarkEntryByTag(BookmarkEntry.PTags req, Datastore store, 
            RpcResponse res, Pipe.Schema<BookmarkEntry.M.PList> resPipeSchema, RpcHeader header) 
            throws IOException
    {
        // Removes duplicate ids and sorts them, matching the ascending order the rows were written
        // with. The end key raises the last id by one, so {4, 9} scans from prefix (4, 9) up to
        // prefix (4, 10) and covers every row of exactly that set.
        final ArrayList<Integer> ids = new ArrayList<Integer>(new TreeSet<Integer>(req.tagId));
        final byte[] start = BookmarkEntryOps.$$TAGS(ids, null).copy();
        ids.set(ids.size() - 1, ids.get(ids.size() - 1) + 1);
        final byte[] end = BookmarkEntryOps.$$TAGS(ids, null).copy();
        final ParamRangeKey prk = req.prk;
        byte[] startKey = null;
        if (prk.startKey != null)
        {
            // after every row of that entry, or before all of them
            startKey = Arrays.copyOf(start, start.length + 18);
            // The resume key is the subset prefix, then the 9-byte entry key (zero-padded if
            // shorter), then 9 more bytes, which are set to 0xFF in ascending order.
            System.arraycopy(prk.startKey, 0, startKey, start.length, Math.min(9, prk.startKey.length));
            if (!prk.desc)
                Arrays.fill(startKey, start.length + 9, startKey.length, (byte)0xFF);
        }
        final VisitorSession session = store.session(res.context);
        final ArrayList<byte[]> keys = new ArrayList<byte[]>();
        // Each row key ends with the entry key followed by 9 more bytes, so the copy takes bytes
        // [length-18, length-9). list.add returns true, and its negation keeps the scan going for
        // up to prk.limit rows.
        session.visitRange(true, prk.limit, prk.desc, startKey, 
                (key, v, voffset, vlen, list, index) -> 
                !list.add(Arrays.copyOfRange(key, key.length - 18, key.length - 9)), keys, 
                start, 0, start.length, end, 0, end.length);
        // No matching rows leaves the response empty and still counts as success.
        if (keys.isEmpty())
            return true;

        final ProtostuffPipe pipe = res.context.pipe.init(BookmarkEntry.EM, 
                psBookmarkEntry(header), 1, true);
        try
        {
            // Writes each collected entry through the pipe; clear runs in finally, so the
            // context's pipe is reset even when visiting throws.
            session.visitKeys(keys, false, false, RpcResponse.PIPED_VISITOR, res);
        }
        finally
        {
            pipe.clear();
        }
        return true;
    }
}
