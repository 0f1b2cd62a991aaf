/*
 * One mock HTTPS server answers three feed requests in order: an RSS feed, a 404, then an Atom
 * feed. The test checks that the two good feeds are printed around the failing one: newlines and
 * runs of spaces in a title collapse to one space, and a status starting with '+' gains a second
 * '+'.
 */
package egor.core;

import static egor.mastodon.MockMastodon.json;
import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertEquals;

import egor.mastodon.MockMastodon;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;

public class ConcentratorTest
{

    @Test
    public void printsEntriesOfGoodFeedsAndSkipsFailingOne() throws Exception
    {
        MockWebServer server = MockMastodon.start();
        server.enqueue(json(200, "<rss version=\"2.0\"><channel><title>t</title><link>https://x/</link><description>d</description>"
                + "<item><title>First\n  news</title><link>https://x/1</link></item>"
                + "<item><title>+1 for this</title><link>https://x/2</link></item></channel></rss>"));
        server.enqueue(json(404, ""));
        server.enqueue(json(200, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>a</title><id>urn:a</id><updated>2026-12-01T00:00:00Z</updated>"
                + "<entry><title>Atom entry</title><link href=\"https://x/a\"/><id>urn:a1</id><updated>2026-12-01T00:00:00Z</updated></entry></feed>"));
        // The URLs are fetched in argument order, so each takes the next queued response; "gone"
        // gets the 404.
        String out = run("", "concentrator", server.url("rss").toString(), server.url("gone").toString(), server.url("atom").toString());
        // %n matches println's platform line separator. "+1 for this" became "++1 for this".
        assertEquals(String.format("First news https://x/1%n++1 for this https://x/2%nAtom entry https://x/a%n"), out);
        server.shutdown();
    }
}
