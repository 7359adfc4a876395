/*
 * Exercises LsmdbDatastore directly with the BookmarkEntry and TagIndex1 entities. Secondary index
 * keys by url and by tag must follow inserts, compare-and-set updates and deletes. Kind, range and
 * key visits page and order keys, a backup folder reopens with the same data, and the append-only
 * list grows and reuses its segments. Each test opens a store on a fresh temporary folder with one
 * WriteContext, which hands out timestamps and fills 9-byte entity keys, and every helper goes
 * through that pair.
 */
package com.dyuproject.protostuffdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bookmarks.user.BookmarkEntry;
import bookmarks.user.TagIndex1;

import com.dyuproject.protostuff.ByteString;
import com.dyuproject.protostuff.KeyBuilder;
import com.dyuproject.protostuff.ProtobufInput;
import com.dyuproject.protostuff.ds.CAS;
import com.dyuproject.protostuff.ds.MultiCAS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatastoreTest
{
    @TempDir
    File dir;
    LsmdbDatastore store;
    WriteContext ctx;

    @BeforeEach
    void open() throws Exception
    {
        store = new LsmdbDatastore(dir);
        ctx = store.newWriteContext();
    }

    @AfterEach
    void close() throws Exception
    {
        store.close();
    }

    byte[] insert(String url)
    {
        // Each call takes a new timestamp from the context, used both for the key and twice in
        // provide. Keys made this way sort in insertion order, which the visit test relies on.
        final long ts = ctx.ts(BookmarkEntry.EM);
        final BookmarkEntry e = new BookmarkEntry(url).provide(ts, url, "a.com",
                ByteString.EMPTY_BYTE_ARRAY, 0, false, 0, ts);
        final byte[] key = new byte[9];
        ctx.fillEntityKey(key, BookmarkEntry.EM, ts);
        assertTrue(store.insertWithKey(key, e, BookmarkEntry.EM, null, ctx));
        return key;
    }

    BookmarkEntry get(byte[] key) throws Exception
    {
        // The session returns null for a missing key, and that null is passed on instead of being
        // parsed.
        final byte[] v = store.session(ctx).get(key, BookmarkEntry.EM, null);
        return v == null ? null : ProtobufInput.mergeFrom(v, 0, v.length, new BookmarkEntry(),
                BookmarkEntry.getSchema());
    }

    boolean urlIndexed(String url)
    {
        return store.session(ctx).exists(true, BookmarkEntry.$$URL(new KeyBuilder(), url), true);
    }

    boolean tagIndexed(int tagId, byte[] entryKey, List<byte[]> found)
    {
        // Returns whether a tag index key for this tag and entry exists, adding each matched key
        // to found. The list is never cleared between calls, so found.get(0) stays the first
        // match.
        return store.session(ctx).pget(new HasKV()
        {
            public void setKey(byte[] key)
            {
                found.add(key);
            }

            public void setValue(byte[] value)
            {
            }
        }, false, true, TagIndex1.$$TAG1_ID__ENTRY_KEY(new KeyBuilder(), tagId, entryKey, 0), true);
    }

    @Test
    void insertUpdateDeleteKeepIndexes() throws Exception
    {
        final byte[] key = insert("https://a.com");
        assertTrue(urlIndexed("https://a.com"));
        assertFalse(urlIndexed("https://b.com"));
        assertEquals("https://a.com", get(key).url);

        // The rev op asks for 9, yet the stored rev reads 1 afterwards, and updateTs is set at
        // write time.
        final MultiCAS title = BookmarkEntry.override(new MultiCAS()
                .addOp(new CAS.StringOp(BookmarkEntry.FN_TITLE, "", "New"))
                .addOp(new CAS.Fixed32Op(BookmarkEntry.FN_REV, 0, 9)));
        final long before = System.currentTimeMillis();
        assertTrue(store.update(key, BookmarkEntry.EM, title, null, ctx));
        final BookmarkEntry updated = get(key);
        assertEquals("New", updated.title);
        assertEquals(1, updated.rev);
        assertTrue(updated.updateTs >= before);
        // the expected title no longer matches
        assertFalse(store.update(key, BookmarkEntry.EM, title, null, ctx));
        // A url op is refused with an exception rather than a false result.
        assertEquals("Field not mutable: url", assertThrows(IllegalArgumentException.class,
                () -> store.update(key, BookmarkEntry.EM, new MultiCAS().addOp(
                new CAS.StringOp(BookmarkEntry.FN_URL, "https://a.com", "https://c.com")), null, ctx))
                .getMessage());
        // 1025 characters exceed the title limit. The rev still reading 1 afterwards shows that
        // the failed updates left the record unchanged.
        final char[] tooLong = new char[1025];
        Arrays.fill(tooLong, 'x');
        assertEquals("Title: too long.", assertThrows(IllegalArgumentException.class,
                () -> store.update(key, BookmarkEntry.EM, new MultiCAS().addOp(new CAS.StringOp(
                BookmarkEntry.FN_TITLE, "New", new String(tooLong))), null, ctx)).getMessage());
        assertEquals(1, get(key).rev);

        final TagIndex1 row = new TagIndex1(key, 5).provide(ctx.ts(TagIndex1.EM));
        final byte[] rowKey = new byte[9];
        ctx.fillEntityKey(rowKey, TagIndex1.EM, row.ts);
        store.insertWithKey(rowKey, row, TagIndex1.EM, null, ctx);
        final List<byte[]> found = new ArrayList<byte[]>();
        assertTrue(tagIndexed(5, key, found));
        assertArrayEquals(rowKey, found.get(0));
        // Changing the tag id from 5 to 6 moves the row's index key: the lookup by tag 5 no longer
        // matches, while the one by tag 6 does.
        assertTrue(store.update(rowKey, TagIndex1.EM, new MultiCAS().addOp(
                new CAS.Fixed32Op(TagIndex1.FN_TAG1_ID, 5, 6)), null, ctx));
        assertFalse(tagIndexed(5, key, found));
        assertTrue(tagIndexed(6, key, found));

        // Delete also removes the url index key, and a second delete of the same key returns
        // false.
        assertTrue(store.delete(key, BookmarkEntry.EM, null, ctx));
        assertNull(get(key));
        assertFalse(urlIndexed("https://a.com"));
        assertFalse(store.delete(key, BookmarkEntry.EM, null, ctx));
    }

    /**
     * ArrayList.add returns true, so the visitor always returns false, and the visits below go on
     * to collect every key.
     */
    static final Visitor<List<byte[]>> COLLECT = (key, v, voffset, vlen, list, index) ->
            !list.add(key);

    /**
     * A limit of 0 returns all keys, and a start key is itself left out: from b ascending gives
     * only c, and from b descending gives a.
     */
    List<byte[]> kind(int limit, boolean desc, byte[] startKey)
    {
        final List<byte[]> keys = new ArrayList<byte[]>();
        store.session(ctx).visitKind(BookmarkEntry.EM, limit, desc, startKey, null, COLLECT, keys);
        return keys;
    }

    @Test
    void visitsPagesAndKeys()
    {
        final byte[] a = insert("https://a.com"), b = insert("https://b.com"),
                c = insert("https://c.com");
        assertArrayEquals(new byte[][] { a, b, c }, kind(0, false, null).toArray());
        assertArrayEquals(new byte[][] { c, b }, kind(2, true, null).toArray());
        assertArrayEquals(new byte[][] { c }, kind(0, false, b).toArray());
        assertArrayEquals(new byte[][] { a }, kind(1, true, b).toArray());
        final List<byte[]> range = new ArrayList<byte[]>();
        final byte[] start = KeyUtil.newEntityRangeKeyStart(BookmarkEntry.KIND),
                end = KeyUtil.newEntityRangeKeyEnd(BookmarkEntry.KIND);
        // Reversed from c with limit 2 between the kind's range bounds gives b and then a.
        // Starting an ascending visit at the range end throws IllegalArgumentException.
        store.session(ctx).visitRange(true, 2, true, c, COLLECT, range, start, 0, 1, end, 0, 1);
        assertArrayEquals(new byte[][] { b, a }, range.toArray());
        assertThrows(IllegalArgumentException.class, () -> store.session(ctx).visitRange(true, 0,
                false, end, COLLECT, range, start, 0, 1, end, 0, 1));
        final List<byte[]> got = new ArrayList<byte[]>();
        // Visiting the keys a and c in reverse returns the count 2 and hands them over as c, then
        // a.
        assertEquals(2, store.session(ctx).visitKeys(List.of(a, c), true, false, COLLECT, got));
        assertArrayEquals(new byte[][] { c, a }, got.toArray());
    }

    @Test
    void reopensAndBacksUp() throws Exception
    {
        final byte[] a = insert("https://a.com"), b = insert("https://b.com");
        // a is deleted before the backup, so both the live folder and the copy must show it gone,
        // while b and its url index remain.
        store.delete(a, BookmarkEntry.EM, null, ctx);
        store.backup("one");
        store.close();
        for (File folder : new File[] { dir, new File(dir, "backup/one") })
        {
            store = new LsmdbDatastore(folder);
            ctx = store.newWriteContext();
            assertNull(get(a));
            assertEquals("https://b.com", get(b).url);
            assertTrue(urlIndexed("https://b.com"));
            store.close();
        }
        // Reopened so that the close after each test has an open store.
        store = new LsmdbDatastore(dir);
    }

    @Test
    void appendOnlyListKeepsItemsAcrossSegments()
    {
        final SerialAppendOnlyList<int[]> list = new SerialAppendOnlyList<int[]>(2,
                new AbstractAppendOnlyList.Listener<int[]>()
                {
                    public int[][] newArray(int size)
                    {
                        return new int[size][];
                    }

                    public void assignIndexTo(int[] item, int index)
                    {
                        item[0] = index;
                    }
                });
        // add returns the index it assigned, which the listener also stores in item[0]; 37 items
        // span several segments.
        for (int i = 0; i < 37; i++)
            assertEquals(i, list.add(new int[1]));
        assertEquals(37, list.size());
        for (int i = 0; i < 37; i++)
            assertEquals(i, list.get(i)[0]);
        // a clear and the same adds again reuse as many segments, no more
        final int segmentsLen = list.segmentsLen;
        list.clear();
        for (int i = 0; i < 37; i++)
            assertEquals(i, list.add(new int[1]));
        assertEquals(segmentsLen, list.segmentsLen);
        assertEquals(36, list.get(36)[0]);
    }
}
