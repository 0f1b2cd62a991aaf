/*
 * The media command runs against a mock server with a temporary config and hash database. The
 * first test feeds three URLs whose middle download fails, expects output only for the two
 * uploads, then reruns the list and expects nothing new. The second test checks that an upload
 * recorded before a malformed line stays in the database.
 */
package egor.mastodon;

import static egor.mastodon.MockMastodon.json;
import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private String conf;
    private Path db;

    @Before
    public void setUp() throws Exception
    {
        server = MockMastodon.start();
        conf = MockMastodon.config(tmp.getRoot().toPath(), server);
        db = tmp.getRoot().toPath().resolve("media.hashes");
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private String url(String name)
    {
        return server.url(name).toString();
    }

    @Test
    public void uploadsEachUrlOnceAndSkipsFailedDownload() throws Exception
    {
        // Responses are taken in request order: red download, red upload, gone download (404),
        // blue download, blue upload.
        server.enqueue(json(200, "red image").setHeader("Content-Type", "image/png"));
        server.enqueue(json(200, "{\"id\":\"7\"}"));
        server.enqueue(json(404, ""));
        server.enqueue(json(200, "blue image").setHeader("Content-Type", "image/png"));
        server.enqueue(json(200, "{\"id\":\"8\"}"));
        String list = "RED " + url("red.png") + " a red square\nGONE " + url("gone.png") + " x\nBLUE " + url("blue.png") + " blue\n";
        String out = run(list, "media", "-f", conf, "-u", db.toString());
        assertEquals("RED 7 " + url("red.png") + "\nBLUE 8 " + url("blue.png") + "\n", out);
        assertEquals(2, Files.readAllLines(db).size());
        // Discards the first recorded request, the red download, so the next one taken is red's
        // upload.
        server.takeRequest();
        assertEquals("/api/v1/media", server.takeRequest().getPath());
        // On the rerun red and blue are known by their URL hash and not fetched, so only gone is
        // requested again and gets this 404.
        server.enqueue(json(404, ""));
        assertEquals("", run(list, "media", "-f", conf, "-u", db.toString()));
        // Five requests from the first run plus the single retry.
        assertEquals(6, server.getRequestCount());
    }

    @Test
    public void keepsHashDbWhenLaterLineFails() throws Exception
    {
        server.enqueue(json(200, "red image"));
        server.enqueue(json(200, "{\"id\":\"7\"}"));
        // "broken" has no URL field. The test expects the red entry to be in the database after
        // the run anyway.
        run("RED " + url("red.png") + " red\nbroken\n", "media", "-f", conf, "-u", db.toString());
        assertEquals(1, Files.readAllLines(db).size());
    }
}
