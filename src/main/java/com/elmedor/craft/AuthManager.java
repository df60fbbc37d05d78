package com.elmedor.craft;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

/** The signed-in user and token, and the authorised JSON request that every service uses. */
final class AuthManager {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    private static final Poller REFRESHER = new Poller();

    private static volatile String token;
    private static volatile String user;

    private AuthManager() {}

    /** Signs in at the portal; throws with the portal's error when it refuses. */
    static void login(String email, String password) throws Exception {
        String t = Json.str(call("/login", Map.of("email", email, "password", password)), "token");
        if (t == null) throw new IOException("The portal sent no token");
        token = t;
        user  = email;
    }

    static boolean isLoggedIn() { return token != null; }

    static String getLoggedInUser() { return user; }

    /** Signs in again every 30 minutes, so the token stays fresh. */
    static void startRefresher(String email, String password) {
        REFRESHER.schedule("sc-auth", 30 * 60, 30 * 60, () -> login(email, password));
    }

    static void signOut() {
        REFRESHER.stop();
        token = null;
        user  = null;
    }

    // ── Portal requests ───────────────────────────────────────────────────────

    /** A request to path (under the API base, or a full URL): GET when body is null, else a JSON POST. */
    static HttpRequest request(String path, Object body) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : AppConfig.API_BASE + path))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json");
        String t = token;
        if (t != null) b.header("Authorization", "Bearer " + t);
        return (body == null ? b.GET() : b.POST(HttpRequest.BodyPublishers.ofString(Json.write(body)))).build();
    }

    /** Sends the request; an answer other than 2xx throws with the portal's error. */
    static byte[] fetch(String path, Object body) throws Exception {
        HttpResponse<byte[]> r = HTTP.send(request(path, body), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() / 100 == 2) return r.body();
        String error = null;
        try { error = Json.str(Json.parse(new String(r.body(), StandardCharsets.UTF_8)), "error"); }
        catch (Exception ignored) {}
        throw new IOException(error != null ? error : "HTTP " + r.statusCode());
    }

    /** path with the user's email as its query, for the per-user GET calls. */
    static String forUser(String path, String email) {
        return path + "?email=" + URLEncoder.encode(email, StandardCharsets.UTF_8);
    }

    static Object call(String path, Object body) throws Exception {
        return Json.parse(new String(fetch(path, body), StandardCharsets.UTF_8));
    }

    /** Downloads to a temporary file beside target, then moves it over target, so no reader sees half a file. */
    static void download(String path, Path target) throws Exception {
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        Files.createDirectories(target.getParent());
        Files.write(tmp, fetch(path, null));
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
