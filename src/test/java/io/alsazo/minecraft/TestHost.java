package io.alsazo.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/**
 * The mod in the stand-in host, as a user starts it: fabric.mod.json, both entrypoints, the client
 * tick. Each test class runs in its own JVM (surefire reuseForks=false), so it boots once.
 */
public final class TestHost {
    public static final Path DIR;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    static {
        try {
            DIR = Files.createTempDirectory("alsazo-test");
            Files.createDirectories(config(""));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private TestHost() {}

    public static Minecraft boot() {
        return Main.boot(DIR);
    }

    /** A file under the game dir's config/alsazo. */
    public static Path config(String name) {
        return DIR.resolve("config").resolve("alsazo").resolve(name);
    }

    public static void cmd(String... lines) {
        for (String line : lines) Main.run(line);
    }

    /** Writes a chest file for {@code open} and returns its path. */
    public static String chest(String name, String json) {
        try {
            return Files.writeString(DIR.resolve(name), json).toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<String> printed(String prefix) {
        return Main.OUTPUT.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    /** A request to the mod's API at {@code path}, or to a stand-in when {@code path} is a whole URL. */
    public static HttpResponse<String> http(String method, String path, String body, String... headers) {
        try {
            String url = path.startsWith("http") ? path : "http://127.0.0.1:" + AlsazoMod.BRIDGE_PORT + path;
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
            if (headers.length > 0) b.headers(headers);
            return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JsonObject getJson(String path) {
        return JsonParser.parseString(http("GET", path, null).body()).getAsJsonObject();
    }

    /** Waits up to {@code ms} for the condition while the client ticks. */
    public static boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
