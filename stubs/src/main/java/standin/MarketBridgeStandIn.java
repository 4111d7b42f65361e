// Stand-in for the local market bridge (127.0.0.1:8787) that the mod's MarketBridge posts to; not the real program.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class MarketBridgeStandIn extends StandInServer {
    public static final int DEFAULT_PORT = 8787;
    private static final Set<String> KEPT_PATHS =
        Set.of("/v1/market/listings", "/v1/market/chat", "/v1/market/leaderboard/session");

    private final Map<String, Deque<JsonElement>> kept = new HashMap<>();
    private final JsonObject toggles = new JsonObject();

    private MarketBridgeStandIn(int port) throws IOException {
        super("bridge", port);
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static MarketBridgeStandIn start(int port) throws IOException {
        MarketBridgeStandIn s = new MarketBridgeStandIn(port);
        s.begin();
        return s;
    }

    @Override
    synchronized Reply handle(String method, String path, Map<String, String> query, String body) {
        if (path.equals("/v1/market/toggles")) {
            if (method.equals("GET")) {
                return new Reply(200, toggles.deepCopy());
            }
            if (method.equals("POST")) {
                object(body).entrySet().forEach(e -> toggles.add(e.getKey(), e.getValue()));
                Reply r = ok();
                r.body().getAsJsonObject().add("toggles", toggles.deepCopy());
                return r;
            }
            return fail(405, "method not allowed");
        }
        if (KEPT_PATHS.contains(path)) {
            if (method.equals("GET")) {
                return items(kept.get(path));
            }
            if (method.equals("POST")) {
                keep(kept, path, object(body));
                return ok();
            }
            return fail(405, "method not allowed");
        }
        return fail(404, "not found");
    }
}
