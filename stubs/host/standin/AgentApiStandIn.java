package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the filtering vendor's agent API, which can't be had here: a small HTTP server (JDK
 * only) on loopback. POST /RegisterUserAgent registers an agent: no key gives the default site, a
 * known site key its site (sites.properties beside this file), an unknown key is refused; the agent
 * gets a new UUID as client id. POST /v1/user_agents/{client_id}/sync answers the site of a
 * registered agent and refuses an unknown one. Each request it handled is printed.
 */
public class AgentApiStandIn {
    private static final Pattern SECRET_KEY = Pattern.compile("\"secret_key\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SYNC_PATH = Pattern.compile("/v1/user_agents/([^/]+)/sync");

    private final HttpServer server;
    private final Properties sites = new Properties();
    private final Map<String, String> siteOfAgent = new ConcurrentHashMap<>();

    public AgentApiStandIn(int port) throws IOException {
        try (InputStream in = AgentApiStandIn.class.getResourceAsStream("sites.properties")) {
            sites.load(in);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to point the app at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        Matcher sync = SYNC_PATH.matcher(path);
        int status;
        String answer;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            answer = "POST only";
        } else if (path.equals("/RegisterUserAgent")) {
            Matcher key = SECRET_KEY.matcher(body);
            String siteId = sites.getProperty(key.find() ? key.group(1) : "default");
            if (siteId == null) {
                status = 403;
                answer = "Unknown site key";
            } else {
                String clientId = UUID.randomUUID().toString();
                siteOfAgent.put(clientId, siteId);
                status = 200;
                answer = "{\"success\":true,\"id\":\"" + clientId + "\",\"site_id\":" + siteId + "}";
            }
        } else if (sync.matches() && siteOfAgent.containsKey(sync.group(1))) {
            status = 200;
            answer = "{\"success\":true,\"site_id\":" + siteOfAgent.get(sync.group(1)) + "}";
        } else if (sync.matches()) {
            status = 404;
            answer = "Unknown agent";
        } else {
            status = 404;
            answer = "Not found";
        }
        System.out.println("[agent API stand-in] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + answer);

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Runs the stand-in on the port given as the first argument (default 8080) until stopped. */
    public static void main(String[] args) throws IOException {
        AgentApiStandIn api = new AgentApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Agent API stand-in at " + api.url());
    }
}
