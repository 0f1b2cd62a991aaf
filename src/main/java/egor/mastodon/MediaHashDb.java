/*
 * Keeps, per URL hash, the uploaded medium's id and its upload second in the value part of
 * HashDb's line. parse and format convert that value both ways, and seconds hands the timestamp to
 * HashDb.vacuum.
 */
package egor.mastodon;

import java.nio.file.Path;

/**
 * The media already uploaded: "UUID MEDIA_ID SECONDS" lines, the UUID hashing the URL.
 */
public class MediaHashDb extends HashDb<MediaHashDb.Pair>
{

    public MediaHashDb(Path path)
    {
        super(path);
    }

    @Override
    protected Pair parse(String value)
    {
        // The value "8 1000" gives media id 8 and seconds 1000. A value with one token fails on
        // token[1].
        String token[] = value.split(" ");
        return new Pair(Long.parseLong(token[0]), Long.parseLong(token[1]));
    }

    @Override
    protected String format(Pair value)
    {
        return value.media_id + " " + value.seconds;
    }

    @Override
    protected long seconds(Pair value)
    {
        return value.seconds;
    }

    public static class Pair
    {
        public final long media_id;
        public final long seconds;

        public Pair(long media_id, long seconds)
        {
            this.media_id = media_id;
            this.seconds = seconds;
        }
    }
}
