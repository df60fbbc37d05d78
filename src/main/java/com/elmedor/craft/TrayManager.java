package com.elmedor.craft;

import java.awt.BasicStroke;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class TrayManager {

    private SystemTray tray;
    private TrayIcon trayIcon;
    private ModSyncer modSyncer;
    private SelfUpdater selfUpdater;
    private HeartbeatManager heartbeatManager;
    private ScheduleManager scheduleManager;
    private SlotWatcher slotWatcher;
    private DirectControlPoller directControlPoller;
    private RerunPoller rerunPoller;
    private final ChromiumWindowManager chromiumWindowManager = new ChromiumWindowManager();

    // ── "Clean foreign mods" mode ───────────────────────────────────────────────────────
    // Toggled from the tray menu; OFF by default.
    private static volatile boolean cleanForeignMods = false;
    // "Notifications" mode — when enabled, tray balloon messages are shown. OFF by default;
    // toggled from the tray menu.
    private static volatile boolean notificationsEnabled = false;

    // Client-behaviour settings, updated through applyClientSettings():
    //   logoutAllowed — "Logout" menu item shown/hidden
    //   exitAllowed   — "Exit" menu item shown/hidden
    //   trayHidden    — tray icon removed from the system tray when true
    static volatile boolean logoutAllowed = false;
    static volatile boolean exitAllowed   = false;
    static volatile boolean trayHidden    = false;
    private static volatile TrayManager instance;
    // Set while an auto-login retry is pending.
    private volatile AutoLoginManager autoLoginManager;

    /** True when "Clean foreign mods" is enabled, meaning ZERO foreign mods should remain in the folder. */
    public static boolean isCleanForeignMods() { return cleanForeignMods; }

    public void initialize() throws Exception {
        // Set first so that applyClientSettings() can reach this instance from other threads.
        instance = this;
        tray     = SystemTray.getSystemTray();
        trayIcon = new TrayIcon(loadIcon(), "SquirrelCraft");
        trayIcon.setImageAutoSize(true);
        trayIcon.setPopupMenu(buildMenu());
        // Adding the icon throws if the platform has no system tray, which aborts initialize()
        // before the panel is created.
        tray.add(trayIcon);
        // Apply always-on-top state, then initialize the portal panel window.
        chromiumWindowManager.setTopmost(true);
        chromiumWindowManager.initialize("https://minecraft.portal.example/", msg -> notify(msg, TrayIcon.MessageType.INFO));
    }

    private Image loadIcon() {
        // Try classpath first (works both in IDE and inside JAR)
        try {
            // getResourceAsStream returns null when the image is not on the classpath; the stream
            // is closed either way.
            try (InputStream is = TrayManager.class.getResourceAsStream("/res/img/sq1.png")) {
                if (is != null) return ImageIO.read(is);
            }
        } catch (Exception ignored) {}

        // Try file paths (for development / extracted install)
        String[] candidates = {
            "SquirrelCraft/res/img/sq1.png",
            "res/img/sq1.png",
        };
        // These relative paths are resolved against the current working directory.
        for (String path : candidates) {
            File f = new File(path);
            if (f.exists()) {
                try { return ImageIO.read(f); } catch (Exception ignored) {}
            }
        }
        return fallbackIcon();
    }

    /**
     * A 32×32 filled circle with an outline, inset by 2px on each side so the stroke is not
     * clipped.
     */
    private Image fallbackIcon() {
        int size = 32;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF0, 0x8A, 0x24));
        g.fillOval(2, 2, size - 4, size - 4);
        g.setColor(new Color(0xD4, 0xAF, 0x37));
        g.setStroke(new BasicStroke(1.5f));
        g.drawOval(2, 2, size - 4, size - 4);
        g.dispose();
        return img;
    }

    /**
     * The menu reads the login state and the static flags at build time, so refreshMenu() must run
     * after any of them changes.
     */
    public PopupMenu buildMenu() {
        PopupMenu menu = new PopupMenu();

        if (AuthManager.isLoggedIn()) {
            // Greeting
            MenuItem who = new MenuItem("✦ " + AuthManager.getLoggedInUser());
            who.setEnabled(false);
            menu.add(who);
            menu.addSeparator();

            // Logout — shown only when allowed by the client settings
            if (logoutAllowed) {
                MenuItem logout = new MenuItem("Logout");
                logout.addActionListener(e -> doLogout());
                menu.add(logout);
                menu.addSeparator();
            }

            // Clean foreign mods — toggle
            CheckboxMenuItem cleanItem = new CheckboxMenuItem("Clean foreign mods");
            cleanItem.setState(cleanForeignMods);
            // The listener writes the static flag that isCleanForeignMods() returns, so the change
            // takes effect without rebuilding the menu.
            cleanItem.addItemListener(e -> cleanForeignMods = cleanItem.getState());
            menu.add(cleanItem);

        } else {
            MenuItem login = new MenuItem("Login…");
            login.addActionListener(e -> showLoginDialog());
            menu.add(login);
        }

        menu.addSeparator();

        // Open — opens and focuses the portal panel
        MenuItem open = new MenuItem("Open");
        open.addActionListener(e -> openPortal());
        menu.add(open);

        menu.addSeparator();

        // Create New Account — opens the signup page in the default browser
        MenuItem signUp = new MenuItem("Create New Account");
        signUp.addActionListener(e -> openBrowser("https://www.portal.example/portal/signup.html"));
        menu.add(signUp);

        menu.addSeparator();

        // Notifications — toggle. When ON, tray balloon messages are shown.
        CheckboxMenuItem notifItem = new CheckboxMenuItem("Notifications");
        notifItem.setState(notificationsEnabled);
        notifItem.addItemListener(e -> notificationsEnabled = notifItem.getState());
        menu.add(notifItem);

        menu.addSeparator();

        // About... — info window
        MenuItem about = new MenuItem("About...");
        about.addActionListener(e -> SwingUtilities.invokeLater(() -> new AboutDialog().setVisible(true)));
        menu.add(about);

        // Exit — shown only when allowed by the client settings
        if (exitAllowed) {
            menu.addSeparator();
            MenuItem exit = new MenuItem("Exit");
            exit.addActionListener(e -> doExit());
            menu.add(exit);
        }

        return menu;
    }

    public void refreshMenu() {
        if (trayIcon != null) trayIcon.setPopupMenu(buildMenu());
    }

    // ── Login ──────────────────────────────────────────────────────────────

    public void showLoginDialog() {
        SwingUtilities.invokeLater(() -> {
            // Pause the auto-login retry while the login dialog is open.
            AutoLoginManager mgr = autoLoginManager;
            if (mgr != null) mgr.pause();
            LoginDialog dlg = new LoginDialog(this);
            // Resume on close if the user gave up without logging in (Cancel / X). A
            // successful login clears autoLoginManager via stopAutoLogin(), so the
            // null-check below suppresses the resume in that case.
            dlg.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    AutoLoginManager m = autoLoginManager;
                    // Resumes only if the user closed the dialog without signing in.
                    if (m != null && !AuthManager.isLoggedIn()) m.resume();
                }
            });
            dlg.setVisible(true);
        });
    }

    /** Starts an auto-login retry with the given credentials, replacing any pending one. */
    public void startAutoLogin(String user, String pass) {
        // Any pending retry is stopped first, so only one auto-login runs at a time.
        stopAutoLogin();
        autoLoginManager = new AutoLoginManager(this, user, pass);
        autoLoginManager.start();
    }

    private void stopAutoLogin() {
        AutoLoginManager mgr = autoLoginManager;
        if (mgr != null) { mgr.stop(); autoLoginManager = null; }
    }

    public void onLoginSuccess(String user, String password) {
        // Auto-login is stopped before the services start. SlotWatcher must exist before
        // DirectControlPoller, which takes it as a dependency.
        stopAutoLogin();
        AuthManager.startRefresher(user, password);

        modSyncer = new ModSyncer(this);
        modSyncer.start();

        selfUpdater = new SelfUpdater(this);
        selfUpdater.start();

        heartbeatManager = new HeartbeatManager();
        heartbeatManager.start(user);

        scheduleManager = new ScheduleManager();
        scheduleManager.start(user);

        slotWatcher = new SlotWatcher(chromiumWindowManager, user);
        slotWatcher.start();

        directControlPoller = new DirectControlPoller(chromiumWindowManager, slotWatcher);
        directControlPoller.start(user);

        rerunPoller = new RerunPoller(chromiumWindowManager, user);
        rerunPoller.start();

        refreshMenu();
        // Notifications are off by default, so this message is shown only once the user has
        // enabled them.
        notify("Signed in as " + user, TrayIcon.MessageType.INFO);
    }

    // Shows a tray notification for a failed login.
    public void onLoginFailed(String error) {
        notify("Login failed: " + (error != null ? error : "unknown error"), TrayIcon.MessageType.ERROR);
    }

    // ── Logout ─────────────────────────────────────────────────────────────

    private void doLogout() {
        // Services are stopped in the reverse of their start order, so DirectControlPoller stops
        // before the SlotWatcher it uses.
        if (rerunPoller         != null) { rerunPoller.stop();         rerunPoller         = null; }
        if (directControlPoller != null) { directControlPoller.stop(); directControlPoller = null; }
        if (slotWatcher         != null) { slotWatcher.stop();         slotWatcher         = null; }
        if (scheduleManager     != null) { scheduleManager.stop();     scheduleManager     = null; }
        if (heartbeatManager    != null) { heartbeatManager.stop();    heartbeatManager    = null; }
        if (selfUpdater         != null) { selfUpdater.stop();         selfUpdater         = null; }
        if (modSyncer           != null) { modSyncer.stop();           modSyncer           = null; }

        // Reset locked-down state and restore tray icon
        boolean wasHidden = trayHidden;
        logoutAllowed = false;
        exitAllowed   = false;
        trayHidden    = false;
        // tray.add throws if the icon is already in the tray; that is ignored here.
        if (wasHidden) { try { tray.add(trayIcon); } catch (Exception ignored) {} }

        AuthManager.signOut();
        CredentialStore.clear();
        refreshMenu();
        notify("Logged out", TrayIcon.MessageType.INFO);
    }

    // ── Portal / browser ───────────────────────────────────────────────────

    private void openBrowser(String url) {
        try { Desktop.getDesktop().browse(URI.create(url)); }
        catch (Exception e) { notify("Cannot open browser", TrayIcon.MessageType.ERROR); }
    }

    private void doExit() {
        try {
            Files.createDirectories(Path.of(AppConfig.CONFIG_DIR));
            // The marker is written before exit; a failed write is ignored so that exit still
            // happens.
            Files.writeString(Path.of(AppConfig.STOP_MARKER_FILE), "intentional");
        } catch (Exception ignored) {}
        System.exit(0);
    }

    /**
     * Applies client-behaviour settings. The flags are updated right away; tray icon
     * and menu changes run on the EDT and are skipped if not yet initialised.
     */
    static void applyClientSettings(Boolean newLogoutAllowed, Boolean newExitAllowed, Boolean newTrayHidden) {
        // A null argument leaves that setting unchanged.
        if (newLogoutAllowed != null) logoutAllowed = newLogoutAllowed;
        if (newExitAllowed   != null) exitAllowed   = newExitAllowed;
        SwingUtilities.invokeLater(() -> {
            TrayManager inst = instance;
            if (inst == null) return;
            if (newTrayHidden != null) {
                // Unlike the other two flags, trayHidden is only updated on the EDT, and only once
                // an instance exists.
                trayHidden = newTrayHidden;
                if (inst.trayIcon != null) {
                    if (newTrayHidden) {
                        inst.tray.remove(inst.trayIcon);
                    } else {
                        try { inst.tray.add(inst.trayIcon); } catch (Exception ignored) {}
                    }
                }
            }
            inst.refreshMenu();
        });
    }

    private void openPortal() {
        // Runs on its own thread so the menu action does not block the EDT while the panel opens.
        new Thread(() -> {
            try {
                chromiumWindowManager.openOrFocus("https://minecraft.portal.example/");
            } catch (Exception e) {
                SwingUtilities.invokeLater(() ->
                        notify("Cannot open portal: " + e.getMessage(), TrayIcon.MessageType.ERROR));
            }
        }, "portal-opener").start();
    }

    // ── Notifications ──────────────────────────────────────────────────────

    public void showNotification(String msg) { notify(msg, TrayIcon.MessageType.INFO); }

    private void notify(String msg, TrayIcon.MessageType type) {
        // While notifications are off, messages are dropped without a trace, including login
        // errors.
        if (trayIcon != null && notificationsEnabled) trayIcon.displayMessage("SquirrelCraft", msg, type);
    }
}
