/*
 * Appends timestamped lines of the form "yyyy-MM-dd HH:mm:ss [tag] msg" to one file, checking
 * before each write whether the file's last write fell on an earlier day and, if so, dating it and
 * pruning old dated siblings. log is synchronized, so the services' threads cannot interleave a
 * rotation with another write.
 */
package com.elmedor.craft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

/**
 * A log file kept per day: on the first write of a new day the old file is renamed with its date
 * (name.yyyy-MM-dd) and dated files older than keepDays are deleted. Never throws.
 */
public final class DailyLog {

    /** The log that the services share for their failures. */
    static final DailyLog CLIENT = forFile(Path.of(AppConfig.CONFIG_DIR, "client.log"), 7);

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path file;
    private final int keepDays;

    private DailyLog(Path file, int keepDays) {
        this.file     = file;
        this.keepDays = keepDays;
    }

    public static DailyLog forFile(Path file, int keepDays) { return new DailyLog(file, keepDays); }

    public synchronized void log(String tag, String msg) {
        try {
            LocalDateTime now = LocalDateTime.now();
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                // The file's day comes from its last-modified time in the system time zone, so a
                // file last written yesterday counts as yesterday's even if it was created
                // earlier.
                LocalDate day = LocalDate.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault());
                // With keepDays 7, oldest is today minus seven days; since isBefore is strict, a
                // file dated eight days ago is deleted and one dated seven days ago stays.
                if (day.isBefore(now.toLocalDate())) rotate(day, now.toLocalDate().minusDays(keepDays));
            }
            // CREATE with APPEND makes a fresh file on the first write after a rotation and
            // appends on every later write.
            Files.writeString(file, now.format(FMT) + " [" + tag + "] " + msg + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {}
    }

    private void rotate(LocalDate day, LocalDate oldest) throws Exception {
        String prefix = file.getFileName() + ".";
        // The rename comes before pruning, so a log left untouched for longer than keepDays is
        // dated and then deleted in the same pass.
        Files.move(file, file.resolveSibling(prefix + day));
        try (Stream<Path> files = Files.list(file.getParent())) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String name = f.getFileName().toString();
                // The prefix includes the trailing dot, so only siblings named like
                // "client.log.<suffix>" are considered.
                if (!name.startsWith(prefix)) continue;
                try {
                    // A suffix that is not an ISO date fails to parse and the file is kept.
                    if (LocalDate.parse(name.substring(prefix.length())).isBefore(oldest)) Files.delete(f);
                } catch (Exception ignored) {}
            }
        }
    }
}
