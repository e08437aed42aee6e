// Stand-in for the Gradle plugin portal, which can't be reached here: a server on localhost keeping
// the artifacts of each new plugin version under FOLDER/pluginId/version/type.
package portal;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class PluginPortal {

    private static final Gson GSON = new Gson();

    private record Artifact(String type, String hash) {
    }

    private record Request(String pluginVersion, List<Artifact> artifacts) {
    }

    private final HttpServer server;
    // used by one handler at a time, on the server's own thread
    private final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

    public PluginPortal(int port, Path folder) throws IOException, NoSuchAlgorithmException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v1/publish/versions/new/", exchange -> newVersion(exchange, folder));
        server.createContext("/upload/", exchange -> upload(exchange, folder));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Plugin portal stand-in at " + new PluginPortal(Integer.parseInt(args[0]), Path.of(args[1])).url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Unlike the real portal, which needs publishing keys, this checks no key or secret.
     */
    private void newVersion(HttpExchange exchange, Path folder) throws IOException {
        String pluginId = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        Request request = GSON.fromJson(new InputStreamReader(exchange.getRequestBody()), Request.class);
        if (Files.exists(folder.resolve(pluginId).resolve(request.pluginVersion()))) {
            respond(exchange, 400, "errorMessage", "Plugin " + pluginId + " version " + request.pluginVersion() + " has already been published");
            return;
        }
        Map<String, String> publishTo = new HashMap<>();
        for (Artifact artifact : request.artifacts()) {
            publishTo.put(artifact.hash(), url() + "/upload/" + pluginId + "/" + request.pluginVersion() + "/" + artifact.type() + "?" + artifact.hash());
        }
        respond(exchange, 200, "publishTo", publishTo);
    }

    private void upload(HttpExchange exchange, Path folder) throws IOException {
        URI uri = exchange.getRequestURI();
        String hash = uri.getQuery();
        byte[] content = exchange.getRequestBody().readAllBytes();
        if (!hash.equals(HexFormat.of().formatHex(sha256.digest(content)))) {
            respond(exchange, 400, "errorMessage", "The upload does not match its hash " + hash);
            return;
        }
        Path target = folder.resolve(uri.getPath().substring("/upload/".length()));
        Files.createDirectories(target.getParent());
        System.out.println("Stored " + Files.write(target, content));
        respond(exchange, 200, "stored", hash);
    }

    private static void respond(HttpExchange exchange, int status, String name, Object value) throws IOException {
        byte[] body = GSON.toJson(Map.of(name, value)).getBytes();
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
