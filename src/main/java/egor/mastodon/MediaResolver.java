package egor.mastodon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The media database: "REF_CODE MEDIA_ID URL" lines that media prints and toot -m loads, to turn the
 * reference code of a "+REF_CODE" line into the id of the uploaded medium.
 */
public class MediaResolver
{

    private final Map<String, Long> media = new HashMap<>();

    public static void save(String ref_code, String url, long media_id)
    {
        System.out.println(ref_code + " " + media_id + " " + url);
    }

    /**
     * A reference code that stands on several lines takes the id of the last one.
     */
    public void load(Path path)
    {
        try
        {
            for (String line : Files.readAllLines(path))
            {
                String token[] = line.split(" ", 3);
                media.put(token[0], Long.valueOf(token[1]));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public Long get(String ref_code)
    {
        return media.get(ref_code);
    }
}
