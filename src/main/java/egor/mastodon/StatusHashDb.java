package egor.mastodon;

import java.nio.file.Path;

/**
 * The statuses already posted: "UUID SECONDS" lines, the UUID hashing the text and its media ids.
 */
public class StatusHashDb extends HashDb<Long>
{

    public StatusHashDb(Path path)
    {
        super(path);
    }

    @Override
    protected Long parse(String value)
    {
        return Long.valueOf(value);
    }

    @Override
    protected String format(Long value)
    {
        return value.toString();
    }

    @Override
    protected long seconds(Long value)
    {
        return value;
    }
}
