package com.elmedor.craft;

import java.util.Map;

/** Tells the portal every 60 s that the client runs, and applies the client settings it answers. */
public class HeartbeatManager extends Poller {

    public void start(String user) {
        schedule("sc-heartbeat", 0, 60, () -> {
            Object r = AuthManager.call("/heartbeat", Map.of("email", user, "version", AppConfig.VERSION));
            TrayManager.applyClientSettings(flag(r, "logoutAllowed"), flag(r, "exitAllowed"), flag(r, "trayHidden"));
        });
    }

    // A missing key leaves the setting as it is.
    private static Boolean flag(Object answer, String key) {
        Object v = Json.get(answer, key);
        return v instanceof Boolean ? (Boolean) v : null;
    }
}
