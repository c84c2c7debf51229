// Stand-in (stubs/): the app's backend (user SMS, gate keys, vouchers, gas stations, the Adyen merchant server) and the
// outside web services the code calls (viacep, Google Directions, PayU, the help center, file storage): one in-process
// HTTPS server on 127.0.0.1:443. The code's URLs stay as written: stubs/hosts points their host names here and the
// build's target/standin.jks (the run's trust store) holds its certificate. Answers come from the request, the seed
// file's "servers" part and the database stand-in. Billing answers unpaid: Adyen verify is Refused, PayU declines.
package standin;

import android.util.Log;

import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import br.com.alneno.indigo.loopkeylib.exception.LKMessageException;
import br.com.alneno.indigo.loopkeylib.message.LKMessage;

public final class BackendServer implements HttpHandler {
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).serializeNulls().create();
    private static final String TAG = "StandIn";
    /** System-wide slot of the running server, so that another Robolectric sandbox's one can be stopped. */
    private static final String RUNNING = "standin.backend";
    private static HttpServer server;
    /** The seed file's "servers" part: doors, vouchers, cep, gasStations, helpCenter, files. */
    private static JsonObject seed;
    private final Random random = new Random();

    /** Starts the server unless this class loader's one runs; a server of another sandbox is stopped first. */
    public static synchronized void start() throws Exception {
        Object running = System.getProperties().get(RUNNING);
        if (running != null && running == server) return;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        try (Reader reader = new InputStreamReader(new FileInputStream(System.getProperty("firebase.seed")), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("servers");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", new BackendServer());
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-backend");
            t.setDaemon(true);
            return t;
        }));
        https.start();
        server = https;
        System.getProperties().put(RUNNING, https);
    }

    /** The key of a seeded gate door, or null for an unknown door. */
    static byte[] doorKey(String doorId) {
        JsonElement door = seed.getAsJsonObject("doors").get(doorId);
        return door == null ? null : Base64.getDecoder().decode(door.getAsJsonObject().get("key").getAsString());
    }

    /** The database stand-in's data at a path as JSON (JsonNull when none), read at once as the backend's admin access. */
    static JsonElement read(String path) {
        try {
            Method get = FirebaseDatabase.class.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            return GSON.toJsonTree(get.invoke(FirebaseDatabase.getInstance(), path));
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("database stand-in", e);
        }
    }

    static void write(String path, JsonElement value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(GSON.fromJson(value, Object.class));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Object[] reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) in.write(buffer, 0, n);
            String text = new String(in.toByteArray(), StandardCharsets.UTF_8).trim();
            JsonObject body = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String uid = auth != null && auth.startsWith("Bearer token-") && auth.length() > 13 ? auth.substring(13) : null;
            reply = route(host + exchange.getRequestURI().getPath(), query, body, uid);
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException | NullPointerException e) {
            reply = json(400, error("Requisição inválida: " + e.getMessage()));
        } catch (Exception e) {
            reply = json(500, error(e.toString()));
        }
        byte[] bytes = (byte[]) reply[2];
        exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {status code, content type, body} for the request to host + path. */
    private Object[] route(String url, Map<String, String> query, JsonObject body, String uid) throws Exception {
        boolean needsUser = url.startsWith("functions.example/v3_api/") && !url.contains("/adyen/");
        if (needsUser && uid == null) return json(401, error("Token de acesso ausente ou inválido"));
        switch (url) {
            case "api.carshare.example/v3_api/user/sms":
                return sms(body);
            case "functions.example/v3_api/loopkey/get-key":
                return key(body);
            case "functions.example/v3_api/voucher/addVoucherUser":
                return voucher(uid, body);
            case "functions.example/v3_api/gasstation/closest":
                return gasStations(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            case "functions.example/v3_api/adyen/paymentSession":
                if (!body.has("token") || !body.has("amount")) return json(422, error("Dados de pagamento incompletos"));
                // The session is Base64 of a small JSON built here, with a random paymentData and
                // one card method, not a session issued by Adyen's servers.
                JsonObject session = object("paymentData", UUID.randomUUID().toString());
                JsonObject card = object("type", "card", "name", "Cartão de crédito");
                card.add("group", object("type", "card", "name", "Cartões"));
                session.add("paymentMethods", array(card));
                return json(200, object("paymentSession", Base64.getEncoder().encodeToString(session.toString().getBytes(StandardCharsets.UTF_8))));
            case "functions.example/v3_api/adyen/verify":
                if (!body.has("payload")) return json(422, error("Pagamento sem payload"));
                return json(200, object("resultCode", "Refused", "refusalReason", "Refused"));
            case "api.payulatam.com/payments-api/4.0/service.cgi":
                String command = body.has("command") ? body.get("command").getAsString() : "";
                // Every command but SUBMIT_TRANSACTION answers code ERROR, so CREATE_TOKEN always
                // fails with "Cartão recusado" and others such as PING get "Comando inválido",
                // where PayU's API would carry them out.
                if (!command.equals("SUBMIT_TRANSACTION"))
                    return json(200, object("code", "ERROR", "error", command.equals("CREATE_TOKEN") ? "Cartão recusado" : "Comando inválido"));
                JsonObject declined = object("code", "SUCCESS");
                declined.add("error", null);
                declined.add("transactionResponse", object("transactionId", UUID.randomUUID().toString(), "state", "DECLINED",
                        "responseCode", "PAYMENT_NETWORK_REJECTED", "responseMessage", "Transação recusada pelo banco"));
                return json(200, declined);
            case "maps.googleapis.com/maps/api/directions/json":
                return directions(latLng(query.get("origin")), latLng(query.get("destination")));
        }
        if (url.matches("viacep\\.com\\.br/ws/[^/]*/json/?")) {
            String cep = url.split("/")[2];
            if (!cep.matches("\\d{5}-?\\d{3}")) return json(400, error("CEP em formato inválido"));
            // Only CEPs in the seed's cep part are found; any other well-formed CEP gets viacep's
            // {"erro": true} answer, even one that exists.
            JsonElement found = seed.getAsJsonObject("cep").get(cep.replace("-", ""));
            return json(200, found != null ? found : object("erro", true));
        }
        if (url.startsWith("storage.example/")) {
            String path = url.substring("storage.example".length());
            // Any .png path under /images answers with a generated picture, even one never stored,
            // where a storage service gives 404 for a missing object.
            if (path.matches("/images/[\\w/.-]+\\.png")) return new Object[]{200, "image/png", png(path)};
            JsonElement page = seed.getAsJsonObject("files").get(path);
            if (page != null) return new Object[]{200, "text/html; charset=utf-8", page.getAsString().getBytes(StandardCharsets.UTF_8)};
        }
        if (url.startsWith("empresa.zendesk.com/api/v2/help_center/pt-br/")) {
            String path = url.substring("empresa.zendesk.com/api/v2/help_center/pt-br/".length());
            JsonArray sections = seed.getAsJsonArray("helpCenter");
            if (path.equals("sections.json")) {
                JsonArray list = new JsonArray();
                // Sections carry only id and name, and neither list is paged; Zendesk's Help
                // Center API adds fields such as url and position and pages long lists.
                for (JsonElement s : sections) list.add(object("id", s.getAsJsonObject().get("id").getAsString(), "name", s.getAsJsonObject().get("name").getAsString()));
                return json(200, object("sections", list));
            }
            for (JsonElement s : sections)
                if (path.equals("sections/" + s.getAsJsonObject().get("id").getAsString() + "/articles.json"))
                    return json(200, object("articles", s.getAsJsonObject().get("articles")));
        }
        return json(404, error("Não encontrado: " + url));
    }

    /** A code sent by SMS to the number; refused for an incomplete request or a CPF registered with another e-mail. */
    private Object[] sms(JsonObject body) {
        String phone = digits(body.get("cellphone")), cpf = digits(body.get("cpf"));
        String email = body.has("email") ? body.get("email").getAsString() : "";
        if (phone.length() < 10 || phone.length() > 11 || cpf.isEmpty() || email.isEmpty())
            return json(200, object("success", false, "message", "Dados incompletos para enviar o SMS"));
        JsonElement users = read("root/user");
        for (Map.Entry<String, JsonElement> user : users.isJsonObject() ? users.getAsJsonObject().entrySet() : new JsonObject().entrySet()) {
            JsonObject u = user.getValue().getAsJsonObject();
            if (cpf.equals(digits(u.get("cpf"))) && !email.equalsIgnoreCase(u.has("email") ? u.get("email").getAsString() : ""))
                return json(200, object("success", false, "message", "Este CPF já está cadastrado"));
        }
        int code = 1000 + random.nextInt(9000);
        // Nothing is sent to the phone: the code only goes to the log and back in the answer's
        // "code" field.
        Log.i(TAG, "SMS para " + phone + ": seu código Solrevan é " + code);
        JsonObject answer = object("success", true, "message", "Enviamos um código por SMS para o seu celular");
        answer.addProperty("code", code);
        return json(200, answer);
    }

    /** A user command for the door, signed with its key for the roll count the gate advertises, unframed. */
    private Object[] key(JsonObject body) {
        String door = body.has("doorId") ? body.get("doorId").getAsString() : "";
        byte[] key = doorKey(door);
        if (key == null) return json(404, error("Portão desconhecido"));
        byte[] rollCount = Base64.getDecoder().decode(body.has("rollCount") ? body.get("rollCount").getAsString() : "");
        byte[] open = ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).putInt(Integer.parseInt(door)).array();
        try {
            byte[] message = LKMessage.buildFromSource(LKMessage.USER_SOURCE).useKey(key).useRollCount(rollCount).messageToBuild(open).build();
            return json(200, object("key", Base64.getEncoder().encodeToString(Arrays.copyOfRange(message, 2, message.length))));
        } catch (LKMessageException e) {
            return json(409, error("O contador do portão não confere"));
        }
    }

    /** Adds a known code to the user's vouchers in the database; an unknown code or one the user has is refused. */
    private Object[] voucher(String uid, JsonObject body) {
        String code = body.has("code") ? body.get("code").getAsString().trim().toUpperCase(Locale.ROOT) : "";
        JsonElement offer = seed.getAsJsonObject("vouchers").get(code);
        if (offer == null) return json(200, object("valid", false, "message", "Cupom inválido"));
        String path = "root/userVouchers/" + uid + "/" + code;
        if (!read(path).isJsonNull()) return json(200, object("valid", false, "message", "Este cupom já foi utilizado"));
        write(path, offer);
        return json(200, object("valid", true, "message", "Cupom adicionado com sucesso"));
    }

    /** The seeded stations with their distance in km from the point, nearest first. */
    private Object[] gasStations(double lat, double lng) {
        List<JsonObject> stations = new ArrayList<>();
        for (JsonElement s : seed.getAsJsonArray("gasStations")) stations.add(s.getAsJsonObject().deepCopy());
        for (JsonObject o : stations) {
            double km = meters(new double[]{lat, lng}, new double[]{o.get("lat").getAsDouble(), o.get("lng").getAsDouble()}) / 1000;
            o.addProperty("distance", Math.round(km * 100) / 100.0);
        }
        stations.sort((a, b) -> Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble()));
        return json(200, GSON.toJsonTree(stations));
    }

    /** One route of one leg and step: the straight line from origin to destination, as an encoded polyline. */
    private static Object[] directions(double[] from, double[] to) {
        if (from == null || to == null) return json(200, object("status", "INVALID_REQUEST", "routes", new JsonArray()));
        double m = meters(from, to);
        // Distance is the great-circle length and duration uses a fixed speed instead of the road
        // and traffic data Google Directions uses: for 10,000 m the value is 1205 s (10000 / 8.3)
        // and the text "20 min" (10000 / 500).
        JsonObject step = object("distance", object("value", Math.round(m), "text", String.format(Locale.ROOT, "%.1f km", m / 1000)),
                "duration", object("value", Math.round(m / 8.3), "text", Math.round(m / 500) + " min"),
                "start_location", object("lat", from[0], "lng", from[1]), "end_location", object("lat", to[0], "lng", to[1]));
        String points = polyline(from, to);
        step.add("polyline", object("points", points));
        // The leg copies the step's fields, polyline included, because the whole route is that
        // single straight step, unlike Google's road-following legs with many steps.
        JsonObject leg = step.deepCopy();
        leg.add("steps", array(step));
        JsonObject route = object("summary", "", "overview_polyline", object("points", points));
        route.add("legs", array(leg));
        return json(200, object("status", "OK", "routes", array(route)));
    }

    /** Google's polyline encoding of the points: each lat, lng in 1e-5 degrees as a difference from the point before. */
    private static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points)
            for (int i = 0; i < 2; i++) {
                long v = Math.round(point[i] * 1e5), e = v - last[i];
                last[i] = v;
                e = e < 0 ? ~(e << 1) : e << 1;
                for (; e >= 0x20; e >>= 5) sb.append((char) ((0x20 | (e & 0x1f)) + 63));
                sb.append((char) (e + 63));
            }
        return sb.toString();
    }

    private static double[] latLng(String text) {
        // Only a "lat,lng" pair is read; an address or place ID, which Google Directions accepts,
        // gives null here and so an INVALID_REQUEST answer.
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            return parts.length == 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double meters(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** A placeholder picture: one solid colour picked by the path. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        int colour = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 96; x++) image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String digits(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString().replaceAll("\\D", "");
    }

    private static JsonObject error(String message) {
        return object("error", message);
    }

    private static Object[] json(int status, JsonElement body) {
        return new Object[]{status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8)};
    }

    /** A JSON object of name, value pairs. */
    private static JsonObject object(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement item : items) a.add(item);
        return a;
    }
}
