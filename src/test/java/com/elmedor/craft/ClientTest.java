/*
 * Tests the client's services end to end against a portal stub run as a child process. The stub
 * serves and logs files in a temporary directory. Each test first signs out and clears that
 * directory, then writes the stub's answers there, drives the client classes, and polls with await
 * for effects in the stub's logs, the client config directory, the mods folder or the child
 * processes. All tests share AuthManager's static sign-in, TrayManager's static settings and the
 * directories that AppConfig reads.
 */
package com.elmedor.craft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs, run against stubs/PortalStub.java on the port of craft.api (see pom.xml). */
class ClientTest {

    /**
     * The reset before each test writes this user with password "pw" as the account the stub
     * accepts.
     */
    static final String USER = "pupil@school.example";
    static final Path CONFIG = Path.of(AppConfig.CONFIG_DIR);
    /**
     * The stub's data directory: tests write answer files here, such as heartbeat.json or
     * rerun.json, and read the stub's logs, such as heartbeat.log and attendance.log.
     */
    static Path portal;
    static Process stub;

    @BeforeAll
    static void startPortal() throws Exception {
        portal = Files.createTempDirectory("portal");
        // The stub listens on the port given in AppConfig.API_BASE, so craft.api must name a port;
        // without one, getPort returns -1.
        int port = URI.create(AppConfig.API_BASE).getPort();
        // Runs the stub as a single-file source program with this JVM's own java binary, sending
        // its output to target/portal.log.
        stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/PortalStub.java", portal.toString(), String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/portal.log")).start();
        // The stub counts as up once a TCP connection to its port succeeds, allowing at most 30 s.
        await(() -> { try (Socket s = new Socket("127.0.0.1", port)) { return true; } catch (Exception e) { return false; } }, 30);
    }

    @AfterAll
    static void stopPortal() { stub.destroy(); }

    @BeforeEach
    void signedOutWithNoPortalData() throws Exception {
        // An earlier test may have left the static token set or the refresher running, and signOut
        // clears both.
        AuthManager.signOut();
        // These come from earlier runs; left in place, "Slot started" lines or a stale schedule
        // would satisfy the awaits too early.
        Files.deleteIfExists(CONFIG.resolve("schedule.log"));
        Files.deleteIfExists(CONFIG.resolve("schedule.json"));
        // Only regular files are removed, so subdirectories such as files stay.
        try (var files = Files.list(portal)) {
            for (Path f : (Iterable<Path>) files::iterator) if (Files.isRegularFile(f)) Files.delete(f);
        }
        write("users.properties", USER + "=pw");
    }

    @Test
    void signInHeartbeatAndLogout() throws Exception {
        // exitAllowed is left out of the answer, and the test later expects it to stay false.
        write("heartbeat.json", "{\"logoutAllowed\":true}");
        TrayManager tray = new TrayManager();
        LoginDialog dialog = new LoginDialog(tray);
        dialog.email.setText(USER);
        dialog.password.setText("wrong");
        // doClick runs on the EDT, but the sign-in itself runs on the sc-login thread, so its
        // result has to be awaited.
        SwingUtilities.invokeAndWait(dialog.login::doClick);
        // This text is the stub's "error" field, which AuthManager.fetch turns into the exception
        // message that the dialog shows.
        await(() -> dialog.error.getText().equals("Wrong email or password"), 10);
        assertFalse(AuthManager.isLoggedIn());

        dialog.password.setText("pw");
        SwingUtilities.invokeAndWait(dialog.login::doClick);
        // logoutAllowed becomes true only when a heartbeat answer has been applied, which shows
        // that the services started after the sign-in.
        await(() -> TrayManager.logoutAllowed, 10);
        assertEquals(USER, CredentialStore.load()[0]);
        assertFalse(TrayManager.exitAllowed);
        assertTrue(Files.readString(portal.resolve("heartbeat.log")).contains("\"email\":\"" + USER + "\""));

        PopupMenu menu = tray.buildMenu();
        // The first menu item names the signed-in user and turns back to "Login…" once signed out.
        assertEquals("✦ " + USER, menu.getItem(0).getLabel());
        item(menu, "Logout").getActionListeners()[0].actionPerformed(null);
        assertFalse(AuthManager.isLoggedIn());
        assertNull(CredentialStore.load());
        assertEquals("Login…", tray.buildMenu().getItem(0).getLabel());
    }

    @Test
    void autoLoginRetriesUntilThePortalAccepts() throws Exception {
        // With no users listed, the stub refuses every sign-in.
        write("users.properties", "");
        TrayManager tray = new TrayManager();
        tray.startAutoLogin(USER, "pw");
        // Two seconds cover the first try, which runs without delay; the next try comes 30 s
        // later.
        Thread.sleep(2000);
        assertFalse(AuthManager.isLoggedIn());
        // From here on the stub accepts the user, and the 40 s wait spans one 30 s retry period.
        write("users.properties", USER + "=pw");
        // onLoginSuccess() has started the services once the heartbeat is posted.
        await(() -> Files.exists(portal.resolve("heartbeat.log")), 40);
        // No heartbeat.json is written in this test, so logoutAllowed is set by hand before the
        // Logout item is used.
        TrayManager.logoutAllowed = true;
        item(tray.buildMenu(), "Logout").getActionListeners()[0].actionPerformed(null);
    }

    @Test
    void slotStartsEndsAndIsRecorded() throws Exception {
        AuthManager.login(USER, "pw");
        String today = "{\"type\":\"once\",\"date\":\"" + LocalDate.now() + "\"}";
        // Three entries: one with the unparseable start "9am", one weekly entry with no days, and
        // e1 today all day with forceOpen on and closable off; the test expects only Redstone to
        // start.
        write("schedule.json", "[{\"entryId\":\"bad\",\"startTime\":\"9am\",\"endTime\":\"23:59\",\"recurrence\":" + today + "},"
                + "{\"entryId\":\"other\",\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"recurrence\":{\"type\":\"weekly\",\"days\":[]}},"
                + "{\"entryId\":\"e1\",\"courseName\":\"Redstone\",\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"recurrence\":" + today
                + ",\"panel\":{\"forceOpen\":true,\"closable\":false}}]");
        ScheduleManager schedule = new ScheduleManager();
        schedule.start(USER);
        Path cached = CONFIG.resolve("schedule.json");
        await(() -> Files.exists(cached), 10);
        ChromiumWindowManager chromium = new ChromiumWindowManager();
        SlotWatcher watcher = new SlotWatcher(chromium, USER);
        watcher.start();
        await(() -> log("schedule.log").contains("Slot started: Redstone"), 10);
        // forceOpen in e1's panel settings has launched the panel.
        assertTrue(chromium.isVisible());

        // Signing out mid-slot records the segment and closes the panel that the slot opened.
        watcher.stop();
        assertFalse(chromium.isVisible());
        // Checked without waiting, so the segment must already be posted when watcher.stop()
        // returns.
        assertTrue(log(portal, "attendance.log").contains("\"entryId\":\"e1\",\"courseName\":\"Redstone\",\"date\":\"" + LocalDate.now() + "\""));
        assertTrue(log(portal, "attendance.log").contains("\"end\":"));

        // The slot changes as direct control ends: both segments are recorded, the second when it ends.
        String slot = "[{\"entryId\":\"%s\",\"courseName\":\"%1$s\",\"startTime\":\"00:00\",\"endTime\":\"23:59\",\"recurrence\":" + today + "}]";
        // String.format fills both %s and %1$s with the same argument, so "e2" becomes both
        // entryId and courseName, and the log line reads "Slot started: e2".
        Files.writeString(cached, String.format(slot, "e2"));
        watcher.start();
        await(() -> log("schedule.log").contains("Slot started: e2"), 10);
        Files.writeString(cached, String.format(slot, "e3"));
        // Checked at once, so reapplying must post the ending segment of e2 before it returns.
        watcher.reapplyCurrentSlot();
        assertTrue(log(portal, "attendance.log").contains("\"entryId\":\"e2\""));
        Files.writeString(cached, "[]");
        // An empty schedule ends e3 at a later watcher check, which is awaited for up to 15 s.
        await(() -> log(portal, "attendance.log").contains("\"entryId\":\"e3\""), 15);
        watcher.stop();

        // A failed fetch keeps the cached schedule.
        AuthManager.signOut();
        // Signed out, no token is sent, and the test expects the fetch to fail and leave the
        // cached "[]" in place.
        schedule.start(USER);
        Thread.sleep(1000);
        schedule.stop();
        assertEquals("[]", Files.readString(cached));
    }

    @Test
    void directControlTakesThePanelAndGivesItBack() throws Exception {
        AuthManager.login(USER, "pw");
        // No ScheduleManager runs in this test, so the schedule written here stays as written.
        Path cached = Files.createDirectories(CONFIG).resolve("schedule.json");
        Files.writeString(cached, "[{\"entryId\":\"d1\",\"courseName\":\"Lesson\",\"startTime\":\"00:00\",\"endTime\":\"23:59\","
                + "\"recurrence\":{\"type\":\"once\",\"date\":\"" + LocalDate.now() + "\"}}]");
        // Only width and height are given, so DirectControlPoller uses its defaults for the
        // position and the flags.
        String override = "{\"url\":\"http://127.0.0.1/lesson\",\"panel\":{\"width\":500,\"height\":400}}";
        write("direct-control.json", override);
        ChromiumWindowManager chromium = new ChromiumWindowManager();
        SlotWatcher watcher = new SlotWatcher(chromium, USER);
        watcher.start();
        await(() -> log("schedule.log").contains("Slot started: Lesson"), 10);
        DirectControlPoller poller = new DirectControlPoller(chromium, watcher);
        poller.start(USER);
        // Checks the real Chromium child's command line, proving that the override's URL and size
        // reached the launch.
        await(() -> panelOpen("--app=http://127.0.0.1/lesson", "--window-size=500,400"), 10);

        // The slot ends as the override does: the panel is hidden and the slot's attendance posted.
        Files.writeString(cached, "[]");
        // "{}" has no url, so the poller clears the override and calls reapplyCurrentSlot, which
        // now finds no slot.
        write("direct-control.json", "{}");
        await(() -> log("schedule.log").contains("No active slot after direct control"), 10);
        assertFalse(chromium.isVisible());
        assertTrue(log(portal, "attendance.log").contains("\"entryId\":\"d1\""));

        // Signing out during an override closes its panel.
        write("direct-control.json", override);
        // The override was cleared, so the same JSON counts as new again and reopens the panel.
        await(chromium::isVisible, 10);
        poller.stop();
        assertFalse(chromium.isVisible());
        watcher.stop();
    }

    @Test
    void rerunOpensThePanelOncePerId() throws Exception {
        AuthManager.login(USER, "pw");
        write("rerun.json", "{\"id\":\"r1\",\"url\":\"http://127.0.0.1/rerun\"}");
        ChromiumWindowManager chromium = new ChromiumWindowManager();
        RerunPoller poller = new RerunPoller(chromium, USER);
        poller.start();
        await(() -> panelOpen("--app=http://127.0.0.1/rerun"), 10);
        // The 11 s sleep spans at least one more 10 s poll with the same id r1, which must not
        // reopen the panel.
        chromium.hideWindow();
        Thread.sleep(11_000);
        poller.stop();
        assertFalse(chromium.isVisible());
    }

    @Test
    void modsSyncAndForeignModsGoOnlyWhenCleaning() throws Exception {
        AuthManager.login(USER, "pw");
        // The mod URL "/files/listed.jar" does not start with "http", so AuthManager puts it under
        // API_BASE, where the stub serves this directory.
        Files.createDirectories(portal.resolve("files"));
        Files.writeString(portal.resolve("files/listed.jar"), "jar");
        write("mods.json", "[{\"name\":\"listed.jar\",\"url\":\"/files/listed.jar\"}]");
        Path mods = Files.createDirectories(Path.of(AppConfig.MODS_DIR));
        // Removes a copy left by an earlier run, so the download can be observed.
        Files.deleteIfExists(mods.resolve("listed.jar"));
        Path foreign = Files.writeString(mods.resolve("foreign.jar"), "x");
        TrayManager tray = new TrayManager();
        ModSyncer syncer = new ModSyncer(tray);
        syncer.start();
        await(() -> Files.exists(mods.resolve("listed.jar")), 10);
        assertTrue(Files.exists(foreign));

        // AWT's setState fires no item event, so the listener is called by hand to pass the new
        // state to TrayManager.
        CheckboxMenuItem clean = (CheckboxMenuItem) item(tray.buildMenu(), "Clean foreign mods");
        clean.setState(true);
        clean.getItemListeners()[0].itemStateChanged(null);
        // Restarting stops the old schedule and runs a pass at once instead of after five minutes.
        syncer.start();
        await(() -> !Files.exists(foreign), 10);
        syncer.stop();
        // Cleaning is switched off again because TrayManager keeps it in static state that later
        // tests would inherit.
        clean.setState(false);
        clean.getItemListeners()[0].itemStateChanged(null);
        // The content "jar" shows that the file is the stub's copy.
        assertEquals("jar", Files.readString(mods.resolve("listed.jar")));
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static void write(String name, String content) throws Exception { Files.writeString(portal.resolve(name), content); }

    /**
     * A missing file reads as "", so an await on contains keeps polling instead of failing.
     */
    static String log(String name) { return log(CONFIG, name); }

    static String log(Path dir, String name) {
        try { return Files.readString(dir.resolve(name)); } catch (Exception e) { return ""; }
    }

    /**
     * A missing item fails the test with an AssertionError instead of returning null.
     */
    static MenuItem item(PopupMenu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) if (label.equals(menu.getItem(i).getLabel())) return menu.getItem(i);
        throw new AssertionError("no menu item " + label);
    }

    // True when a panel process runs with all these switches.
    static boolean panelOpen(String... switches) {
        // Looks only at this JVM's direct children, the stub among them, which never carries the
        // panel switches; a command line the platform does not report counts as empty and matches
        // nothing.
        return ProcessHandle.current().children().anyMatch(p -> {
            String cmd = p.info().commandLine().orElse("");
            for (String s : switches) if (!cmd.contains(s)) return false;
            return true;
        });
    }

    /**
     * Polls every 200 ms and returns at once when the condition already holds. The long literal
     * keeps the deadline from overflowing: for secs 10 it is 10,000,000,000 ns ahead, which does
     * not fit in an int.
     */
    static void await(BooleanSupplier condition, int secs) throws InterruptedException {
        for (long end = System.nanoTime() + secs * 1_000_000_000L; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }
}
