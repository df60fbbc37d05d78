package com.elmedor.craft;

import java.util.Objects;

/** Polls for a rerun every 10 s and opens the panel at its URL, once per rerun id. */
public class RerunPoller extends Poller {

    private final ChromiumWindowManager chromium;
    private final String user;
    private Object lastId;

    public RerunPoller(ChromiumWindowManager chromium, String user) {
        this.chromium = chromium;
        this.user     = user;
    }

    public void start() {
        schedule("sc-rerun", 0, 10, () -> {
            Object answer = AuthManager.call(AuthManager.forUser("/rerun", user), null);
            Object id = Json.get(answer, "id");
            if (id == null || Objects.equals(id, lastId)) return;
            lastId = id;
            chromium.openOrFocus(Json.str(answer, "url"));
        });
    }
}
