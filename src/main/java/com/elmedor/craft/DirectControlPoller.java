package com.elmedor.craft;

/**
 * The teacher's direct control: polls every 5 s; an override takes the panel to its URL and panel
 * settings and opens it, and when it ends the active class slot is applied again.
 */
public class DirectControlPoller extends Poller {

    private final ChromiumWindowManager chromium;
    private final SlotWatcher slotWatcher;
    // The override being shown, as JSON; null when none is.
    private volatile String active;

    public DirectControlPoller(ChromiumWindowManager chromium, SlotWatcher slotWatcher) {
        this.chromium    = chromium;
        this.slotWatcher = slotWatcher;
    }

    public void start(String user) {
        schedule("sc-direct", 0, 5, () -> {
            Object answer = AuthManager.call(AuthManager.forUser("/direct-control", user), null);
            String url = Json.str(answer, "url");
            if (url == null) {
                if (active != null) { active = null; slotWatcher.reapplyCurrentSlot(); }
                return;
            }
            String json = Json.write(answer);
            if (json.equals(active)) return;
            active = json;
            Object panel = Json.get(answer, "panel");
            chromium.navigateTo(url);
            chromium.applyPanel(SlotWatcher.strOr(Json.str(panel, "position"), "top-right"),
                    SlotWatcher.intOr(Json.get(panel, "width"), 320), SlotWatcher.intOr(Json.get(panel, "height"), 240),
                    SlotWatcher.boolValDef(Json.get(panel, "closable"), true),
                    SlotWatcher.boolValDef(Json.get(panel, "minimizable"), true),
                    SlotWatcher.boolValDef(Json.get(panel, "resizable"), true));
            chromium.openOrFocus(url);
        });
    }

    @Override
    public void stop() {
        super.stop();
        // Signing out ends an override: the panel it opened is hidden, then its settings are reset
        // (in that order, so the reset does not start the panel again).
        if (active != null) { active = null; chromium.hideWindow(); chromium.resetPanel(); }
    }
}
