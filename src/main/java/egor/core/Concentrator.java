package egor.core;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.io.FeedException;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Fetches the RSS or Atom feeds named on the command line and prints each entry on standard output
 * as one status line, "TITLE LINK", ready for toot's standard input.
 */
public class Concentrator
{

    private static final Logger LOG = Logger.getLogger(Concentrator.class.getName());

    public static void main(String[] args)
    {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        options.addOption(help);
        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);
            if (cli.hasOption(help.getOpt()) || cli.getArgList().isEmpty())
            {
                help(options);
                return;
            }
            for (String url : cli.getArgList())
            {
                // A feed that fails is skipped, and the other feeds are still printed.
                try (XmlReader r = new XmlReader(new URL(url)))
                {
                    for (SyndEntry entry : new SyndFeedInput().build(r).getEntries())
                    {
                        String title = Objects.toString(entry.getTitle(), "").replaceAll("\\s+", " ").trim();
                        String status = title + " " + entry.getLink();
                        // toot takes a line beginning with '+' as a media reference, "++" as text.
                        System.out.println(status.startsWith("+") ? "+" + status : status);
                    }
                }
                catch (IOException | FeedException | IllegalArgumentException ex)
                {
                    LOG.log(Level.WARNING, "{0} caused {1}, skipping", new Object[]{url, ex});
                }
            }
        }
        catch (ParseException ex)
        {
            help(options);
        }
    }

    private static void help(Options options)
    {
        HelpFormatter helpFormatter = new HelpFormatter();
        helpFormatter.printHelp(Concentrator.class.getName() + " URL...", options, true);
    }
}
