/*
 * Two databases each get one entry stamped now and one stamped 40 days ago. vacuum runs with -d 30
 * on both, and only the fresh line may survive in each.
 */
package egor.mastodon;

import static egor.mastodon.MockMastodon.run;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GarbageCollectorTest
{

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dropsEntriesOlderThanDays() throws Exception
    {
        long now = System.currentTimeMillis() / 1000L;
        // Forty days is past the 30-day cutoff, so these stamps fall before it, while now stays
        // after it.
        long old = now - 40 * 24 * 60 * 60;
        String fresh = "00000000-0000-0000-0000-000000000001";
        String stale = "00000000-0000-0000-0000-000000000002";
        Path toot = tmp.getRoot().toPath().resolve("toot.hashes");
        Path media = tmp.getRoot().toPath().resolve("media.hashes");
        Files.write(toot, List.of(fresh + " " + now, stale + " " + old));
        Files.write(media, List.of(stale + " 7 " + old, fresh + " 8 " + now));
        run("", "vacuum", "-d", "30", "-u", toot.toString(), "-m", media.toString());
        // After vacuum each file holds a single line, so HashMap iteration order in save cannot
        // change the result.
        assertEquals(List.of(fresh + " " + now), Files.readAllLines(toot));
        assertEquals(List.of(fresh + " 8 " + now), Files.readAllLines(media));
    }
}
