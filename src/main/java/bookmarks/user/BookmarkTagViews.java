/*
 * Ranks the cached tags by their number of TagIndex1 rows, which is the number of entries carrying
 * each tag. The top req.p tags are then piped into the response straight from the cache.
 */
package bookmarks.user;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.ProtostuffPipe;
import com.dyuproject.protostuffdb.VisitorSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Views of BookmarkTag.
 */
public final class BookmarkTagViews
{

    private BookmarkTagViews()
    {
    }

    /**
     * The req.p tags on the most entries (the count of their TagIndex1 rows), most first.
     */
    public static boolean listMostBookmarkTag(ParamInt req, Datastore store, RpcResponse res, 
            Pipe.Schema<BookmarkTag.PList> resPipeSchema, RpcHeader header) throws IOException
    {
        final EntityRegistry.TagCache cache = EntityRegistry.BOOKMARK_TAG_CACHE;
        final VisitorSession session = store.session(res.context);
        final int size = cache.size();
        // Indexed by tag id, so slot 0 stays unused; size is read once, so tags added after that
        // point are not ranked.
        final int[] counts = new int[size + 1];
        final ArrayList<BookmarkTag> tags = new ArrayList<BookmarkTag>();
        for (int id = 1; id <= size; id++)
        {
            // Keys built with id and with id + 1 bound the TagIndex1 rows of exactly this id. The
            // visitor returns false to keep going, and the value returned by visitRange is stored
            // as the count.
            final byte[] start = TagIndex1.$$TAG1_ID__ENTRY_KEY(new KeyBuilder(), id, null, 0).copy(),
                    end = TagIndex1.$$TAG1_ID__ENTRY_KEY(new KeyBuilder(), id + 1, null, 0).copy();
            counts[id] = session.visitRange(true, 0, false, null, 
                    (key, v, voffset, vlen, param, index) -> false, null, 
                    start, 0, start.length, end, 0, end.length);
            tags.add(cache.get(id));
        }
        // Negating the counts sorts the most-used tags first; ties keep ascending id order because
        // List.sort is stable.
        tags.sort(Comparator.comparingInt((BookmarkTag tag) -> -counts[tag.id]));

        final ProtostuffPipe pipe = res.context.pipe.init(BookmarkTag.EM, 
                BookmarkTag.getPipeSchema(), 1, true);
        try
        {
            // req.p caps the output; zero or a negative value writes no tags.
            for (int i = 0, len = Math.min(req.p, tags.size()); i < len; i++)
                cache.visit(tags.get(i), RpcResponse.PIPED_VISITOR, res);
        }
        finally
        {
            pipe.clear();
        }
        return true;
    }
}
