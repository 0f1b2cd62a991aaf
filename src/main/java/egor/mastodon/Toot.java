/*
 * Posts statuses to a Mastodon server from standard input, one status per text line, and attaches
 * media ids that earlier "+ref_code" lines resolved through a MediaResolver loaded with -m. main
 * merges an optional properties file with command-line overrides, checks visibility and the post
 * limit, loads the StatusHashDb named by the required -u option, and calls upload. upload hashes
 * each status together with its media ids and skips any hash already in the database, storing a
 * new hash after each successful post. Whether upload returns or throws, main saves the database
 * only if it grew.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.Status;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;
import com.sys1yagi.mastodon4j.api.method.Statuses;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Toot
{

    private static final Logger LOG = Logger.getLogger(Toot.class.getName());
    /**
     * Used when -n is absent; upload stops posting once this many statuses have succeeded.
     */
    private static final int DEFAULT_MAX_TOOTS = 1_000_000;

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
        // Because this option is required, parsing fails with the usage text when -u is missing,
        // even when -help is given.
        Option hashes = Option.builder("u")
                .required()
                .longOpt("unique-hash-db")
                .argName("FILENAME")
                .hasArg()
                .desc("Content hash database")
                .build();
        Option media = Option.builder("m")
                .longOpt("media-db")
                .argName("FILENAME")
                .hasArg()
                .desc("Media database")
                .build();
        Option sensitive = Option.builder("s")
                .longOpt("sensitive")
                .desc("Mark the media of the status as NSFW")
                .build();
        Option spoiler_text = Option.builder("t")
                .longOpt("spoiler-text")
                .argName("TEXT")
                .hasArg()
                .desc("Text to be shown as a warning before the actual content")
                .build();
        Option visibility = Option.builder("v")
                .longOpt("visibility")
                .argName("TYPE")
                .hasArg()
                .desc("Either private, unlisted or public (default)")
                .build();
        Option aggressive = Option.builder("x")
                .longOpt("aggressive")
                .desc("do not stop on a post issue, send the remaining statuses")
                .build();
        // .type(Number.class) lets getParsedOptionValue below convert the argument; a non-numeric
        // value throws ParseException and prints the usage.
        Option max_toots = Option.builder("n")
                .longOpt("max-toots")
                .argName("NUMBER")
                .type(Number.class)
                .hasArg()
                .desc("max number of inserted toots, default: " + DEFAULT_MAX_TOOTS)
                .build();
        options
                .addOption(help)
                .addOption(defaults)
                .addOption(home)
                .addOption(client_id)
                .addOption(access_token)
                .addOption(hashes);
        options
                .addOption(media)
                .addOption(sensitive)
                .addOption(spoiler_text)
                .addOption(visibility)
                .addOption(aggressive)
                .addOption(max_toots);
        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);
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
                home_s = prop.getProperty("home");
                client_id_s = prop.getProperty("client_id");
                access_token_s = prop.getProperty("access_token");
            }
            // Flags are applied after the file, so each one overrides the matching property: with
            // home=a in the file and -h b on the command line, b is used.
            if (cli.hasOption(home.getOpt())) home_s = cli.getOptionValue(home.getOpt());
            if (cli.hasOption(client_id.getOpt())) client_id_s = cli.getOptionValue(client_id.getOpt());
            if (cli.hasOption(access_token.getOpt())) access_token_s = cli.getOptionValue(access_token.getOpt());
            // A value missing from both sources stops main before any database or media file is
            // loaded.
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
            // Public is the default when -v is absent. The match is case-insensitive, so
            // "Unlisted" works, and any other word ends main without posting.
            Status.Visibility visibility_val = Status.Visibility.Public;
            if (cli.hasOption(visibility.getOpt()))
            {
                String param = cli.getOptionValue(visibility.getOpt());
                switch (param.toLowerCase())
                {
                    case "public":
                        visibility_val = Status.Visibility.Public;
                        break;
                    case "private":
                        visibility_val = Status.Visibility.Private;
                        break;
                    case "unlisted":
                        visibility_val = Status.Visibility.Unlisted;
                        break;
                    default:
                        LOG.severe(param + " visibility is not supported");
                        return;
                }
            }
            // Stays null without -m; upload then logs and drops every media reference line.
            MediaResolver mediaResolver = null;
            if (cli.hasOption(media.getOpt()))
            {
                mediaResolver = new MediaResolver();
                mediaResolver.load(Paths.get(cli.getOptionValue(media.getOpt())));
            }
            String db_file = cli.getOptionValue(hashes.getOpt());
            Path db_orig = Paths.get(db_file);
            StatusHashDb db = new StatusHashDb(db_orig);
            db.load();
            // Baseline size, compared after upload to decide whether anything was posted.
            long ITEMS = db.size();
            // A decimal such as 2.5 is truncated by intValue to 2. Zero or a negative number makes
            // the loop read all input but post nothing.
            int max_toots_val = cli.hasOption(max_toots.getOpt()) ? ((Number)cli.getParsedOptionValue(max_toots.getOpt())).intValue() : DEFAULT_MAX_TOOTS;
            try
            {
                // -x and -s become booleans from their mere presence, and the spoiler text is null
                // when -t is absent.
                upload(
                        max_toots_val,
                        cli.hasOption(aggressive.getOpt()),
                        home_s,
                        client_id_s,
                        access_token_s,
                        mediaResolver,
                        db,
                        cli.hasOption(sensitive.getOpt()),
                        cli.getOptionValue(spoiler_text.getOpt(), null),
                        visibility_val
                );
            }
            catch (Throwable th)
            {
                // Entries go into db after each successful post, so an unchanged size means upload
                // failed before posting anything and there is nothing to save.
                if (ITEMS == db.size())
                {
                    LOG.warning("Mastodon import failed and nothing was added, just leaving");
                    return;
                }
                else
                {
                    LOG.warning("Mastodon import failed, but some statuses passed OK, updating hash db with them");
                }
            }
            long added = db.size() - ITEMS;
            LOG.info("Number of statuses added: " + added);
            if (added > 0)
            {
                // Saving happens only when at least one status was added; save gets the ".new"
                // path and the original path.
                Path db_new = Paths.get(db_file + ".new");
                db.save(db_new, db_orig);
            }
        }
        catch (ParseException ex)
        {
            // Also reached for a missing required -u, an option without its argument, or a
            // non-numeric -n.
            help(options);
        }
    }

    private static void help(Options options)
    {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Toot.class.getName(), options, true);
    }

    /**
     * Reads until end of input. A media line and the text line after it form one status: media ids
     * collect in mediaId and sb until a text line posts them and clears both. A failed post ends
     * the run by rethrowing, unless aggressive is set, in which case the status is logged and
     * skipped.
     */
    public static void upload
            (
                    int max_toots,
                    boolean aggressive,
                    String home,
                    String client_id,
                    String access_token,
                    MediaResolver mediaResolver,
                    StatusHashDb db,
                    boolean sensitive,
                    String spoiler_text,
                    Status.Visibility visibility
            )
            throws Mastodon4jRequestException, IOException
    {
        // The client gets an OkHttp builder with only a 15-second connect timeout, and the access
        // token authenticates each post.
        MastodonClient client = new MastodonClient.Builder(
                home,
                new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS),
                new Gson()
        )
                .accessToken(access_token)
                .build();
        Statuses statuses = new Statuses(client);
        int toots = 0;
        try (
                LineNumberReader r = new LineNumberReader(new BufferedReader(new InputStreamReader(System.in)));
        )
        {
            // mediaId holds the ids for the next status; sb builds the hash input from those ids
            // followed by the status text.
            ArrayList<Long> mediaId = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            String status;
            while ((status = r.readLine()) != null)
            {
                // Only successful posts count, below. Once max_toots statuses are posted, every
                // later line is read and dropped.
                if (toots < max_toots)
                {
                    // >+3359600 interpreted as media reference
                    // >++hello interpreted as an actual line of text
                    if (status.startsWith("+"))
                    {
                        // One leading '+' is removed in both cases, so "+42" looks up "42" and
                        // "++hi" posts "+hi".
                        String ref_code = status.substring(1);
                        if (!ref_code.startsWith("+"))
                        {
                            // Without a resolver the reference is dropped without touching sb, so
                            // the following text is posted as if no media had been asked for.
                            if (mediaResolver == null)
                            {
                                LOG.log(Level.WARNING, "media reference requested, but -m parameter is missing, ignoring");
                                continue;
                            }
                            // At most four media ids are attached; a fifth or later reference
                            // before the next text line is ignored and does not even add a space
                            // to sb.
                            if (mediaId.size() < 4)
                            {
                                Long media_id = mediaResolver.get(ref_code);
                                if (media_id == null)
                                {
                                    LOG.log(Level.INFO, "medium {0} requested, not found", ref_code);
                                    // A missing medium adds a space to sb, which tells the text
                                    // line that media were requested; two missing references, for
                                    // example, leave sb as two spaces.
                                    sb.append(' ');
                                    continue;
                                }
                                LOG.log(Level.INFO, "medium {0} requested, found {1}", new Object[]{ref_code, media_id});
                                // The id's digits go into sb, so the hash covers the attachments:
                                // ids 12 and 34 followed by the text "hi" hash "1234hi".
                                sb.append(media_id);
                                mediaId.add(media_id);
                            }
                            continue;
                        }
                        status = ref_code;
                    }
                    // sb is non-empty but blank only when every requested medium was missing, and
                    // the status is then not posted, though the buffers are still cleared below.
                    // If at least one medium was found, as in sb " 77", the status is posted with
                    // the ids that were found.
                    if (sb.length() > 0 && sb.toString().trim().isEmpty())
                    {
                        LOG.log(Level.WARNING, "all media missing: {0}", status);
                    }
                    else
                    {
                        sb.append(status);
                        // nameUUIDFromBytes builds a version 3 UUID from the MD5 of these bytes in
                        // the platform charset, so the same text with the same media ids always
                        // gives the same key.
                        UUID hashMD5 = UUID.nameUUIDFromBytes(sb.toString().getBytes());
                        if (db.containsKey(hashMD5)) LOG.log(Level.INFO, "already posted: {0}", status);
                        else
                        {
                            try
                            {
                                // With no media, null is passed as the media id list instead of an
                                // empty list.
                                if (mediaId.isEmpty())
                                {
                                    statuses.postStatus(
                                            status,
                                            null,
                                            null,
                                            sensitive,
                                            spoiler_text,
                                            visibility
                                    ).execute();
                                    LOG.log(Level.INFO, "newly posted: {0}", status);
                                }
                                else
                                {
                                    statuses.postStatus(
                                            status,
                                            null,
                                            mediaId,
                                            sensitive,
                                            spoiler_text,
                                            visibility
                                    ).execute();
                                    LOG.log(Level.INFO, "newly posted with media: {0}", status);
                                }
                                // The hash is stored only after execute returns, with the post
                                // time in Unix seconds; only then does the post count toward
                                // max_toots.
                                db.put(hashMD5, System.currentTimeMillis() / 1000L);
                                toots++;
                            }
                            catch (Mastodon4jRequestException e)
                            {
                                // Without -x the exception leaves the loop at once, and main still
                                // saves whatever was posted before it.
                                if (aggressive) LOG.log(Level.WARNING, "aggressive mode activated, {0} caused {1}, ignoring", new Object[]{status, e});
                                else
                                    throw e;
                            }
                        }
                    }
                    // Buffers are cleared after every text line, whether it was posted, skipped as
                    // a duplicate or dropped, so media never carry over to a later status.
                    sb.setLength(0);
                    mediaId.clear();
                }
            }
        }
        catch (Mastodon4jRequestException e)
        {
            // Post failures without -x end up here and are rethrown, so main can save the progress
            // made so far.
            LOG.log(Level.WARNING, "Mastodon", e);
            throw e;
        }
        catch (IOException e)
        {
            // Errors reading standard input land here and are rethrown after logging, which lets
            // main save partial progress.
            LOG.log(Level.WARNING, "I/O error", e);
            throw e;
        }
    }
}
