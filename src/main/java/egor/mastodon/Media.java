/*
 * Uploads remote media to a Mastodon server and remembers what was already uploaded. main merges
 * an optional properties file with command-line overrides, requires home, client_id and
 * access_token, and loads the hash database named by the required -u option. upload then reads
 * "ref_code url description" lines from standard input, downloads each URL, posts the bytes as a
 * media attachment, records the new media id under an MD5-based UUID of the URL, and hands
 * ref_code, URL and id to MediaResolver.save. URLs already in the database are skipped, so a rerun
 * only uploads new ones. The database is written back only when its size grew, including after a
 * run that failed part-way.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Attachment;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Media
{

    private static final Logger LOG = Logger.getLogger(Media.class.getName());

    public static void main(String[] args)
    {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option defaults = Option.builder("f")
                .longOpt("config")
                .argName("FILENAME")
                .hasArg()
                .desc("Configuration file")
                .build();
        Option home = Option.builder("h")
                .longOpt("home")
                .argName("HOSTNAME")
                .hasArg()
                .desc("Mastodon server hostname")
                .build();
        Option client_id = Option.builder("c")
                .longOpt("client-id")
                .argName("CLIENT_ID")
                .hasArg()
                .desc("Client id")
                .build();
        Option access_token = Option.builder("a")
                .longOpt("access-token")
                .argName("ACCESS_TOKEN")
                .hasArg()
                .desc("Client access token")
                .build();
        Option hashes = Option.builder("u")
                .required()
                .longOpt("unique-media-db")
                .argName("FILENAME")
                .hasArg()
                .desc("Media hash database")
                .build();
        options
                .addOption(help)
                .addOption(defaults)
                .addOption(home)
                .addOption(client_id)
                .addOption(access_token)
                .addOption(hashes);
        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);
            // Because -u is required, a bare -help fails parsing and reaches the ParseException
            // handler, which prints the same usage; -h is the home host, not help.
            if (cli.hasOption(help.getOpt()))
            {
                help(options);
                return;
            }
            String home_s = null;
            String client_id_s = null;
            String access_token_s = null;
            if (cli.hasOption(defaults.getOpt()))
            {
                String config_file = cli.getOptionValue(defaults.getOpt());
                Properties prop = new Properties();
                try
                {
                    try (Reader r = Files.newBufferedReader(Paths.get(config_file)))
                    {
                        prop.load(r);
                    }
                }
                catch (IOException ex)
                {
                    LOG.log(Level.SEVERE, "I/O error on file " + config_file, ex);
                    return;
                }
                // Keys absent from the file stay null, and the flag checks that follow overwrite
                // them, so a flag given on the command line always wins over the file.
                home_s = prop.getProperty("home");
                client_id_s = prop.getProperty("client_id");
                access_token_s = prop.getProperty("access_token");
            }
            if (cli.hasOption(home.getOpt()))
                home_s = cli.getOptionValue(home.getOpt());
            if (cli.hasOption(client_id.getOpt()))
                client_id_s = cli.getOptionValue(client_id.getOpt());
            if (cli.hasOption(access_token.getOpt()))
                access_token_s = cli.getOptionValue(access_token.getOpt());
            // Each of the three values must come from the file or a flag; the first one missing is
            // logged and main returns before the database is touched.
            if (home_s == null)
            {
                LOG.severe("home parameter was not specified");
                return;
            }
            if (client_id_s == null)
            {
                LOG.severe("client_id parameter was not specified");
                return;
            }
            if (access_token_s == null)
            {
                LOG.severe("access_token parameter was not specified");
                return;
            }
            String db_file = cli.getOptionValue(hashes.getOpt());
            Path db_orig = Paths.get(db_file);
            MediaHashDb db = new MediaHashDb(db_orig);
            db.load();
            // The size before uploading is the baseline for both the failure check and the added
            // count below.
            long ITEMS = db.size();
            try
            {
                upload(home_s, client_id_s, access_token_s, db);
            }
            catch (Throwable th)
            {
                // upload puts each entry into db as soon as its upload succeeds, so an unchanged
                // size means there is nothing to keep; otherwise execution falls through and saves
                // what was added before the failure.
                if (ITEMS == db.size())
                {
                    LOG.log(Level.WARNING, "Mastodon import failed and nothing was added, just leaving", th);
                    return;
                }
                else
                {
                    LOG.log(Level.WARNING, "Mastodon import failed, but some statuses passed OK, updating hash db with them", th);
                }
            }
            long added = db.size() - ITEMS;
            LOG.info("Number of statuses added: " + added);
            if (added > 0)
            {
                // The database is written only when something was added; save receives both the
                // ".new" path and the original path.
                Path db_new = Paths.get(db_file + ".new");
                db.save(db_new, db_orig);
            }
        }
        catch (ParseException ex)
        {
            // Also reached when the required -u is missing or an option lacks its argument; both
            // cases print the usage text.
            help(options);
        }
    }

    /**
     * Reads standard input until end of file. Download or upload failures on a single line are
     * logged and that line is skipped, while a failure reading standard input is logged and
     * rethrown to main.
     */
    private static void upload
            (
                    String home,
                    String client_id,
                    String access_token,
                    MediaHashDb db
            )
            throws Mastodon4jRequestException, IOException
    {
        // This client only fetches the source URLs, with 15-second connect, read and write
        // timeouts and redirects followed; the Mastodon client below gets its own builder with
        // only a connect timeout.
        OkHttpClient http = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
        MastodonClient client = new MastodonClient.Builder(
                home,
                new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS),
                new Gson()
        )
                .accessToken(access_token)
                .build();
        com.sys1yagi.mastodon4j.api.method.Media media =
                new com.sys1yagi.mastodon4j.api.method.Media(client);
        try (
                LineNumberReader r = new LineNumberReader(new BufferedReader(new InputStreamReader(System.in)));
        )
        {
            String line;
            while ((line = r.readLine()) != null)
            {
                String token[] = line.split(" ", 3);
                String ref_code = token[0];
                String url = token[1];
                String desc = token[2];
                // Deduplication is by URL: nameUUIDFromBytes builds a version 3 UUID from the MD5
                // of the URL's bytes in the platform charset, so the same URL always maps to the
                // same key.
                UUID hashMD5 = UUID.nameUUIDFromBytes(url.getBytes());
                MediaHashDb.Pair pair = db.get(hashMD5);
                if (pair != null)
                {
                    LOG.log(Level.INFO, "already stored: {0}", url);
                    continue;
                }
                try
                {
                    Request request = new Request.Builder()
                            .url(url)
                            .header("User-Agent", "cyclone/0.0.1")
                            .build();
                    MultipartBody.Part file;
                    try (Response resp = http.newCall(request).execute())
                    {
                        // A non-2xx status becomes an IOException, caught below, so that line is
                        // skipped and the loop moves on.
                        if (!resp.isSuccessful()) throw new IOException("fail, status=" + resp.code() + " " + url);
                        // The body is read fully into memory while the response is still open. The
                        // multipart part is built from this byte array, so it stays usable after
                        // try-with-resources closes the response.
                        byte[] data = resp.body().bytes();
                        MediaType type = resp.body().contentType();
                        file = MultipartBody.Part
                                .createFormData(
                                        "file",
                                        "file.tmp",
                                        RequestBody.create(type, data)
                                );
                    }
                    Attachment attachment = media.postMedia(file).execute();
                    long media_id = attachment.getId();
                    // The pair stores the server's media id and the upload time in Unix seconds.
                    pair = new MediaHashDb.Pair(media_id, System.currentTimeMillis() / 1000L);
                    // The entry is recorded before MediaResolver.save runs, so if that save throws
                    // an IOException the URL still counts as stored and is skipped on later runs.
                    db.put(hashMD5, pair);
                    LOG.log(Level.INFO, "newly posted: media_id={0} orig_url={1}", new Object[]{media_id, url});
                    MediaResolver.save(ref_code, url, pair.media_id);
                }
                catch (Mastodon4jRequestException | IOException e)
                {
                    LOG.log(Level.WARNING, "{0} caused {1}, ignoring", new Object[]{url, e});
                    continue;
                }
            }
        }
        catch (IOException e)
        {
            // Only errors from reading standard input reach here, since the inner catch handles
            // IOExceptions from downloading and posting.
            LOG.log(Level.WARNING, "I/O error", e);
            throw e;
        }
    }

    private static void help(Options options)
    {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Media.class.getName(), options, true);
    }
}
