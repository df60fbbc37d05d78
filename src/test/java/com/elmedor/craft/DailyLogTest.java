/*
 * Checks that DailyLog, on its first write after the day has changed, renames the existing file
 * with its last-modified date, starts a fresh file, and deletes dated siblings outside the
 * retention window given to forFile (with 7, a six-day-old file stays and an eight-day-old one
 * goes).
 */
package com.elmedor.craft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DailyLogTest {

    @Test
    void rotatesOnANewDayAndDeletesOldDatedFiles(@TempDir Path dir) throws Exception {
        LocalDate today = LocalDate.now();
        Path file = dir.resolve("x.log");
        Files.writeString(file, "old\n");
        // The rotated name is expected to take its date from this backdated modification time, not
        // from the file's content.
        Files.setLastModifiedTime(file, FileTime.from(today.minusDays(3).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant()));
        Files.writeString(dir.resolve("x.log." + today.minusDays(8)), "");
        Files.writeString(dir.resolve("x.log." + today.minusDays(6)), "");

        DailyLog.forFile(file, 7).log("T", "hello");

        // The new file holds only the new entry: ISO date, time to the second, bracketed tag,
        // message, line break.
        assertTrue(Files.readString(file).matches(today + " \\d\\d:\\d\\d:\\d\\d \\[T\\] hello\\R"));
        assertTrue(Files.readString(dir.resolve("x.log." + today.minusDays(3))).equals("old\n"));
        assertTrue(Files.exists(dir.resolve("x.log." + today.minusDays(6))));
        assertFalse(Files.exists(dir.resolve("x.log." + today.minusDays(8))));
    }
}
