/*
 * Each run asks the portal for its mod list, fetches each listed name that is missing from the
 * mods folder, and when cleaning is on deletes the other .jar files it finds. Added and removed
 * names are collected as "+name" and "-name" for a single tray notification. An exception ends
 * that run, and Poller logs it.
 */
package com.elmedor.craft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Every 5 minutes brings the mods folder in line with the portal's list: downloads the listed mods
 * it lacks and, while "Clean foreign mods" is on, deletes every other .jar.
 */
public class ModSyncer extends Poller {

    private final TrayManager tray;

    public ModSyncer(TrayManager tray) { this.tray = tray; }

    public void start() {
        schedule("sc-mods", 0, 5 * 60, () -> {
            Path dir = Files.createDirectories(Path.of(AppConfig.MODS_DIR));
            Set<String> listed = new HashSet<>();
            List<String> changes = new ArrayList<>();
            // The answer is cast to a list, so any answer that is not a JSON array throws and ends
            // the run.
            for (Object mod : (List<?>) AuthManager.call("/mods", null)) {
                String name = Json.str(mod, "name");
                listed.add(name);
                Path target = dir.resolve(name);
                // Presence of the name is enough, and an existing file is never fetched again.
                if (Files.exists(target)) continue;
                AuthManager.download(Json.str(mod, "url"), target);
                changes.add("+" + name);
            }
            if (TrayManager.isCleanForeignMods()) {
                try (Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String name = f.getFileName().toString();
                        // Only .jar files are removed, so files with other endings stay.
                        if (name.endsWith(".jar") && !listed.contains(name)) {
                            Files.delete(f);
                            changes.add("-" + name);
                        }
                    }
                }
            }
            if (!changes.isEmpty()) tray.showNotification("Mods updated: " + String.join(", ", changes));
        });
    }
}
