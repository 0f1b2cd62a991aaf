/*
 * Options are parsed, the -d day count becomes one cutoff in epoch seconds, and each database
 * given (-u for statuses, -m for media) is loaded, vacuumed against that shared cutoff and
 * rewritten only if something went. Usage is printed when -help is given, when neither -u nor -m
 * is given, or on any ParseException, such as a missing -d or a value that is not a number. In
 * every one of these cases main just returns and no file is touched.
 */
package egor.mastodon;

import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Drops the entries of the status and media hash databases that were put more than the given
 * number of days ago, so that their text or URL can be posted again.
 */
public class GarbageCollector
{

    private static final Logger LOG = Logger.getLogger(GarbageCollector.class.getName());

    public static void main(String[] args)
    {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option days = Option.builder("d")
                .required()
                .longOpt("days")
                .argName("DAYS")
                .type(Number.class)
                .hasArg()
                .desc("Drop the entries older than DAYS days")
                .build();
        Option hashes = Option.builder("u")
                .longOpt("unique-hash-db")
                .argName("FILENAME")
                .hasArg()
                .desc("Content hash database")
                .build();
        Option media_hashes = Option.builder("m")
                .longOpt("unique-media-db")
                .argName("FILENAME")
                .hasArg()
                .desc("Media hash database")
                .build();
        options
                .addOption(help)
                .addOption(days)
                .addOption(hashes)
                .addOption(media_hashes);
        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);
            // && binds tighter than ||, so usage shows for -help or when both database options are
            // absent. Because -d is required, a bare -help already fails in parse and reaches
            // usage through the catch.
            if (cli.hasOption(help.getOpt()) || !cli.hasOption(hashes.getOpt()) && !cli.hasOption(media_hashes.getOpt()))
            {
                help(options);
                return;
            }
            // With type(Number.class) commons-cli turns the text into a number, so "abc" throws
            // ParseException and ends in usage. "1.5" becomes a Double and longValue truncates it
            // to 1.
            long days_val = ((Number)cli.getParsedOptionValue(days.getOpt())).longValue();
            // For example -d 30 at 1,000,000,000 seconds gives 1,000,000,000 − 2,592,000 =
            // 997,408,000; entries stamped below that are dropped.
            long before = System.currentTimeMillis() / 1000L - days_val * 24 * 60 * 60;
            if (cli.hasOption(hashes.getOpt()))
            {
                String db_file = cli.getOptionValue(hashes.getOpt());
                vacuum(new StatusHashDb(Paths.get(db_file)), db_file, before);
            }
            if (cli.hasOption(media_hashes.getOpt()))
            {
                String db_file = cli.getOptionValue(media_hashes.getOpt());
                vacuum(new MediaHashDb(Paths.get(db_file)), db_file, before);
            }
        }
        catch (ParseException ex)
        {
            help(options);
        }
    }

    /**
     * load treats a missing file as empty, so vacuuming a path that does not exist removes nothing
     * and logs 0.
     */
    private static void vacuum(HashDb<?> db, String db_file, long before)
    {
        db.load();
        int removed = db.vacuum(before);
        LOG.info("Number of entries removed from " + db_file + ": " + removed);
        // With nothing removed the file is not rewritten, and a missing database is not created.
        if (removed > 0)
        {
            // The content goes first into a sibling ".new" file, which is then moved over the
            // original, so the original is replaced only after the full write has succeeded.
            db.save(Paths.get(db_file + ".new"), Paths.get(db_file));
        }
    }

    private static void help(Options options)
    {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(GarbageCollector.class.getName(), options, true);
    }
}
