package com.elmedor.craft;

import java.nio.file.Path;

/** Fetches the user's class schedule every 60 s into schedule.json, which SlotWatcher reads. */
public class ScheduleManager extends Poller {

    public void start(String user) {
        // A failed fetch throws before the move, so the cached file stays.
        schedule("sc-schedule", 0, 60, () -> AuthManager.download(
                AuthManager.forUser("/schedule", user), Path.of(AppConfig.CONFIG_DIR, "schedule.json")));
    }
}
