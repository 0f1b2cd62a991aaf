/*
 * Every step depends on the one before it: the app must be registered before its client id can go
 * into the authorize URL, and its client secret is needed to trade the pasted code. The config
 * file is opened only after a token has come back. A refused request or an I/O error is logged and
 * main returns, so no config is written. Both -h and -f are required, so missing either one gives
 * usage through the ParseException catch.
 */
package egor.mastodon;

import com.google.gson.Gson;
import com.sys1yagi.mastodon4j.MastodonClient;
import com.sys1yagi.mastodon4j.api.entity.AccessToken;
import com.sys1yagi.mastodon4j.api.entity.AppRegistration;
import com.sys1yagi.mastodon4j.api.exception.Mastodon4jRequestException;
import com.sys1yagi.mastodon4j.api.method.Apps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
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

/**
 * Registers this application with a Mastodon instance, prints the URL where the user authorizes
 * it, exchanges the authorization code pasted on standard input for an access token and writes
 * the configuration file that -f of toot and media reads.
 */
public class Register
{

    private static final Logger LOG = Logger.getLogger(Register.class.getName());
    /**
     * Sent as the app's name at registration and reused as the comment line that Properties.store
     * writes above the entries.
     */
    private static final String CLIENT_NAME = "hahabimbi";
    /**
     * The out-of-band redirect makes the server show the code to the user instead of redirecting.
     * The same constant goes into registration, the authorize URL and the token request.
     */
    private static final String REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    /**
     * Only write access is requested, both at registration and in the authorize URL.
     */
    private static final String SCOPE = "write";

    public static void main(String[] args)
    {
        Options options = new Options();
        Option help = new Option("help", "print this message");
        Option home = Option.builder("h")
                .required()
                .longOpt("home")
                .argName("HOSTNAME")
                .hasArg()
                .desc("Mastodon server hostname")
                .build();
        Option config = Option.builder("f")
                .required()
                .longOpt("config")
                .argName("FILENAME")
                .hasArg()
                .desc("Configuration file to write")
                .build();
        options
                .addOption(help)
                .addOption(home)
                .addOption(config);
        try
        {
            CommandLineParser parser = new DefaultParser();
            CommandLine cli = parser.parse(options, args);
            // -help is checked only after a successful parse. With -h or -f missing, usage comes
            // from the catch instead.
            if (cli.hasOption(help.getOpt()))
            {
                help(options);
                return;
            }
            String home_s = cli.getOptionValue(home.getOpt());
            String config_file = cli.getOptionValue(config.getOpt());
            // The host is passed as given, for example "localhost:8443" with a port. There is a
            // 15-second connect timeout, and requests are made over https, as the printed
            // authorize URL shows.
            MastodonClient client = new MastodonClient.Builder(
                    home_s,
                    new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS),
                    new Gson()
            )
                    .build();
            Apps apps = new Apps(client);
            try
            {
                AppRegistration app = apps.createApp(CLIENT_NAME, REDIRECT_URI, SCOPE).execute();
                LOG.info("Open this URL, authorize the application and paste the code it shows:");
                // Only this URL goes to stdout, and the instruction goes through the logger, which
                // the default logging setup writes to stderr.
                System.out.println(apps.getOAuthUrl(app.getClientId(), SCOPE, REDIRECT_URI));
                // Only the first line is read. null means stdin ended before any line, for example
                // empty input.
                String code = new BufferedReader(new InputStreamReader(System.in)).readLine();
                if (code == null)
                {
                    LOG.severe("no authorization code was given");
                    return;
                }
                // trim removes spaces or a carriage return around the pasted code before it is
                // sent with the client id and secret.
                AccessToken token = apps.getAccessToken(app.getClientId(), app.getClientSecret(), REDIRECT_URI, code.trim()).execute();
                Properties prop = new Properties();
                prop.setProperty("home", home_s);
                prop.setProperty("client_id", app.getClientId());
                prop.setProperty("access_token", token.getAccessToken());
                // newBufferedWriter creates the file or truncates an existing one, so an earlier
                // config at that path is replaced.
                try (Writer w = Files.newBufferedWriter(Paths.get(config_file)))
                {
                    prop.store(w, CLIENT_NAME);
                }
                LOG.info("configuration written to " + config_file);
            }
            catch (Mastodon4jRequestException ex)
            {
                // This covers both the registration call and the token exchange; neither writes
                // anything.
                LOG.log(Level.SEVERE, "registration refused by " + home_s, ex);
            }
            catch (IOException ex)
            {
                // Raised by reading stdin or by writing the file. A failure while writing may
                // leave a partly written file.
                LOG.log(Level.SEVERE, "I/O error", ex);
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
        helpFormatter.printHelp(Register.class.getName(), options, true);
    }
}
