package com.elmedor.craft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The credentials of the last dialog sign-in, for the next start's auto-login. */
final class CredentialStore {

    private static final Path FILE = Path.of(AppConfig.CONFIG_DIR, "credentials");

    private CredentialStore() {}

    static void save(String user, String pass) {
        try {
            Files.createDirectories(FILE.getParent());
            Files.write(FILE, List.of(user, pass));
        } catch (Exception e) {
            DailyLog.CLIENT.log("credentials", "Cannot save: " + e);
        }
    }

    /** {user, pass}, or null when none are saved. */
    static String[] load() {
        try {
            List<String> lines = Files.readAllLines(FILE);
            return lines.size() < 2 ? null : new String[] { lines.get(0), lines.get(1) };
        } catch (Exception e) {
            return null;
        }
    }

    static void clear() {
        try { Files.deleteIfExists(FILE); } catch (Exception ignored) {}
    }
}
