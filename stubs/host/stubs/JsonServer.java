/*
 * Stand-in host part: the HTTPS plumbing the node API and service broker stand-ins share. Each
 * request is handed to the stand-in as (method, path, Authorization header, JSON body) and its
 * answer (status, JSON) is sent back.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public abstract class JsonServer implements HttpHandler {

    protected static final Gson GSON = new Gson();
    /** How many requests each path has had. */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();

    /** One answer: an HTTP status and the object sent as JSON. */
    public static class Answer {
        final int status;
        final Object body;

        public Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    protected abstract Answer answer(String method, String path, String authorization, JsonObject body);

    public void listen(SSLContext context, String ip, int port) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(ip), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in " + ip + ":" + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this);
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JsonObject body = text.isEmpty() ? null : new JsonParser().parse(text).getAsJsonObject();
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (RuntimeException e) {
            answer = new Answer(400, error(String.valueOf(e)));
        }
        byte[] bytes = GSON.toJson(answer.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }
}
