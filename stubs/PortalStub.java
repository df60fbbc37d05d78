// Stands in for the portal's server: serves a folder's JSON files to the client on 127.0.0.1.
//   java stubs/PortalStub.java DIR PORT
// POST /login checks DIR/users.properties (email=password) and issues a token; every other call
// needs one. GET /X answers DIR/X.json (or {}); POST /X appends its body as a line to DIR/X.log and
// answers DIR/X.json (or {}); GET /files/P serves DIR/files/P.

import com.sun.net.httpserver.HttpServer;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalStub {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            int status = 200;
            byte[] out;
            try {
                if (path.equals("/login")) {
                    Properties users = new Properties();
                    try (Reader r = Files.newBufferedReader(dir.resolve("users.properties"))) { users.load(r); }
                    String password = field(body, "password");
                    if (password != null && password.equals(users.getProperty(String.valueOf(field(body, "email"))))) {
                        String token = UUID.randomUUID().toString();
                        tokens.add(token);
                        out = ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
                    } else {
                        status = 401;
                        out = "{\"error\":\"Wrong email or password\"}".getBytes(StandardCharsets.UTF_8);
                    }
                } else if (!tokens.contains(auth.replace("Bearer ", ""))) {
                    status = 401;
                    out = "{\"error\":\"Not signed in\"}".getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/files/")) {
                    out = Files.readAllBytes(dir.resolve(path.substring(1)));
                } else {
                    String name = path.substring(1);
                    if (ex.getRequestMethod().equals("POST")) {
                        Files.writeString(dir.resolve(name + ".log"), body + "\n",
                                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    Path answer = dir.resolve(name + ".json");
                    out = Files.exists(answer) ? Files.readAllBytes(answer) : "{}".getBytes(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                status = 404;
                out = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        System.out.println("Portal stand-in on http://127.0.0.1:" + args[1] + " serving " + dir);
    }

    // A string field of a flat JSON object.
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
