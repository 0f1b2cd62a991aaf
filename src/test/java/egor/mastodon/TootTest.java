/*
 * The toot command runs against a mock server, with a fresh config and status hash database for
 * each test, and every queued answer serves one post. The tests check that rerunning the same
 * lines posts nothing and that "+REF" lines attach media ids from a -m database to the next text
 * line. They also check that "++" escapes a leading '+', that -n caps the posts, and that a
 * refused post stops the run.
 */
package egor.mastodon;

import static egor.mastodon.MockMastodon.json;
import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TootTest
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
        db = tmp.getRoot().toPath().resolve("toot.hashes");
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    private String toot(String stdin, String... options)
    {
        // The common options come before each test's extra ones.
        String[] args = {"toot", "-f", conf, "-u", db.toString()};
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        return run(stdin, all);
    }

    private void answer(int... codes)
    {
        // Every answer has the same body with id 1; only the status code varies.
        for (int code : codes) server.enqueue(json(code, "{\"id\":\"1\"}"));
    }

    @Test
    public void postsEachStatusOnce() throws Exception
    {
        answer(200, 200, 200);
        toot("one\ntwo\nthree\n", "-v", "unlisted");
        assertEquals(3, server.getRequestCount());
        assertEquals(3, Files.readAllLines(db).size());
        // takeRequest returns the first recorded request, the one that posted "one".
        String body = server.takeRequest().getBody().readUtf8();
        assertTrue(body, body.contains("status=one") && body.contains("visibility=unlisted"));
        // Nothing is queued for this rerun, and the count stays at 3: all three lines were found
        // by hash and not sent.
        toot("one\ntwo\nthree\n");
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void mediaReferencesAndEscape() throws Exception
    {
        Path media = tmp.getRoot().toPath().resolve("media.db");
        // Lines in the "REF MEDIA_ID URL" form that MediaResolver loads.
        Files.write(media, "A 11 https://x/a.png\nB 12 https://x/b.png\n".getBytes());
        answer(200, 200);
        // Only two posts are expected: "five" carrying the media of the references before it, and
        // "+plus". "+NOPE" names no medium, and the line after it, "dropped", is not posted.
        toot("+A\n+B\n+A\n+B\n+A\nfive\n++plus\n+NOPE\ndropped\n", "-m", media.toString());
        assertEquals(2, server.getRequestCount());
        String body = server.takeRequest().getBody().readUtf8();
        // media_ids%5B%5D is the form-encoded "media_ids[]". Of the five references only four ids,
        // 11, 12, 11, 12, reach the post.
        assertTrue(body, body.startsWith("status=five&") && body.endsWith("media_ids%5B%5D=11&media_ids%5B%5D=12&media_ids%5B%5D=11&media_ids%5B%5D=12"));
        // %2B is an encoded '+', so "++plus" posted the text "+plus".
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("status=%2Bplus&"));
    }

    @Test
    public void postsAtMostN() throws Exception
    {
        answer(200, 200, 200);
        // Three answers are queued, but -n 2 allows only two posts.
        toot("one\ntwo\nthree\n", "-n", "2");
        assertEquals(2, server.getRequestCount());
        assertEquals(2, Files.readAllLines(db).size());
    }

    @Test
    public void refusedPostStopsUnlessAggressive() throws Exception
    {
        answer(200, 422, 200);
        // "one" gets 200 and is recorded, the empty line gets 422 and the run stops, so "three" is
        // never sent: 2 requests, 1 line.
        toot("one\n\nthree\n");
        assertEquals(2, server.getRequestCount());
        assertEquals(1, Files.readAllLines(db).size());
        // The first run's unused 200 is still at the head of the queue. With -x the known "one" is
        // skipped, the empty line gets that 200 and "three" gets 422: 4 requests in all, and the
        // database holds 2 lines.
        answer(422, 200);
        toot("one\n\nthree\n", "-x");
        assertEquals(4, server.getRequestCount());
        assertEquals(2, Files.readAllLines(db).size());
    }
}
