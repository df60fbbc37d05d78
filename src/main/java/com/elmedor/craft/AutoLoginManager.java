package com.elmedor.craft;

import javax.swing.SwingUtilities;

/** Signs in with saved credentials, at once and every 30 s until the portal accepts them. */
public class AutoLoginManager extends Poller {

    private final TrayManager tray;
    private final String user;
    private final String pass;
    // Set while the login dialog is open: tries are skipped.
    private volatile boolean paused;

    public AutoLoginManager(TrayManager tray, String user, String pass) {
        this.tray = tray;
        this.user = user;
        this.pass = pass;
    }

    public void start() {
        schedule("sc-autologin", 0, 30, () -> {
            if (paused) return;
            AuthManager.login(user, pass);
            // onLoginSuccess() stops this retry.
            SwingUtilities.invokeLater(() -> tray.onLoginSuccess(user, pass));
        });
    }

    public void pause()  { paused = true; }

    public void resume() { paused = false; }
}
