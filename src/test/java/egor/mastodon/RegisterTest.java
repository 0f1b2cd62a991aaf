/*
 * Each test queues the registration answer (client id "cid", secret "secret") in setUp, then its
 * own token answer. The first test pastes a code and checks the printed authorize URL, that the
 * token request sent the secret and the trimmed code, and the stored properties. The second
 * answers the exchange with 400 and expects no config file.
 */
package egor.mastodon;

import static egor.mastodon.MockMastodon.json;
import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegisterTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MockWebServer server;
    private Path conf;

    @Before
    public void setUp() throws Exception
    {
        server = MockMastodon.start();
        // Consumed by the app registration, always the first request.
        server.enqueue(json(200, "{\"id\":\"1\",\"client_id\":\"cid\",\"client_secret\":\"secret\"}"));
        conf = tmp.getRoot().toPath().resolve("my.properties");
    }

    @After
    public void tearDown() throws Exception
    {
        server.shutdown();
    }

    @Test
    public void writesConfigFromCode() throws Exception
    {
        server.enqueue(json(200, "{\"access_token\":\"token\"}"));
        String home = "localhost:" + server.getPort();
        String out = run("the-code\n", "register", "-h", home, "-f", conf.toString());
        // The URL is built from the -h value with an https scheme and carries the registered
        // client id.
        assertTrue(out, out.startsWith("https://" + home + "/oauth/authorize?client_id=cid&"));
        // Discards the registration request, so the next one taken is the token request.
        server.takeRequest();
        String body = server.takeRequest().getBody().readUtf8();
        // The token request is a form body, so its fields appear as name=value pairs.
        assertTrue(body, body.contains("client_secret=secret") && body.contains("code=the-code"));
        Properties prop = new Properties();
        try (Reader r = Files.newBufferedReader(conf))
        {
            prop.load(r);
        }
        assertEquals(home, prop.getProperty("home"));
        assertEquals("cid", prop.getProperty("client_id"));
        assertEquals("token", prop.getProperty("access_token"));
    }

    @Test
    public void refusedCodeWritesNothing()
    {
        // The file is opened only after a token comes back, so a refused exchange must leave none.
        server.enqueue(json(400, "{\"error\":\"invalid_grant\"}"));
        run("wrong\n", "register", "-h", "localhost:" + server.getPort(), "-f", conf.toString());
        assertFalse(Files.exists(conf));
    }
}
