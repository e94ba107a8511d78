/*
 * Stand-in for the service broker at the far end of the VPN: it answers the two bodies the app
 * posts to "/", the exit point list (read from a JSON data file on every request, so a test may
 * change the file) and "use this exit point" (an ip from that list succeeds and becomes the
 * exit in use; any other ip, or one the list marks "up": false, is refused). Each address the
 * broker listens on (IPv4, IPv6) is one instance, so each keeps its own exit in use.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServiceBrokerServer extends JsonServer {

    private final Path exitPointsFile;
    /** The ip of the exit point the broker routes through now, or null. */
    public volatile String exitIp = null;

    public ServiceBrokerServer(Path exitPointsFile) {
        this.exitPointsFile = exitPointsFile;
    }

    @Override
    protected Answer answer(String method, String path, String authorization, JsonObject body) {
        JsonObject exitPoints = exitPoints();
        if (body != null && "Resource".equals(body.get("action").getAsString())
                && "Exit Point".equals(body.get("resource").getAsString())) {
            return new Answer(200, exitPoints);
        }
        if (body != null && "Use Exit Point".equals(body.get("action").getAsString())) {
            String ip = body.get("exitIp").getAsString();
            for (JsonElement host : exitPoints.getAsJsonArray("hosts")) {
                JsonObject exitPoint = host.getAsJsonObject();
                boolean up = !exitPoint.has("up") || exitPoint.get("up").getAsBoolean();
                if (up && ip.equals(exitPoint.get("ip").getAsString())) {
                    exitIp = ip;
                    return new Answer(200, NodeApiServer.map("request_status", "success", "exitIp", ip));
                }
            }
            return new Answer(404, NodeApiServer.map("request_status", "refused", "exitIp", ip));
        }
        return new Answer(400, error("Unknown request"));
    }

    private JsonObject exitPoints() {
        try {
            return new JsonParser().parse(new String(Files.readAllBytes(exitPointsFile), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
