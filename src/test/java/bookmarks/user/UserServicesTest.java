/*
 * Drives the bookmarks service end to end, with a fresh server for each test. Each test opens an
 * RpcServer on a new temporary folder, seeds it in start, sends JSON bodies keyed by field number
 * to service 2 with a method id, and compares the reply as status, a space and body. Every test
 * starts from the same seed, so tag ids and entry order are fixed, and the assertions rely on
 * them. Replies are not parsed as JSON; key and values pick keys and field values out of the text
 * with regexes.
 */
package bookmarks.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dyuproject.protostuff.RpcServer;
import com.dyuproject.protostuff.WriteSession;
import com.dyuproject.protostuffdb.LsmdbDatastore;
import com.dyuproject.protostuffdb.WriteContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every method of the bookmarks service through the host's dispatch. The fixture: the tags
 * java(1), web(2), news(3), tools(4), db(5); the entry e1 with the tags 3, 1, 2, 5 and e2 with 1.
 */
class UserServicesTest
{
    @TempDir
    File dir;
    RpcServer server;
    String e1, e2;

    @BeforeEach
    void start() throws Exception
    {
        server = new RpcServer(dir, new XUserServices());
        for (String name : new String[] { "java", "web", "news", "tools", "db" })
            call(4, "{\"3\":\"" + name + "\"}");
        // The tag list repeats 1, yet the stored entry counts 4 tags, so the duplicate is dropped.
        e1 = key(call(8, "{\"1\":{\"3\":\"https://www.example.com/a?b=1\",\"6\":\"Ex\"},\"2\":[3,1,2,5,1]}"));
        e2 = key(call(8, "{\"1\":{\"3\":\"http://docs.org/java\"},\"2\":[1]}"));
    }

    @AfterEach
    void stop() throws Exception
    {
        server.stop();
    }

    String call(int method, String json) throws Exception
    {
        final WriteSession session = server.call(2, method, json.getBytes(StandardCharsets.UTF_8));
        // A success with an empty body therefore reads as "200 " with a trailing space.
        return session.status + " " + session.body.toString(StandardCharsets.UTF_8);
    }

    static String key(String reply)
    {
        // Takes the first string field 1 that opens an object; in a create reply this is the new
        // element's key inside the list.
        final Matcher m = Pattern.compile("\\{\"1\":\"([^\"]+)\"").matcher(reply);
        assertTrue(m.find(), reply);
        return m.group(1);
    }

    /**
     * The values of field f of the listed elements, joined by commas.
     */
    static String values(String reply, int f)
    {
        final StringBuilder sb = new StringBuilder();
        // substring(10) skips the status and the opening of the outer list, 200 {"1":[ , so the
        // list field itself is not matched. Each hit is field f after a brace or comma, with an
        // optional quote, up to the next quote, comma or brace; nested fields with the same number
        // match too.
        final Matcher m = Pattern.compile("[{,]\"" + f + "\":\"?([^\",}]*)").matcher(reply.substring(10));
        while (m.find())
            sb.append(sb.length() == 0 ? "" : ",").append(m.group(1));
        return sb.toString();
    }

    @Test
    void backup() throws Exception
    {
        // Method 0 writes a backup and replies with its folder name; the server reopened on that
        // folder must list exactly the same tags.
        final String name = key(call(0, "{}")), tags = call(1, "{}");
        server.stop();
        server = new RpcServer(new File(dir, "backup/" + name), new XUserServices());
        assertEquals(tags, call(1, "{}"));
    }

    @Test
    void listAllBookmarkTag() throws Exception
    {
        assertEquals("java,web,news,tools,db", values(call(1, "{}"), 3));
        assertEquals("1,2,3,4,5", values(call(1, "{}"), 4));
    }

    @Test
    void listMostBookmarkTag() throws Exception
    {
        // java is the only tag on both entries and comes first; web follows from the tags used
        // once.
        assertEquals("java,web", values(call(2, "{\"1\":2}"), 3));
    }

    @Test
    void listBookmarkTag() throws Exception
    {
        // With field 1 true the order is reversed, so limit 2 gives ids 5 and then 4.
        assertEquals("db,tools", values(call(3, "{\"1\":true,\"2\":2}"), 3));
    }

    @Test
    void createBookmarkTag() throws Exception
    {
        assertTrue(call(4, "{\"3\":\"go\"}").matches("200 \\{\"1\":\\[\\{\"1\":\"[^\"]+\",\"2\":\\d+,\"3\":\"go\",\"4\":6}]}"));
        assertEquals("400 {\"1\":\"Tag already exists.\"}", call(4, "{\"3\":\"java\"}"));
        assertEquals("400 {\"1\":\"Name is required.\"}", call(4, "{}"));
    }

    @Test
    void updateBookmarkTag() throws Exception
    {
        // Finds the tools key by exact name through method 16, then builds the start of an update:
        // the key, then one op whose parts are the field number 3, the expected old name and the
        // new name.
        final String tools = "{\"1\":\"" + values(call(16, "{\"3\":\"tools\"}"), 1) + "\",\"2\":{\"4\":[{\"1\":3,\"2\":\"";
        assertEquals("200 ", call(5, tools + "tools\",\"3\":\"tooling\"}]}}"));
        assertEquals("java,web,news,tooling,db", values(call(1, "{}"), 3));
        assertEquals("400 {\"1\":\"Tag already exists.\"}", call(5, tools + "tooling\",\"3\":\"java\"}]}}"));
        // The expected name is stale after the rename above, so the compare fails.
        assertEquals("400 {\"1\":\"Update failed.  Please refresh and try again.\"}",
                call(5, tools + "tools\",\"3\":\"x\"}]}}"));
    }

    @Test
    void updateTag() throws Exception
    {
        // The reply counts e2's tags: adding 4 gives 2, and field 3 true below removes tag 1,
        // leaving 1.
        assertEquals("200 {\"1\":2}", call(6, "{\"1\":\"" + e2 + "\",\"2\":4}"));
        assertEquals("400 {\"1\":\"Tag already on entry.\"}", call(6, "{\"1\":\"" + e2 + "\",\"2\":4}"));
        assertEquals("200 {\"1\":1}", call(6, "{\"1\":\"" + e2 + "\",\"2\":1,\"3\":true}"));
        assertEquals("400 {\"1\":\"Tag not found.\"}", call(6, "{\"1\":\"" + e2 + "\",\"2\":9}"));
        // Read newest first with limit 1, the last tag index row written is the one for tag 4.
        assertEquals("4", values(call(12, "{\"1\":true,\"2\":1}"), 4));
    }

    @Test
    void replaceTag() throws Exception
    {
        assertEquals("200 {\"1\":4}", call(7, "{\"1\":\"" + e1 + "\",\"2\":5,\"3\":4}"));
        // Method 15 lists the single row for the entry with four tags. Its fields 4 to 7 hold
        // those ids in ascending order, now 1,2,3,4 after 5 was replaced by 4.
        assertEquals("1,2,3,4", values(call(15, "{}"), 4) + "," + values(call(15, "{}"), 5)
                + "," + values(call(15, "{}"), 6) + "," + values(call(15, "{}"), 7));
        assertEquals("400 {\"1\":\"Tag not on entry.\"}", call(7, "{\"1\":\"" + e1 + "\",\"2\":5,\"3\":4}"));
        assertEquals("400 {\"1\":\"Invalid replacement.\"}", call(7, "{\"1\":\"" + e1 + "\",\"2\":4,\"3\":4}"));
    }

    @Test
    void createBookmarkEntry() throws Exception
    {
        // Method 10 with limit 1 gives e1. Field 4 holds its url without scheme and www prefix,
        // and field 5 holds only its host.
        final String e = call(10, "{\"2\":1}");
        assertEquals("example.com/a?b=1", values(e, 4));
        assertEquals("example.com", values(e, 5));
        assertEquals("AAAAAQAAAAIAAAADAAAABQ==", values(e, 8));
        assertEquals("4", values(e, 9));
        assertEquals("true", values(e, 10));
        assertEquals("400 {\"1\":\"Url already bookmarked.\"}", call(8, "{\"1\":{\"3\":\"http://docs.org/java\"}}"));
        assertEquals("400 {\"1\":\"Tag not found.\"}", call(8, "{\"1\":{\"3\":\"http://a.b\"},\"2\":[6]}"));
        assertEquals("400 {\"1\":\"Url is invalid.\"}", call(8, "{\"1\":{\"3\":\"a b\"}}"));
    }

    @Test
    void updateBookmarkEntry() throws Exception
    {
        final String title = "{\"1\":\"" + e1 + "\",\"2\":{\"4\":[{\"1\":6,\"2\":\"Ex\",\"3\":\"New\"}]}}";
        assertEquals("200 ", call(9, title));
        assertEquals("New", values(call(10, "{\"2\":1}"), 6));
        assertEquals("1", values(call(10, "{\"2\":1}"), 12));
        assertEquals("400 {\"1\":\"Update failed.  Please refresh and try again.\"}", call(9, title));
        assertEquals("400 {\"1\":\"Field not mutable: url\"}", call(9, "{\"1\":\"" + e1
                + "\",\"2\":{\"4\":[{\"1\":3,\"2\":\"https://www.example.com/a?b=1\",\"3\":\"x\"}]}}"));
    }

    @Test
    void listBookmarkEntry() throws Exception
    {
        assertEquals(e1 + "," + e2, values(call(10, "{}"), 1));
        // Field 1 true reverses the order and field 3 gives the start key, which is itself left
        // out.
        assertEquals(e1, values(call(10, "{\"1\":true,\"3\":\"" + e2 + "\"}"), 1));
    }

    @Test
    void listBookmarkEntryByTag() throws Exception
    {
        // Only entries carrying every listed tag match, in any order, and the start key in the
        // nested object is left out. A list of five ids is rejected, while four are accepted.
        assertEquals(e1, values(call(11, "{\"1\":[2,1],\"2\":{}}"), 1));
        assertEquals(e1 + "," + e2, values(call(11, "{\"1\":[1],\"2\":{}}"), 1));
        assertEquals(e2, values(call(11, "{\"1\":[1],\"2\":{\"3\":\"" + e1 + "\"}}"), 1));
        assertEquals(e1, values(call(11, "{\"1\":[5,1,2,3],\"2\":{}}"), 1));
        assertEquals("400 {\"1\":\"Tag Id is invalid.\"}", call(11, "{\"1\":[1,2,3,4,5],\"2\":{}}"));
    }

    @Test
    void listTagIndex() throws Exception
    {
        // Rows follow e1's tags 1,2,3,5 and then e2's 1. e1's four tags give 6 pairs for method 13
        // and 4 triples for method 14, whose third ids are 3,5,5,5 for (1,2,3), (1,2,5), (1,3,5)
        // and (2,3,5). e2, with one tag, appears only in method 12.
        assertEquals("1,2,3,5,1", values(call(12, "{}"), 4));
        assertEquals(6, values(call(13, "{}"), 5).split(",").length);
        assertEquals("3,5,5,5", values(call(14, "{}"), 6));
        assertEquals("5", values(call(15, "{}"), 7));
    }

    @Test
    void qBookmarkTag0Name() throws Exception
    {
        assertEquals("java", values(call(16, "{\"3\":\"java\"}"), 3));
        // Field 4 bounds the name range: from a to k takes db and java, but not news, tools or
        // web.
        assertEquals("db,java", values(call(16, "{\"3\":\"a\",\"4\":\"k\"}"), 3));
    }

    @Test
    void qBookmarkEntry0Active() throws Exception
    {
        assertEquals(e1 + "," + e2, values(call(17, "{\"3\":1}"), 1));
        assertEquals("200 {}", call(17, "{\"3\":0}"));
    }

    @Test
    void qBookmarkEntry0NormalizedIdentifierAndUrl() throws Exception
    {
        assertEquals(e2, values(call(18, "{\"3\":\"docs.org/java\"}"), 1));
        assertEquals(e1, values(call(21, "{\"3\":\"example.com\"}"), 1));
        assertEquals(e2, values(call(23, "{\"3\":\"http://docs.org/java\"}"), 1));
        // Both hosts fall between a and z; reversed, e1's host, which sorts after e2's, comes
        // first.
        assertEquals(e1 + "," + e2, values(call(21, "{\"3\":\"a\",\"4\":\"z\",\"1\":true}"), 1));
    }

    @Test
    void qBookmarkEntry0TagCount() throws Exception
    {
        assertEquals(e1, values(call(19, "{\"3\":4}"), 1));
        assertEquals(e2, values(call(19, "{\"3\":0,\"4\":3}"), 1));
    }

    @Test
    void qBookmarkEntry0DateAndUpdateTs() throws Exception
    {
        final String date = values(call(10, "{}"), 11).split(",")[0];
        assertEquals(e1 + "," + e2, values(call(20, "{\"3\":" + date + "}"), 1));
        // Reversed with limit 1 over a wide update time range, only the most recent entry, e2, is
        // returned.
        assertEquals(e2, values(call(22, "{\"3\":1,\"4\":99999999999999,\"1\":true,\"2\":1}"), 1));
    }

    @Test
    void fBookmarkTag0Name() throws Exception
    {
        assertEquals("200 {\"1\":[{\"1\":\"tools\",\"2\":\"" + values(call(16, "{\"3\":\"tools\"}"), 1)
                + "\",\"3\":4,\"4\":3}]}", call(24, "{\"3\":\"to\"}"));
    }

    @Test
    void fBookmarkEntry0Normalized() throws Exception
    {
        assertEquals("200 {\"1\":[{\"1\":\"example.com/a?b=1\",\"2\":\"" + e1 + "\"}]}", call(25, "{\"3\":\"ex\"}"));
        assertEquals("400 {\"1\":\"Method not found.\"}", call(26, "{}"));
    }

    @Test
    void storedTagIdIsVoIdBytesFromTheEnd() throws Exception
    {
        final LsmdbDatastore store = new LsmdbDatastore(new File(dir, "vo"));
        final WriteContext ctx = store.newWriteContext();
        // 0x01020304 has four distinct bytes, so the checks below can tell where each one lands:
        // the low byte, 4, at VO_ID bytes from the end, and the high byte, 1, in the last byte.
        final BookmarkTag tag = new BookmarkTag("x").provide(ctx.ts(BookmarkTag.EM));
        tag.id = 0x01020304;
        final byte[] key = new byte[9];
        ctx.fillEntityKey(key, BookmarkTag.EM, tag.ts);
        store.insertWithKey(key, tag, BookmarkTag.EM, null, ctx);
        final byte[] v = store.session(ctx).get(key, BookmarkTag.EM, null);
        assertEquals(4, v[v.length - BookmarkTag.VO_ID]);
        assertEquals(1, v[v.length - 1]);
        store.close();
    }
}
