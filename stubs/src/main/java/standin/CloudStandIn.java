// Stand-in for the cloud (agent pairing, intent queue, market sync) that the mod reaches through cloud.json's cloudUrl; not the real service.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CloudStandIn extends StandInServer {
    public static final int DEFAULT_PORT = 8788;
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String ALNUM = UPPER + "abcdefghijklmnopqrstuvwxyz";
    private static final Set<String> KEPT_PATHS = Set.of("/api/agent/market-sync", "/api/agent/market-session");
    private static final SecureRandom RND = new SecureRandom();

    private String pairCode;
    private boolean pairUsed;
    /** Known agent tokens and their queued intents. */
    private final Map<String, Deque<JsonObject>> intents = new HashMap<>();
    /** path + " " + token → latest bodies. */
    private final Map<String, Deque<JsonElement>> kept = new HashMap<>();

    private CloudStandIn(int port) throws IOException {
        super("cloud", port);
        newPairCode();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with a fresh pair code. */
    public static CloudStandIn start(int port) throws IOException {
        CloudStandIn s = new CloudStandIn(port);
        s.begin();
        return s;
    }

    /** The current pair code (it may already have been used). */
    public synchronized String pairCode() {
        return pairCode;
    }

    /** Replaces the pair code with a fresh unused one, prints it and returns it. */
    public synchronized String newPairCode() {
        pairCode = random(UPPER, 6);
        pairUsed = false;
        System.out.println("[cloud] pair code " + pairCode);
        return pairCode;
    }

    public synchronized boolean knownToken(String token) {
        return token != null && intents.containsKey(token);
    }

    private static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    @Override
    synchronized Reply handle(String method, String path, Map<String, String> query, String body) {
        switch (path) {
            case "/api/agent/pair":
                return method.equals("PUT") ? pair(object(body)) : fail(405, "method not allowed");
            case "/api/agent/intents":
                if (method.equals("GET")) {
                    return drain(query.get("agentToken"));
                }
                return method.equals("POST") ? queue(object(body)) : fail(405, "method not allowed");
            default:
                if (!KEPT_PATHS.contains(path)) {
                    return fail(404, "not found");
                }
                if (method.equals("GET")) {
                    String token = query.get("agentToken");
                    return knownToken(token) ? items(kept.get(path + " " + token)) : unknownToken();
                }
                if (method.equals("POST")) {
                    JsonObject o = object(body);
                    String token = str(o, "agentToken");
                    if (!knownToken(token)) {
                        return unknownToken();
                    }
                    keep(kept, path + " " + token, o);
                    return ok();
                }
                return fail(405, "method not allowed");
        }
    }

    private Reply pair(JsonObject o) {
        String code = str(o, "pairCode");
        if (pairUsed || code == null || !code.trim().toUpperCase(Locale.ROOT).equals(pairCode)) {
            return fail(404, "Unknown or used pair code");
        }
        pairUsed = true;
        String token = random(ALNUM, 32);
        intents.put(token, new ArrayDeque<>());
        Reply r = ok();
        r.body().getAsJsonObject().addProperty("agentToken", token);
        return r;
    }

    private Reply queue(JsonObject o) {
        String token = str(o, "agentToken");
        if (!knownToken(token)) {
            return unknownToken();
        }
        String actionId = str(o, "actionId");
        if (actionId == null || actionId.isBlank()) {
            throw new BadRequest("actionId required");
        }
        JsonElement params = o.get("params");
        if (params != null && !params.isJsonNull() && !params.isJsonObject()) {
            throw new BadRequest("params must be an object");
        }
        JsonObject intent = new JsonObject();
        intent.addProperty("actionId", actionId);
        if (str(o, "adapterId") != null) {
            intent.addProperty("adapterId", str(o, "adapterId"));
        }
        intent.add("params", params != null && params.isJsonObject() ? params.deepCopy() : new JsonObject());
        Deque<JsonObject> q = intents.get(token);
        q.addLast(intent);
        Reply r = ok();
        r.body().getAsJsonObject().addProperty("queued", q.size());
        return r;
    }

    private Reply drain(String token) {
        if (!knownToken(token)) {
            return unknownToken();
        }
        Deque<JsonObject> q = intents.get(token);
        JsonArray a = array(q);
        q.clear();
        JsonObject o = new JsonObject();
        o.add("intents", a);
        return new Reply(200, o);
    }

    private static Reply unknownToken() {
        return fail(401, "unknown token");
    }
}
