/*
 * Keeps every bookmark tag in memory in an append-only list, where a tag's position defines its
 * id. load refills the list from the store, add appends, get looks up by id, and visit serializes
 * tags to a Visitor in the key-and-value shape the store yields, which lets tag views reply from
 * the cache.
 */
package bookmarks.user;

import com.dyuproject.protostuff.ProtobufInput;
import com.dyuproject.protostuff.ProtobufOutput;
import com.dyuproject.protostuffdb.AbstractAppendOnlyList;
import com.dyuproject.protostuffdb.Datastore;
import com.dyuproject.protostuffdb.SerialAppendOnlyList;
import com.dyuproject.protostuffdb.Visitor;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Entities kept in memory.
 */
public final class EntityRegistry
{

    private EntityRegistry()
    {
    }

    /**
     * The bookmark tags in id order: a tag's id is its index plus one.
     */
    public static final TagCache BOOKMARK_TAG_CACHE = new TagCache();

    public static final class TagCache
    {
        /**
         * The listener creates typed arrays and sets each added tag's id to its index + 1, so ids
         * start at 1 and follow insertion order.
         */
        final SerialAppendOnlyList<BookmarkTag> list = new SerialAppendOnlyList<BookmarkTag>(64,
                new AbstractAppendOnlyList.Listener<BookmarkTag>()
                {
                    public BookmarkTag[] newArray(int size)
                    {
                        return new BookmarkTag[size];
                    }

                    public void assignIndexTo(BookmarkTag item, int index)
                    {
                        item.id = index + 1;
                    }
                });

        public int size()
        {
            return list.size();
        }

        /**
         * The tag with the id, or null.
         */
        public BookmarkTag get(int id)
        {
            // Ids of 0 or below, or past the current size, give null rather than throwing.
            return id > 0 && id <= list.size() ? list.get(id - 1) : null;
        }

        /**
         * Synchronized with load, so an add cannot interleave with a refill.
         */
        public synchronized int add(BookmarkTag tag)
        {
            return list.add(tag);
        }

        /**
         * Visits the tag with its stored value (it is written without its key).
         */
        public <V> boolean visit(BookmarkTag tag, Visitor<V> visitor, V param) throws IOException
        {
            // Serializing puts the key first, as field 1. When a key is present, the offset skips
            // its one-byte tag, one-byte length and the key bytes, e.g. 11 bytes for a 9-byte key;
            // this holds while keys stay under 128 bytes.
            final byte[] v = ProtobufOutput.toByteArray(tag, BookmarkTag.getSchema());
            final int offset = tag.key == null ? 0 : 2 + tag.key.length;
            // The visitor's index is the list position, id - 1.
            return visitor.visit(tag.key, v, offset, v.length - offset, param, tag.id - 1);
        }

        public <V> void visit(Visitor<V> visitor, V param) throws IOException
        {
            // Stops early when the visitor returns true; the size is read once before the loop.
            for (int i = 0, size = list.size(); i < size; i++)
            {
                if (visit(list.get(i), visitor, param))
                    break;
            }
        }

        /**
         * Fills the cache from the store.
         */
        public synchronized void load(Datastore store, WriteContext context)
        {
            // Clearing first means the tags are added again from position 0, in the order
            // visitKind yields them, so each tag's id comes from its new position.
            list.clear();
            store.session(context).visitKind(BookmarkTag.EM, 0, false, null, null,
                    (key, v, voffset, vlen, param, index) ->
                    {
                        try
                        {
                            final BookmarkTag tag = ProtobufInput.mergeFrom(v, voffset, vlen,
                                    new BookmarkTag(), BookmarkTag.getSchema());
                            // The store key is attached so visit can pass it back and skip it in
                            // the serialized value.
                            tag.key = key;
                            list.add(tag);
                        }
                        catch (IOException e)
                        {
                            // A parse failure is rethrown unchecked, ending the load with only the
                            // tags read so far in the list.
                            throw new UncheckedIOException(e);
                        }
                        // Returning false keeps the scan going over every stored tag.
                        return false;
                    }, null);
        }
    }
}
