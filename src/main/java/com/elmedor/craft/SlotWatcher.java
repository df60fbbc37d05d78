/*
 * Polls a locally stored JSON schedule on one background thread and, on each poll, picks the first
 * entry whose time window and recurrence match the current moment. When the matching entry
 * changes, it closes the previous attendance segment, points the Chromium panel at the entry's URL
 * and layout, and begins a new tracker. When nothing matches, it closes the segment and restores
 * the panel. check() and reapplyCurrentSlot() are synchronized, so the poll and an outside reapply
 * never interleave while sharing activeEntryId, tracker and openedBySlot. stop() shuts the thread
 * down, waits for it, then finishes attendance and releases the panel.
 */
package com.elmedor.craft;

import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Polls the locally cached schedule every 10 seconds.
 * When a slot is active:
 *   - Sets window to the course URL
 *   - Applies panel position/size
 *   - Supports forceOpen to open the panel if closed
 *   - Hides the panel when the slot ends (only if it was opened by this slot)
 */
public class SlotWatcher {

    /**
     * Re-read on every poll, so edits to the file take effect within one interval; a missing file
     * means no slot is active.
     */
    private static final Path SCHEDULE_FILE =
            Paths.get(AppConfig.CONFIG_DIR, "schedule.json");

    // Debug log file in the config directory.
    private static final DailyLog LOG =
            DailyLog.forFile(Paths.get(AppConfig.CONFIG_DIR, "schedule.log"), 7);

    /**
     * A slot's start or end is noticed up to this many seconds late.
     */
    private static final int POLL_SECS = 10;

    /**
     * Times need two-digit hours, e.g. "09:05"; "9:05" fails to parse and that entry is skipped.
     */
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm");

    private final ChromiumWindowManager chromium;
    private final String email;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Volatile because start() and stop() may run on a different thread than the one that replaced
     * the scheduler.
     */
    private volatile ScheduledExecutorService scheduler;

    /**
     * entryId of the slot currently applied, or null. Each poll compares its match against this,
     * so applySlot runs once per slot rather than every 10 seconds.
     */
    private volatile String activeEntryId = null;
    /**
     * True only when applySlot itself made a hidden panel visible; exitSlot hides the panel only
     * then, so a panel the user opened stays open.
     */
    private boolean openedBySlot = false;
    private Object activeEntry = null;

    // Attendance tracking for the currently active slot.
    private AttendanceTracker tracker = null;
    private Thread shutdownHook;

    public SlotWatcher(ChromiumWindowManager chromium, String email) {
        this.chromium = chromium;
        this.email    = email;
    }

    public void start() {
        // Stopping first keeps a repeated start() from leaving two pollers and two shutdown hooks
        // behind.
        stop();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sc-slot"); t.setDaemon(true); return t;
        });
        // Initial delay 0, so the first check runs right away instead of after one interval.
        scheduler.scheduleAtFixedRate(this::check, 0, POLL_SECS, TimeUnit.SECONDS);

        // On JVM shutdown, finish any attendance segment that is still open; stop() removes the hook.
        shutdownHook = new Thread(() -> {
            if (tracker != null) tracker.finish(http, false);
        }, "sc-attendance-shutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    public void stop() {
        ScheduledExecutorService s = scheduler;
        // shutdownNow cancels future polls and interrupts one in progress.
        if (s != null) { s.shutdownNow(); scheduler = null; }
        // A check() still running could begin a segment after the one finished below.
        try { if (s != null) s.awaitTermination(10, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (shutdownHook != null) { Runtime.getRuntime().removeShutdownHook(shutdownHook); shutdownHook = null; }
        finishAttendance();
        // Signing out ends the slot's hold on the panel.
        if (activeEntryId != null) exitSlot();
        // Cleared so a later start() treats the first matching entry as a new slot.
        activeEntryId  = null;
        activeEntry    = null;
        openedBySlot   = false;
    }

    // ── Core check ────────────────────────────────────────────────────────────

    private synchronized void check() {
        try {
            List<Object> entries = loadSchedule();
            Object active = findActiveEntry(entries);

            if (active != null) {
                String eid = Json.str(active, "entryId");
                // An entry without entryId never becomes active. The same entryId on later polls
                // leaves panel and tracker untouched.
                if (eid != null && !eid.equals(activeEntryId)) {
                    // Entry changed (or new slot started)
                    if (activeEntryId != null) finishAttendance();   // close previous segment
                    // Runs before activeEntryId is set, so if it throws, the catch below leaves
                    // the old id and the next poll retries the slot.
                    applySlot(active);
                    activeEntryId = eid;
                    activeEntry   = active;
                    tracker       = AttendanceTracker.begin(email, active, LocalDate.now());
                }
            } else if (activeEntryId != null) {
                // Slot ended
                finishAttendance();
                exitSlot();
                activeEntryId = null;
                activeEntry   = null;
            }
        } catch (Exception e) {
            // Catching here matters because scheduleAtFixedRate cancels all future runs once a
            // task throws.
            log("Check error: " + e.getMessage());
        }
    }

    /** Close the current attendance segment, if any. */
    private void finishAttendance() {
        // The field is cleared before finish(), so a second call in quick succession finds null
        // and finishes nothing twice.
        AttendanceTracker t = tracker;
        tracker = null;
        if (t != null) t.finish(http, false);
    }

    private void applySlot(Object entry) {
        String url = Json.str(entry, "courseUrl");
        if (url == null || url.isEmpty()) url = "https://minecraft.portal.example/";

        Object panel = Json.get(entry, "panel");
        // Numbers arrive as Double: a width of 400.0 becomes 400, while a missing or string width
        // falls back to 320.
        String pos    = strOr(Json.str(panel, "position"), "top-right");
        int    width  = intOr(Json.get(panel, "width"),  320);
        int    height = intOr(Json.get(panel, "height"), 240);
        // forceOpen defaults to false, the other three to true when the key is absent; any present
        // value other than boolean true counts as false.
        boolean force       = boolVal(Json.get(panel, "forceOpen"));
        boolean closable    = boolValDef(Json.get(panel, "closable"),    true);
        boolean minimizable = boolValDef(Json.get(panel, "minimizable"), true);
        boolean resizable   = boolValDef(Json.get(panel, "resizable"),   true);

        String courseName = strOr(Json.str(entry, "courseName"), "");
        log("Slot started: " + courseName + " -> " + url
                + " [" + pos + " " + width + "x" + height
                + (force ? " forceOpen" : "") + (!closable ? " !closable" : "")
                + (!minimizable ? " !minimizable" : "") + (!resizable ? " !resizable" : "") + "]");

        // Navigate to course URL
        chromium.navigateTo(url);

        // Apply panel position + size
        chromium.applyPanel(pos, width, height, closable, minimizable, resizable);

        // Force open if panel is hidden and forceOpen requested
        if (force && !chromium.isVisible()) {
            try {
                chromium.openOrFocus(url);
                // Set only after openOrFocus returns, so a failed open never makes exitSlot hide a
                // panel it did not open.
                openedBySlot = true;
                log("Panel force-opened");
            } catch (Exception e) {
                log("Cannot force-open panel: " + e.getMessage());
            }
        }
    }

    private void exitSlot() {
        log("Slot ended");
        // Reset panel back to its default state
        chromium.resetPanel();
        // Also requires the panel to still be visible, so a panel the user already closed is not
        // hidden again.
        if (openedBySlot && chromium.isVisible()) {
            chromium.hideWindow();
            log("Panel hidden (was opened by slot)");
        }
        openedBySlot = false;
    }

    /**
     * Called after a direct-control override ends so the Chromium panel matches
     * the currently active slot again.
     */
    public synchronized void reapplyCurrentSlot() {
        // Recomputes the slot from the file rather than from activeEntry, so the panel reflects
        // the schedule as it stands now.
        try {
            List<Object> entries = loadSchedule();
            Object active = findActiveEntry(entries);
            if (active != null) {
                String url = Json.str(active, "courseUrl");
                if (url == null || url.isEmpty()) url = "https://minecraft.portal.example/";
                Object panel = Json.get(active, "panel");
                String pos    = strOr(Json.str(panel, "position"), "top-right");
                int    width  = intOr(Json.get(panel, "width"),  320);
                int    height = intOr(Json.get(panel, "height"), 240);
                boolean force     = boolVal(Json.get(panel, "forceOpen"));
                boolean closable  = boolValDef(Json.get(panel, "closable"),    true);
                boolean minimizable = boolValDef(Json.get(panel, "minimizable"), true);
                boolean resizable = boolValDef(Json.get(panel, "resizable"),   true);
                log("Reapplying active slot after direct control: " + strOr(Json.str(active, "courseName"), url));
                chromium.navigateTo(url);
                chromium.applyPanel(pos, width, height, closable, minimizable, resizable);
                // Unlike applySlot, this opens regardless of current visibility and leaves
                // openedBySlot unchanged.
                if (force) {
                    try { chromium.openOrFocus(null); }
                    catch (Exception e) { log("Cannot reopen panel: " + e.getMessage()); }
                }
                // Keep activeEntryId in sync so exitSlot() works correctly when the slot ends; a new
                // slot closes the previous segment and begins its own, as in check().
                String eid = Json.str(active, "entryId");
                // For the same entry only the layout is reapplied and the running tracker
                // continues.
                if (eid != null && !eid.equals(activeEntryId)) {
                    finishAttendance();
                    activeEntryId = eid;
                    activeEntry   = active;
                    tracker       = AttendanceTracker.begin(email, active, LocalDate.now());
                }
            } else {
                // Without an active slot the panel is reset and hidden whether or not the slot
                // opened it.
                log("No active slot after direct control — hiding panel");
                chromium.resetPanel();
                chromium.hideWindow();
                finishAttendance();
                activeEntryId = null;
            }
        } catch (Exception e) {
            log("reapplyCurrentSlot error: " + e.getMessage());
            // Any failure leaves the panel hidden rather than showing unscheduled content.
            chromium.hideWindow();
        }
    }

    // ── Schedule logic ────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private List<Object> loadSchedule() throws Exception {
        // A missing file and JSON that is not an array both give an empty list, which
        // findActiveEntry reads as no active slot.
        if (!Files.exists(SCHEDULE_FILE)) return Collections.emptyList();
        String json = Files.readString(SCHEDULE_FILE);
        Object parsed = Json.parse(json);
        if (!(parsed instanceof List)) return Collections.emptyList();
        return (List<Object>) parsed;
    }

    private Object findActiveEntry(List<Object> entries) {
        LocalDate today = LocalDate.now();
        LocalTime now   = LocalTime.now();
        // getValue() runs 1=Monday to 7=Sunday; modulo 7 maps Sunday 7 to 0 and leaves Monday to
        // Saturday as 1 to 6.
        int todayDow    = today.getDayOfWeek().getValue() % 7;  // 0=Sun

        for (Object entry : entries) {
            String startStr = Json.str(entry, "startTime");
            String endStr   = Json.str(entry, "endTime");
            if (startStr == null || endStr == null) continue;

            LocalTime start, end;
            try {
                start = LocalTime.parse(startStr, TIME_FMT);
                end   = LocalTime.parse(endStr, TIME_FMT);
            } catch (Exception ignored) { continue; }

            // Start is inclusive, end exclusive: for 09:00–10:00, 09:00 matches and 10:00 does
            // not. An entry such as 23:00–01:00 never matches, because no time is both at or after
            // 23:00 and before 01:00.
            if (now.isBefore(start) || !now.isBefore(end)) continue;

            Object rec     = Json.get(entry, "recurrence");
            String recType = Json.str(rec, "type");

            // The date is parsed as ISO yyyy-MM-dd; an unparsable date skips the entry, as does
            // any recurrence type other than once or weekly.
            if ("once".equals(recType)) {
                String date = Json.str(rec, "date");
                if (date == null) continue;
                try {
                    if (today.equals(LocalDate.parse(date))) return entry;
                } catch (Exception ignored) {}

            } else if ("weekly".equals(recType)) {
                List<Object> days = Json.arr(rec, "days");
                boolean match = false;
                for (Object d : days) {
                    // Days must be JSON numbers, e.g. 3.0 for Wednesday; intValue truncates, so
                    // 3.7 also matches Wednesday and strings never match.
                    if (d instanceof Double && ((Double) d).intValue() == todayDow) {
                        match = true; break;
                    }
                }
                if (match) return entry;
            }
        }
        // Entries are checked in file order, so when windows overlap the earlier entry wins.
        return null;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    static String strOr(String s, String def) { return (s != null && !s.isEmpty()) ? s : def; }
    /**
     * Expects the Double that numeric JSON values arrive as; any other type yields the default.
     */
    static int    intOr(Object o, int def) { return o instanceof Double ? ((Double) o).intValue() : def; }
    private static boolean boolVal(Object o) { return Boolean.TRUE.equals(o); }
    /**
     * Only a missing key yields the default; an explicit false or a non-boolean value yields
     * false.
     */
    static boolean boolValDef(Object o, boolean def) { return o == null ? def : Boolean.TRUE.equals(o); }

    private static void log(String msg) { LOG.log("SlotWatcher", msg); }
}
