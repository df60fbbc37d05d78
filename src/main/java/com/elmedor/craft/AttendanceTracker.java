package com.elmedor.craft;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

/** One attendance segment of a class slot: noted when the slot starts, posted when it ends. */
public class AttendanceTracker {

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final Map<String, Object> record = new LinkedHashMap<>();

    private AttendanceTracker() {}

    public static AttendanceTracker begin(String email, Object entry, LocalDate date) {
        AttendanceTracker t = new AttendanceTracker();
        t.record.put("email", email);
        t.record.put("entryId", Json.str(entry, "entryId"));
        t.record.put("courseName", Json.str(entry, "courseName"));
        t.record.put("date", date.toString());
        t.record.put("start", LocalTime.now().format(TIME_FMT));
        return t;
    }

    /** Posts the segment with the end time; with async false it waits for the answer. */
    public void finish(HttpClient http, boolean async) {
        record.put("end", LocalTime.now().format(TIME_FMT));
        HttpRequest req = AuthManager.request("/attendance", record);
        try {
            if (async) http.sendAsync(req, HttpResponse.BodyHandlers.discarding());
            else http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            DailyLog.CLIENT.log("attendance", "Cannot post " + record + ": " + e);
        }
    }
}
