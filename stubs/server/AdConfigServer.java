// Stand-in for the app's servers (the ad-config and IP look-up the welcome screen fetches, and the
// revenue report endpoint of AdRevenueReporter). Not part of the app: a separate program, run with
//   java stubs/server/AdConfigServer.java [port] [config.json]
// (defaults 8765 and stubs/server/ad-config.json). The app reaches it through
// R.string.server_base_url. Every revenue report received is printed, kept for GET /reports and
// appended to target/revenue-reports.jsonl.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdConfigServer {
    static final List<String> reports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path config = Paths.get(args.length > 1 ? args[1] : "stubs/server/ad-config.json");
        Path log = Paths.get("target", "revenue-reports.jsonl");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // IP look-up: the caller's own address.
        server.createContext("/ip", ex -> send(ex, 200,
                "{\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}"));
        // Ad configuration, read from the file on every request.
        server.createContext("/config", ex -> send(ex, 200, new String(Files.readAllBytes(config), StandardCharsets.UTF_8)));
        // Revenue reports: recorded, answered with code 0.
        server.createContext("/calculator/api/v1/adrevenuerecord", ex -> {
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"code\":405}");
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            reports.add(body);
            System.out.println("revenue report: " + body);
            try {
                Files.createDirectories(log.getParent());
                Files.write(log, (body + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                System.out.println("revenue report not written to " + log + ": " + e);
            }
            send(ex, 200, "{\"code\":0,\"msg\":\"ok\"}");
        });
        // The reports received so far, as a JSON array.
        server.createContext("/reports", ex -> send(ex, 200, "[" + String.join(",", reports) + "]"));
        server.start();
        System.out.println("AdConfigServer listening on http://localhost:" + port + "/ (config " + config + ")");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
