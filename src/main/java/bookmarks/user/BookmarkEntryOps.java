/*
 * Creates bookmark entries and changes their tags, keeping for each entry one TagIndex row per
 * non-empty subset of up to four of its tag ids. Tag ids live on the entry as serTags (4-byte
 * ints, ascending). tagIds and serTags convert between that form and a TreeSet, subsets expands
 * the set, and writeRows turns the difference between old and new subsets into deleteRow and
 * insertRow calls on one OpChain. create, updateTag and replaceTag are the request handlers: each
 * checks its input, then runs the entry write and the row writes in one store.chain, so a failed
 * row write fails the whole call. updateTag and replaceTag first read the stored value through get
 * and pass it on to setTags for a compare-and-set update.
 */
package bookmarks.user;

import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.ProtobufInput;
import com.dyuproject.protostuff.RpcHeader;
import com.dyuproject.protostuff.RpcResponse;
import com.dyuproject.protostuff.ds.CAS;
import com.dyuproject.protostuff.ds.MultiCAS;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.Entity;
import com.dyuproject.protostuffdb.EntityMetadata;
import com.dyuproject.protostuffdb.HasKV;
import com.dyuproject.protostuffdb.ListV;
import com.dyuproject.protostuffdb.OpChain;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Ops for BookmarkEntry: each writes the entry and its TagIndex1-4 rows in one chain, one row
 * for every non-empty subset of up to 4 of its tags (ids ascending).
 */
public final class BookmarkEntryOps
{

    private BookmarkEntryOps()
    {
    }

    /**
     * Milliseconds per day (86,400,000); create rounds its timestamp down to a multiple of it.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The tag ids, 4 bytes each.
     */
    static byte[] serTags(TreeSet<Integer> ids)
    {
        // Ids are written big-endian in the TreeSet's ascending order, so {7, 3} gives 8 bytes
        // holding 3 then 7; an empty set gives an empty array.
        final ByteBuffer bb = ByteBuffer.allocate(4 * ids.size());
        for (int id : ids)
            bb.putInt(id);
        return bb.array();
    }

    /**
     * Reverses serTags by reading one int per 4 bytes until the buffer is exhausted, so the input
     * length must be a multiple of 4 or getInt throws BufferUnderflowException.
     */
    static TreeSet<Integer> tagIds(byte[] serTags)
    {
        final TreeSet<Integer> ids = new TreeSet<Integer>();
        for (ByteBuffer bb = ByteBuffer.wrap(serTags); bb.hasRemaining();)
            ids.add(bb.getInt());
        return ids;
    }

    /**
     * The subsets of 1 to 4 ids, each ascending.
     */
    static List<List<Integer>> subsets(TreeSet<Integer> ids)
    {
        // Builds the subsets by extension: start from the empty subset and, for each id in
        // ascending order, append a copy of every existing subset under four ids with that id
        // added. For {3, 7}: [[]] -> [[], [3]] -> [[], [3], [7], [3, 7]]. n ids yield
        // C(n,1)+...+C(n,4) subsets, e.g. 30 for 5 ids, and an empty set yields an empty list.
        final List<List<Integer>> subsets = new ArrayList<List<Integer>>();
        subsets.add(new ArrayList<Integer>());
        for (int id : ids)
        {
            // len is fixed before the pass, so subsets added during this pass are not extended
            // with the same id again.
            for (int i = 0, len = subsets.size(); i < len; i++)
            {
                // Subsets that already hold four ids are kept but not grown, which caps the size
                // at four.
                if (subsets.get(i).size() == 4)
                    continue;
                final List<Integer> subset = new ArrayList<Integer>(subsets.get(i));
                subset.add(id);
                subsets.add(subset);
            }
        }
        // Drops the empty subset, which stays at index 0 because new subsets are only appended.
        subsets.remove(0);
        return subsets;
    }

    /**
     * Builds the TagIndex key for a subset, choosing the TagIndex1-4 form by its size; any size
     * other than 1 to 3 takes the TagIndex4 form from the first four ids. BookmarkEntryViews
     * passes a null entryKey to get a prefix for a range scan.
     */
    static KeyBuilder $$TAGS(List<Integer> t, byte[] entryKey)
    {
        final KeyBuilder kb = new KeyBuilder();
        switch (t.size())
        {
            case 1:
                return TagIndex1.$$TAG1_ID__ENTRY_KEY(kb, t.get(0), entryKey, 0);
            case 2:
                return TagIndex2.$$TAG1_ID__TAG2_ID__ENTRY_KEY(kb, t.get(0), t.get(1), entryKey, 0);
            case 3:
                return TagIndex3.$$TAG1_ID__TAG2_ID__TAG3_ID__ENTRY_KEY(kb, t.get(0), t.get(1), 
                        t.get(2), entryKey, 0);
            default:
                return TagIndex4.$$TAG1_ID__TAG2_ID__TAG3_ID__TAG4_ID__ENTRY_KEY(kb, t.get(0), 
                        t.get(1), t.get(2), t.get(3), entryKey, 0);
        }
    }

    /**
     * Metadata of the TagIndex kind for a subset size, chosen the same way as in $$TAGS and
     * insertRow.
     */
    static EntityMetadata<?> em(int size)
    {
        return size == 1 ? TagIndex1.EM : size == 2 ? TagIndex2.EM 
                : size == 3 ? TagIndex3.EM : TagIndex4.EM;
    }

    /**
     * Gives the row a fresh timestamp from the chain's context, then derives its 9-byte key from
     * the metadata and that timestamp; the timestamp must be set first because the key is built
     * from it.
     */
    static <T extends Entity<T>> boolean insert(OpChain chain, T row)
    {
        final byte[] key = new byte[9];
        row.setTs(chain.context.ts(row.em()));
        chain.context.fillEntityKey(key, row.em(), row.getTs());
        return chain.insertWithKey(key, row, row.em(), null, null, null);
    }

    /**
     * Inserts the TagIndex row for one subset, picking the TagIndex kind by subset size as $$TAGS
     * does.
     */
    static boolean insertRow(OpChain chain, List<Integer> t, byte[] entryKey)
    {
        switch (t.size())
        {
            case 1:
                return insert(chain, new TagIndex1(entryKey, t.get(0)));
            case 2:
                return insert(chain, new TagIndex2(entryKey, t.get(0), t.get(1)));
            case 3:
                return insert(chain, new TagIndex3(entryKey, t.get(0), t.get(1), t.get(2)));
            default:
                return insert(chain, new TagIndex4(entryKey, t.get(0), t.get(1), t.get(2), t.get(3)));
        }
    }

    @SuppressWarnings("unchecked")
    static boolean deleteRow(OpChain chain, List<Integer> t, byte[] entryKey)
    {
        // Single-slot array so the anonymous HasKV can hand back the key of the row found by the
        // subset prefix.
        final byte[][] rowKey = new byte[1][];
        chain.vs().pget(new HasKV()
        {
            public void setKey(byte[] key)
            {
                rowKey[0] = key;
            }

            public void setValue(byte[] value)
            {
            }
        }, false, true, $$TAGS(t, entryKey), true);
        // When no row matches the prefix, rowKey[0] stays null and false is returned, which fails
        // the enclosing chain; otherwise the row's value is read and deleted along with its key.
        final EntityMetadata<Object> em = (EntityMetadata<Object>)em(t.size());
        return rowKey[0] != null && chain.deleteWithValue(chain.vs().get(rowKey[0], em, null), 
                rowKey[0], em, null, null, null);
    }

    /**
     * Rows of the subsets that only the old ids have are deleted; those only the new ids have
     * are inserted.
     */
    static boolean writeRows(OpChain chain, TreeSet<Integer> oldIds, TreeSet<Integer> newIds, 
            byte[] entryKey)
    {
        // Both lists hold ascending subsets built the same way, so List.equals in contains matches
        // equal tag sets. For old {1, 2} and new {2, 3}, [1] and [1, 2] are deleted, [3] and [2,
        // 3] are inserted, and [2] is left alone. Deletes run before inserts, and the first
        // failure returns false to abort the chain.
        final List<List<Integer>> oldSubsets = subsets(oldIds), newSubsets = subsets(newIds);
        for (List<Integer> t : oldSubsets)
        {
            if (!newSubsets.contains(t) && !deleteRow(chain, t, entryKey))
                return false;
        }
        for (List<Integer> t : newSubsets)
        {
            if (!oldSubsets.contains(t) && !insertRow(chain, t, entryKey))
                return false;
        }
        return true;
    }

    /**
     * Null when every id is a tag; else the error message.
     */
    static String validateTags(Iterable<Integer> ids)
    {
        // Stops at the first null id or id without a cached tag; an empty list is valid.
        for (Integer id : ids)
        {
            if (id == null || EntityRegistry.BOOKMARK_TAG_CACHE.get(id) == null)
                return "Tag not found.";
        }
        return null;
    }

    /**
     * Handler for a new entry: rejects a url already in the url index and any unknown tag,
     * normalizes the url, fills the derived fields, inserts the entry and its rows in one chain
     * and replies with the stored entry.
     */
    public static boolean create(BookmarkEntry.PNew req, Datastore store, RpcResponse res, 
            Pipe.Schema<BookmarkEntry.M.PList> resPipeSchema, RpcHeader header) throws IOException
    {
        final BookmarkEntry entry = req.p;
        // Captured before entry.key is replaced by the new key further down, and passed to
        // ListV.writeTo as its last-seen key.
        final byte[] lastSeenKey = entry.key;
        final WriteContext context = res.context;

        if (store.session(context).exists(true, BookmarkEntry.$$URL(new KeyBuilder(), entry.url), true))
            return res.fail("Url already bookmarked.");

        // The TreeSet drops duplicate ids and orders them, which serTags and subsets rely on; with
        // no tags the entry gets no TagIndex rows.
        final TreeSet<Integer> ids = new TreeSet<Integer>();
        if (req.tags != null)
        {
            final String errMsg = validateTags(req.tags);
            if (errMsg != null)
                return res.fail(errMsg);
            ids.addAll(req.tags);
        }

        // normalized: the url without its scheme and leading www.; identifier: its host
        String normalized = entry.url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        final boolean www = normalized.startsWith("www.");
        if (www)
            normalized = normalized.substring(4);
        final String identifier = normalized.split("[/?#:]", 2)[0];

        // One timestamp serves as the entry's key timestamp and is passed to provide both as is
        // and rounded down to a whole day; for example, a now of 90,000,000 gives 86,400,000.
        final long now = context.ts(BookmarkEntry.EM);
        entry.provide(now, normalized, identifier, serTags(ids), ids.size(), www, 
                now - now % DAY, now);

        final byte[] key = new byte[9];
        context.fillEntityKey(key, BookmarkEntry.EM, now);
        // The entry insert and the row inserts share one chain; writeRows with an empty old set
        // inserts the row of every subset.
        if (!store.chain((chain, k, v, offset, len, param) -> 
                chain.insertWithKey(key, entry, BookmarkEntry.EM, null, null, null)
                && writeRows(chain, new TreeSet<Integer>(), ids, key), null, context))
            return res.fail("Could not create.");

        entry.key = key;
        return ListV.writeTo(res, store, BookmarkEntry.EM, 1, lastSeenKey, entry, key, null);
    }

    /**
     * Sets the entry's tags to newIds (its serTags, tagCount and rows) in one chain; replies the
     * new tag count.
     */
    static boolean setTags(byte[] key, TreeSet<Integer> oldIds, TreeSet<Integer> newIds, 
            byte[] value, BookmarkEntry entry, Datastore store, RpcResponse res) throws IOException
    {
        // The compare-and-set ops carry the entry's current serTags and tagCount along with the
        // new values, so the update fails when the stored entry no longer holds what was read; the
        // row diff runs in the same chain.
        final MultiCAS mc = new MultiCAS()
                .addOp(new CAS.BytesOp(BookmarkEntry.FN_SER_TAGS, entry.serTags, serTags(newIds)))
                .addOp(new CAS.Fixed32Op(BookmarkEntry.FN_TAG_COUNT, entry.tagCount, newIds.size()));
        if (!store.chain((chain, k, v, offset, len, param) -> 
                chain.updateWithValue(value, key, BookmarkEntry.EM, mc, null, null, null)
                && writeRows(chain, oldIds, newIds, key), null, res.context))
            return res.fail("Update failed.  Please refresh and try again.");

        // On success the reply is the new tag count as a ParamInt.
        ParamInt.getSchema().writeTo(res.output, new ParamInt(newIds.size()));
        return true;
    }

    /**
     * Reads the stored value into value[0], which setTags later needs for updateWithValue, and
     * returns it parsed, or null when the key has no entry.
     */
    static BookmarkEntry get(byte[] key, byte[][] value, Datastore store, RpcResponse res) 
            throws IOException
    {
        value[0] = store.session(res.context).get(key, BookmarkEntry.EM, null);
        return value[0] == null ? null : ProtobufInput.mergeFrom(value[0], 0, value[0].length, 
                new BookmarkEntry(), BookmarkEntry.getSchema());
    }

    /**
     * Adds or removes one tag depending on req.remove; the tag must be in the cache even for a
     * removal, and an add or remove that would not change the set is refused.
     */
    public static boolean updateTag(UpdateTag req, Datastore store, RpcResponse res, 
            Pipe.Schema<ParamInt> resPipeSchema, RpcHeader header) throws IOException
    {
        final byte[][] value = new byte[1][];
        final BookmarkEntry entry = get(req.key, value, store, res);
        if (entry == null)
            return res.fail("Entry not found.");
        if (EntityRegistry.BOOKMARK_TAG_CACHE.get(req.tagId) == null)
            return res.fail("Tag not found.");

        final TreeSet<Integer> oldIds = tagIds(entry.serTags), newIds = new TreeSet<Integer>(oldIds);
        // TreeSet.add and remove report whether the set changed, so false means the tag was
        // already present, or already absent.
        if (req.remove ? !newIds.remove(req.tagId) : !newIds.add(req.tagId))
            return res.fail(req.remove ? "Tag not on entry." : "Tag already on entry.");

        return setTags(req.key, oldIds, newIds, value[0], entry, store, res);
    }

    /**
     * Swaps tagId for replacementTagId. When the replacement is already on the entry, add leaves
     * the set unchanged, so replacing 2 with 5 in {2, 5} gives {5} and a tag count of 1.
     */
    public static boolean replaceTag(ReplaceTag req, Datastore store, RpcResponse res, 
            Pipe.Schema<ParamInt> resPipeSchema, RpcHeader header) throws IOException
    {
        final byte[][] value = new byte[1][];
        final BookmarkEntry entry = get(req.key, value, store, res);
        if (entry == null)
            return res.fail("Entry not found.");
        if (EntityRegistry.BOOKMARK_TAG_CACHE.get(req.replacementTagId) == null)
            return res.fail("Tag not found.");

        final TreeSet<Integer> oldIds = tagIds(entry.serTags), newIds = new TreeSet<Integer>(oldIds);
        if (!newIds.remove(req.tagId))
            return res.fail("Tag not on entry.");
        newIds.add(req.replacementTagId);

        return setTags(req.key, oldIds, newIds, value[0], entry, store, res);
    }
}
