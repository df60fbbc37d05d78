package com.elmedor.craft;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A task repeated on a daemon thread, as in SlotWatcher.start(). The services extend it; a failed
 * run is logged to client.log and the next run goes ahead.
 */
class Poller {

    interface Task { void run() throws Exception; }

    private volatile ScheduledExecutorService scheduler;

    void schedule(String name, long delaySecs, long periodSecs, Task task) {
        // Stopping first means a second start never leaves two schedulers polling.
        stop();
        ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name); t.setDaemon(true); return t;
        });
        s.scheduleAtFixedRate(() -> {
            try { task.run(); }
            catch (Exception e) { DailyLog.CLIENT.log(name, "Failed: " + e); }
        }, delaySecs, periodSecs, TimeUnit.SECONDS);
        scheduler = s;
    }

    public void stop() {
        ScheduledExecutorService s = scheduler;
        if (s != null) { s.shutdownNow(); scheduler = null; }
    }
}
