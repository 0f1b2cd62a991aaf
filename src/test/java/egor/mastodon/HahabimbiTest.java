/*
 * Checks that help lists the commands, vacuum among them, and that an unknown command prints an
 * error line and a blank line before that same usage.
 */
package egor.mastodon;

import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HahabimbiTest
{

    @Test
    public void unknownCommandPrintsErrorAndUsage()
    {
        String usage = run("", "help");
        assertTrue(usage, usage.startsWith("egor.mastodon.Hahabimbi supported commands") && usage.contains("vacuum "));
        assertTrue(run("", "nosuch").equals(String.format("ERR: unknown command nosuch%n%n") + usage));
    }
}
