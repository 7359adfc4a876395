package todo.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dyuproject.protostuff.RpcServer;
import com.dyuproject.protostuff.WriteSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TodoServicesTest
{
    @TempDir
    File dir;
    RpcServer server;

    @BeforeEach
    void start() throws Exception
    {
        server = new RpcServer(dir, new TodoServices.ForUser());
    }

    @AfterEach
    void stop() throws Exception
    {
        server.stop();
    }

    String call(int method, String json) throws Exception
    {
        final WriteSession session = server.call(3, method, json.getBytes(StandardCharsets.UTF_8));
        return session.status + " " + session.body.toString(StandardCharsets.UTF_8);
    }

    String create(String title) throws Exception
    {
        final String reply = call(0, "{\"3\":\"" + title + "\"}");
        final Matcher m = Pattern.compile("\"1\":\"([^\"]+)\",\"2\":\\d+,\"3\":\"" + title).matcher(reply);
        assertTrue(m.find(), reply);
        return m.group(1);
    }

    @Test
    void create() throws Exception
    {
        final String first = create("milk");
        assertTrue(call(0, "{\"1\":\"" + first + "\",\"3\":\"dog\"}").matches(
                "200 \\{\"1\":\\[\\{\"1\":\"[^\"]+\",\"2\":\\d+,\"3\":\"dog\",\"4\":false}]}"));
        assertEquals("400 {\"1\":\"Title is required.\"}", call(0, "{\"4\":true}"));
        assertEquals("400 {\"1\":\"Method not found.\"}", call(9, "{}"));
    }

    @Test
    void update() throws Exception
    {
        // One op flips field 4 from false to true. Sent a second time, its expected false no
        // longer holds, so the call fails.
        final String done = "{\"1\":\"" + create("milk") + "\",\"2\":{\"5\":[{\"1\":4,\"2\":false,\"3\":true}]}}";
        assertEquals("200 ", call(1, done));
        assertEquals("400 {\"1\":\"Update failed.  Please refresh and try again.\"}", call(1, done));
    }

    @Test
    void delete() throws Exception
    {
        final String key = "{\"1\":\"" + create("milk") + "\"}";
        assertEquals("200 ", call(2, key));
        // A key already deleted cannot be deleted again.
        assertEquals("400 {\"1\":\"Could not delete.\"}", call(2, key));
    }
}
