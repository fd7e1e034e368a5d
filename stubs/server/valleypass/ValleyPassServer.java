/*
 * Stand-in for the ValleyPass sign-in and payment service, which cannot be had on these machines.
 * It answers what ValleyPassSDK asks for the accounts in a small file (an email and its password
 * a line), keeps its sessions in memory, and always answers unpaid: no KS session is granted.
 *
 * Run from the project's root: java stubs/server/valleypass/ValleyPassServer.java [port] [accounts]
 * (port 8095 and stubs/server/accounts.txt when left out).
 */
package valleypass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValleyPassServer {
    private static final String COOKIE = "VPSESSION";
    /** A key of the SDK's JSON login body and its string value. */
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Map<String, String> accounts = new HashMap<>();
    /** Live sessions: the AuthenticationToken, or the SSO jwt, to the account's email. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ValleyPassServer(int port, String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2 && !parts[0].startsWith("#")) {
                accounts.put(parts[0], parts[1]);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        ValleyPassServer server = new ValleyPassServer(args.length > 0 ? Integer.parseInt(args[0]) : 8095,
                args.length > 1 ? args[1] : "stubs/server/accounts.txt");
        server.start();
        System.out.println("ValleyPass stand-in on http://localhost:" + server.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());
        String session = cookie(exchange);

        if (path.endsWith("/api/v1/session/start/")) {
            Map<String, String> fields = query;
            if ("POST".equals(exchange.getRequestMethod())) {
                fields = new HashMap<>();
                Matcher matcher = FIELD.matcher(body);
                while (matcher.find()) {
                    fields.put(matcher.group(1), unescape(matcher.group(2)));
                }
            }
            String email = fields.get("emailaddress");
            String password = accounts.get(email);
            if (password == null) {
                send(exchange, 200, "{\"ModelErrors\":{\"emailaddress\":\"Unknown email address\"}}");
            } else if (!password.equals(fields.get("password"))) {
                send(exchange, 200, "{\"ModelErrors\":{\"password\":\"Wrong password\"}}");
            } else {
                String token = UUID.randomUUID().toString();
                sessions.put(token, email);
                send(exchange, 200, sessionJson(token));
            }
        } else if (path.contains("/api/v1/session/setcookie/")) {
            String token = path.substring(path.lastIndexOf('/') + 1);
            if (sessions.containsKey(token)) {
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
                send(exchange, 200, "{}");
            } else {
                send(exchange, 401, "Unknown token");
            }
        } else if (path.endsWith("/api/v1/session/ksession/")) {
            String token = query.containsKey("apijwttoken") ? query.get("apijwttoken") : session;
            if (token != null && sessions.containsKey(token)) {
                send(exchange, 200, "{\"Status\":1,\"ErrorMessage\":\"No subscription\",\"ModelErrors\":{}}");
            } else {
                send(exchange, 200, "{\"Status\":0,\"ErrorMessage\":\"No active session\",\"ModelErrors\":{}}");
            }
        } else if (path.endsWith("/api/v1/session/terminate/")) {
            if (session != null) {
                sessions.remove(session);
            }
            send(exchange, 200, "{\"Status\":0}");
        } else if (path.endsWith("/login")) {
            Map<String, String> fields = form(body);
            String email = fields.get("email");
            if (email == null) {
                send(exchange, 200, "{\"status\":401,\"status_message\":\"No credentials\",\"errors\":[\"No credentials\"]}");
            } else if (!fields.get("password").equals(accounts.get(email))) {
                send(exchange, 200, "{\"status\":401,\"status_message\":\"Wrong email or password\",\"errors\":[\"Wrong email or password\"]}");
            } else {
                String jwt = UUID.randomUUID().toString();
                sessions.put(jwt, email);
                send(exchange, 200, "{\"status\":200,\"messages\":[\"Logged in\"],\"data\":{\"jwt\":\"" + jwt
                        + "\",\"user\":{\"email\":" + quote(email) + "}}}");
            }
        } else if (path.endsWith("/logout")) {
            send(exchange, 200, "{\"status\":200,\"messages\":[\"Logged out\"]}");
        } else if (path.equals("/profile")) {
            String email = session == null ? null : sessions.get(session);
            page(exchange, "Profile", email == null ? "Not logged in" : "Logged in as " + email);
        } else if (path.equals("/forgot-password") || path.equals("/subscribe")) {
            page(exchange, path.substring(1), "This is the ValleyPass stand-in.");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /** The session that a login starts. */
    private String sessionJson(String token) {
        return "{\"AuthenticationToken\":\"" + token + "\",\"CurrentCustomerSession\":{\"Email\":"
                + quote(sessions.get(token)) + "},\"ModelErrors\":{}}";
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    /** Reads a JSON string's content as Gson writes it: backslash escapes and \\uXXXX. */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void page(HttpExchange exchange, String title, String text) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text.replace("<", "&lt;") + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }
}
