package com.elmedor.craft;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Client settings, read once from system properties (see README). */
public final class AppConfig {

    private static final String HOME = System.getProperty("user.home");

    static final String CONFIG_DIR       = System.getProperty("craft.home", HOME + "/.craft");
    // Written by Exit, so that a restart can tell an intentional stop from a crash.
    static final String STOP_MARKER_FILE = CONFIG_DIR + "/stop.marker";
    static final String API_BASE         = System.getProperty("craft.api", "https://www.portal.example/api");
    // Split on spaces, so "chromium --no-sandbox" works when run as root.
    static final String[] CHROMIUM       = System.getProperty("craft.chromium", "chromium").split(" ");
    static final String MODS_DIR         = System.getProperty("craft.mods", HOME + "/.minecraft/mods");
    static final String VERSION          = readVersion();

    private AppConfig() {}

    // The pom's version, put into craft.version when the resources are built.
    private static String readVersion() {
        try (InputStream is = AppConfig.class.getResourceAsStream("/craft.version")) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "unknown";
        }
    }
}
