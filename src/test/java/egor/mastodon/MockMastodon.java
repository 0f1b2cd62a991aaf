/*
 * The static block builds a self-signed certificate for "localhost" once per JVM. MockWebServer
 * serves it, and a temporary PKCS12 trust store holding it becomes the JVM's default through
 * javax.net.ssl properties, so HTTPS clients using default settings accept the mock server. run
 * swaps System.in and System.out around Hahabimbi.main and returns what was printed. config writes
 * a properties file that points at a given server.
 */
package egor.mastodon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Test helper: an HTTPS MockWebServer for localhost that this JVM trusts, and runs of
 * Hahabimbi.main on a given standard input.
 */
public class MockMastodon
{

    private static final HandshakeCertificates HANDSHAKE;

    static
    {
        try
        {
            // The subject alternative name "localhost" is what hostname checks compare with when a
            // client connects to localhost:PORT.
            HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            HANDSHAKE = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            // Loading with null initializes an empty keystore, which is required before any entry
            // can be set.
            trust.load(null, null);
            trust.setCertificateEntry("localhost", localhost.certificate());
            File file = File.createTempFile("trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file))
            {
                // This password must be the same as the trustStorePassword property set below.
                trust.store(out, "changeit".toCharArray());
            }
            // JSSE reads these properties when the default SSL context is first created. They are
            // set on the first use of this class, which comes before any test connects.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static MockWebServer start() throws IOException
    {
        MockWebServer server = new MockWebServer();
        // false means the server speaks HTTPS directly instead of acting as a CONNECT tunnel
        // proxy.
        server.useHttps(HANDSHAKE.sslSocketFactory(), false);
        server.start();
        return server;
    }

    /**
     * Sets no Content-Type, and tests also use it for XML, image and empty bodies.
     */
    public static MockResponse json(int code, String body)
    {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /**
     * A configuration file as register writes it, for the server.
     */
    public static String config(Path dir, MockWebServer server) throws IOException
    {
        Path conf = dir.resolve("my.properties");
        // home is host:port without a scheme, just as Register stores the -h value.
        Files.write(conf, ("home=localhost:" + server.getPort() + "\nclient_id=c\naccess_token=t\n").getBytes());
        return conf.toString();
    }

    public static String run(String stdin, String... args)
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        // autoflush pushes each println into the buffer at once. Log output goes to stderr and is
        // not captured.
        System.setOut(new PrintStream(captured, true));
        try
        {
            Hahabimbi.main(args);
        }
        finally
        {
            // Restoring in finally puts the real streams back even when main throws, so later
            // tests do not print into a dead buffer.
            System.setIn(in);
            System.setOut(out);
        }
        return captured.toString();
    }
}
