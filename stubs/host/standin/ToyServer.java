// Stand-in for the toy platform server: a plain HTTP server on 127.0.0.1 (a free port) keeping
// toys, owners and custom data in memory. Known toy codes are added with addToy; a claimed code
// becomes a toy owned by the claiming user. Refusals carry a JSON body with "error". Each request
// is printed with its Authorization header and body, and kept in requests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToyServer {
    private static final Pattern OWNER_TOY = Pattern.compile("/owners/([^/]+)/toys/(toy_code=)?([^/]+)(/custom-data)?");

    /** One toy by its code. */
    static class Toy {
        String id, code, owner;
        JSONObject customData;

        JSONObject json() throws JSONException {
            return new JSONObject().put("bitToysId", id).put("styleId", "style-" + code).put("skuId", "sku-" + code)
                    .put("customData", customData == null ? "" : customData.toString()).put("ownerId", owner == null ? "" : owner);
        }
    }

    public final List<String> requests = new ArrayList<String>();
    private final Map<String, Toy> toys = new LinkedHashMap<String, Toy>();
    private final List<String> owners = new ArrayList<String>();
    private final HttpServer server;

    public ToyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addToy(String code) {
        Toy toy = new Toy();
        toy.code = code;
        toy.id = "bt" + (toys.size() + 1);
        toys.put(code, toy);
    }

    private Toy byCodeOrId(String key, boolean isCode) {
        if (isCode) return toys.get(key);
        for (Toy t : toys.values()) if (t.id.equals(key)) return t;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/api", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = method + " " + ex.getRequestURI() + " Authorization: " + ex.getRequestHeaders().getFirst("Authorization")
                + (body.isEmpty() ? "" : " " + body);
        System.out.println("server: " + line);
        requests.add(line);
        int code = 404;
        JSONObject reply = new JSONObject();
        try {
            Matcher m = OWNER_TOY.matcher(path);
            if (path.equals("/status")) {
                code = 200;
                reply.put("status", "ok");
            } else if (path.startsWith("/toys/toy_code=")) {
                Toy toy = toys.get(path.substring("/toys/toy_code=".length()));
                if (toy != null) {
                    code = 200;
                    reply = toy.json();
                }
            } else if (path.matches("/owners/[^/]+/toys")) {
                String owner = path.split("/")[2];
                if (owners.contains(owner)) {
                    JSONArray list = new JSONArray();
                    for (Toy t : toys.values()) if (owner.equals(t.owner)) list.put(t.json());
                    code = 200;
                    reply.put("toys", list);
                } else {
                    reply.put("error", "unknown owner " + owner);
                }
            } else if (m.matches()) {
                String owner = m.group(1);
                Toy toy = byCodeOrId(m.group(3), m.group(2) != null);
                if (toy == null) {
                    reply.put("error", "unknown toy " + m.group(3));
                } else if (toy.owner != null && !toy.owner.equals(owner)) {
                    code = 409;
                    reply.put("error", "toy is owned by another user");
                } else if (m.group(4) == null && method.equals("POST")) {
                    toy.owner = owner;
                    if (!owners.contains(owner)) owners.add(owner);
                    code = 200;
                    reply = toy.json();
                } else if (toy.owner == null) {
                    reply.put("error", "toy " + m.group(3) + " has no owner");
                } else if (m.group(4) == null && method.equals("DELETE")) {
                    toy.owner = null;
                    code = 200;
                } else if (method.equals("GET")) {
                    if (toy.customData != null) {
                        code = 200;
                        reply = toy.customData;
                    } else {
                        reply.put("error", "no custom data");
                    }
                } else if (method.equals("POST") && toy.customData != null) {
                    code = 409;
                    reply.put("error", "custom data already exists").put("customData", toy.customData);
                } else {
                    toy.customData = new JSONObject(body);
                    code = 200;
                    reply = toy.customData;
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("error", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
