package com.elmedor.craft;

import java.nio.file.Files;
import java.nio.file.Path;

/** Checks the portal's client version every hour and replaces the running jar with a new one. */
public class SelfUpdater extends Poller {

    private final TrayManager tray;
    // The version already installed or passed over, so each is handled once.
    private String handled;

    public SelfUpdater(TrayManager tray) { this.tray = tray; }

    public void start() {
        schedule("sc-update", 0, 60 * 60, () -> {
            Object client = AuthManager.call("/client", null);
            String version = Json.str(client, "version");
            if (version == null || version.equals(AppConfig.VERSION) || version.equals(handled)) return;
            Path self = Path.of(TrayManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(self)) {
                DailyLog.CLIENT.log("sc-update", "Version " + version + " not installed: running from classes in " + self);
            } else {
                AuthManager.download(Json.str(client, "url"), self);
                tray.showNotification("Version " + version + " installed, restart to apply");
            }
            handled = version;
        });
    }
}
