/*
 * Stand-in for the race-results server that GPSTracker uploads a finish time to, which can't be
 * had here. Start it with `java stubs/RaceResultsServer.java PORT`: it listens on 127.0.0.1 and
 * serves POST /app/event/register_result with the form fields email, password and time.
 */

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RaceResultsServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/event/register_result", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new HashMap<>();
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String email = form.getOrDefault("email", "");
            String time = form.getOrDefault("time", "");

            List<String> errors = new ArrayList<>();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                errors.add("Invalid email address.");
            }
            if (!time.matches("\\d{1,9}") || Integer.parseInt(time) == 0) {
                errors.add("Time must be a whole number of seconds above 0.");
            }

            String reply;
            if (errors.isEmpty()) {
                System.out.println("recorded " + email + " " + time);
                reply = "{\"success\":\"true\"}";
            } else {
                reply = "{\"success\":\"false\",\"errors\":[\"" + String.join("\",\"", errors) + "\"]}";
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("race results stub listening on 127.0.0.1:" + port);
    }
}
