/*
 * Checks that the ReplaceTag and Ref messages read back equal through both the protobuf binary
 * codec and the numbered-key JSON codec. It also checks that piping protobuf bytes through a pipe
 * schema gives the same JSON bytes as writing the object directly. Last, each schema's
 * isInitialized must throw IllegalArgumentException with a fixed message for each rule a value
 * breaks.
 */
package bookmarks.user;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dyuproject.protostuff.JsonInput;
import com.dyuproject.protostuff.JsonOutput;
import com.dyuproject.protostuff.ProtobufInput;
import com.dyuproject.protostuff.ProtobufOutput;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CodecTest
{
    static final byte[] KEY = { 11, 0, 0, 1, 2, 3, 4, 5, 6 };

    @Test
    void readsBackEqualThroughEachCodec() throws Exception
    {
        // 70000 is above 65535, so a codec that kept only 16 bits of the replacement id would fail
        // the check below.
        final ReplaceTag tag = new ReplaceTag(KEY, 3, 70000);
        final byte[] binary = ProtobufOutput.toByteArray(tag, ReplaceTag.getSchema());
        final byte[] json = JsonOutput.toByteArray(tag, ReplaceTag.getSchema());
        // Both decoded copies go through the same assertions, so a field dropped by only one codec
        // still fails.
        for (ReplaceTag back : new ReplaceTag[] {
                ProtobufInput.mergeFrom(binary, 0, binary.length, new ReplaceTag(), ReplaceTag.getSchema()),
                JsonInput.mergeFrom(json, 0, json.length, new ReplaceTag(), ReplaceTag.getSchema()) })
        {
            assertArrayEquals(KEY, back.key);
            assertEquals(3, back.tagId);
            assertEquals(70000, back.replacementTagId);
        }
        // The non-ASCII character means the exact JSON comparison also checks that the writer
        // emits it as UTF-8 bytes and not as an escape.
        final Ref ref = new Ref("https://a.com/é");
        final byte[] refJson = JsonOutput.toByteArray(ref, Ref.getSchema());
        assertEquals("{\"1\":\"https://a.com/é\"}", new String(refJson, StandardCharsets.UTF_8));
        final byte[] refBinary = ProtobufOutput.toByteArray(ref, Ref.getSchema());
        assertEquals(ref.url, ProtobufInput.mergeFrom(refBinary, 0, refBinary.length, new Ref(),
                Ref.getSchema()).url);
    }

    @Test
    void pipingBinaryGivesTheSameJson() throws Exception
    {
        final ReplaceTag tag = new ReplaceTag(KEY, -1, 2);
        // Equal arrays require the pipe to keep field order and number formatting identical to a
        // direct write; the tag id -1 covers a negative value.
        assertArrayEquals(JsonOutput.toByteArray(tag, ReplaceTag.getSchema()), JsonOutput.pipe(
                ProtobufOutput.toByteArray(tag, ReplaceTag.getSchema()), ReplaceTag.getPipeSchema()));
        final Ref ref = new Ref("https://b.org/x?y=1");
        assertArrayEquals(JsonOutput.toByteArray(ref, Ref.getSchema()), JsonOutput.pipe(
                ProtobufOutput.toByteArray(ref, Ref.getSchema()), Ref.getPipeSchema()));
    }

    /**
     * Parses json into a fresh ReplaceTag and then runs isInitialized; assertThrows fails if
     * neither step throws, or if one throws anything other than IllegalArgumentException.
     */
    static String failure(String json)
    {
        final byte[] data = json.getBytes(StandardCharsets.UTF_8);
        return assertThrows(IllegalArgumentException.class, () -> ReplaceTag.getSchema().isInitialized(
                JsonInput.mergeFrom(data, 0, data.length, new ReplaceTag(), ReplaceTag.getSchema())))
                .getMessage();
    }

    @Test
    void failedCheckSurfacesItsMessage()
    {
        // Equal tag and replacement ids, 500 and 500, give the replacement message.
        assertEquals("Invalid replacement.", failure("{\"1\":\"CwAAAQIDBAUG\",\"2\":500,\"3\":500}"));
        assertEquals("Key is required.", failure("{\"2\":1,\"3\":2}"));
        assertEquals("Key is invalid.", failure("{\"1\":\"DAAAAQIDBAUG\",\"2\":1,\"3\":2}"));
        assertEquals("Tag Id is invalid.", failure("{\"1\":\"CwAAAQIDBAUG\",\"2\":0,\"3\":2}"));
        assertEquals("Url is invalid.", assertThrows(IllegalArgumentException.class,
                () -> Ref.getSchema().isInitialized(new Ref("has space"))).getMessage());
    }
}
