package egor.mastodon;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * A hash database: a text file, one entry a line, the UUID and its value split by one space. The
 * value holds the time the entry was put, in epoch seconds. I/O errors are thrown unchecked, as the
 * tools catch only ParseException.
 */
public abstract class HashDb<V> extends HashMap<UUID, V>
{

    private final Path path;

    protected HashDb(Path path)
    {
        this.path = path;
    }

    protected abstract V parse(String value);

    protected abstract String format(V value);

    protected abstract long seconds(V value);

    /**
     * A file that does not exist yet loads as empty.
     */
    public void load()
    {
        if (!Files.exists(path)) return;
        try
        {
            for (String line : Files.readAllLines(path))
            {
                String token[] = line.split(" ", 2);
                put(UUID.fromString(token[0]), parse(token[1]));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes every entry to db_new, then moves it over db_orig.
     */
    public void save(Path db_new, Path db_orig)
    {
        List<String> lines = entrySet().stream()
                .map(e -> e.getKey() + " " + format(e.getValue()))
                .collect(Collectors.toList());
        try
        {
            Files.write(db_new, lines);
            Files.move(db_new, db_orig, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Drops the entries put before the given epoch second and gives their number.
     */
    public int vacuum(long before)
    {
        int items = size();
        values().removeIf(v -> seconds(v) < before);
        return items - size();
    }
}
