package com.elmedor.craft;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The portal panel: a Chromium --app window run as a child process. The panel's state is kept
 * here; a change while the panel is open starts it again with the new state.
 */
public class ChromiumWindowManager {

    private String url;
    private Consumer<String> notifier = msg -> {};
    private String position = "top-right";
    private int width = 320, height = 240;
    private boolean closable = true;
    // Chromium has no switch for always-on-top, minimize or resize locks on X11: these are only kept.
    private boolean topmost, minimizable = true, resizable = true;
    private Process process;

    /** Sets the home URL and where launch failures are reported that no caller can be told of. */
    public synchronized void initialize(String homeUrl, Consumer<String> notifier) {
        if (url == null) url = homeUrl;
        this.notifier = notifier;
    }

    public synchronized void setTopmost(boolean topmost) { this.topmost = topmost; }

    public synchronized void navigateTo(String url) {
        this.url = url;
        relaunchIfOpen();
    }

    public synchronized void applyPanel(String pos, int w, int h, boolean closable, boolean minimizable, boolean resizable) {
        this.position    = pos;
        this.width       = w;
        this.height      = h;
        this.closable    = closable;
        this.minimizable = minimizable;
        this.resizable   = resizable;
        relaunchIfOpen();
    }

    public synchronized void resetPanel() { applyPanel("top-right", 320, 240, true, true, true); }

    /** Opens the panel at url (null = the current URL); throws when Chromium cannot start. */
    public synchronized void openOrFocus(String url) throws IOException {
        if (url != null && !url.equals(this.url)) {
            this.url = url;
            end();
        }
        if (!isVisible()) launch();
    }

    public synchronized boolean isVisible() { return process != null && process.isAlive(); }

    public synchronized void hideWindow() { end(); }

    // ── Process ───────────────────────────────────────────────────────────────

    private void relaunchIfOpen() {
        if (!isVisible()) return;
        end();
        tryLaunch();
    }

    private void tryLaunch() {
        try { launch(); }
        catch (IOException e) { notifier.accept("Cannot open portal: " + e.getMessage()); }
    }

    private void end() {
        // Cleared first, so the exit watcher in launch() knows this end was not the user's.
        Process p = process;
        process = null;
        if (p == null) return;
        p.destroy();
        try { p.waitFor(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void launch() throws IOException {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int x = position.endsWith("left") ? 0 : screen.width - width;
        int y = position.startsWith("bottom") ? screen.height - height : 0;
        List<String> cmd = new ArrayList<>(List.of(AppConfig.CHROMIUM));
        cmd.addAll(List.of("--app=" + url,
                "--user-data-dir=" + Path.of(AppConfig.CONFIG_DIR, "chromium"),
                "--no-first-run",
                "--window-position=" + x + "," + y,
                "--window-size=" + width + "," + height));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        process = p;
        // The user closed the panel: while it may not be closed, it is started again.
        p.onExit().thenRun(() -> {
            synchronized (this) {
                if (process == p && !closable) tryLaunch();
            }
        });
    }
}
