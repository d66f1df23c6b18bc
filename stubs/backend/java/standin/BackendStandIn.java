// A stand-in for the company's backend (taxi_caller_api), which can't be had here. It is a small
// working replacement: an HTTPS server on 127.0.0.1 (port 8443 unless given) that answers the
// paths the app's API interfaces call under /taxi_caller_api/v1/, from state kept in memory and
// seeded from backend-data.json on the class path; unknown paths answer HTTP 404. It also answers
// the Yandex geocoder's path /1.x/ (Geocoder), where the app's geocode_maps_yandex_url points.
// Pictures of the news are drawn under /pictures/.
//
// The certificate for localhost (SAN dns:localhost, ip:127.0.0.1) is made at the first start by the
// JDK's keytool in a temporary folder, and the JVM is made to trust it through the system
// properties javax.net.ssl.trustStore, trustStorePassword and trustStoreType. Those are read when
// the first TLS client is set up, so a test or run starts the stand-in before the app makes its
// first call (and before anything else in the JVM uses TLS).
//
// Use: BackendStandIn backend = new BackendStandIn(); backend.start(); ... backend.stop();
// The public methods below besides start/stop are control calls for tests and runs: the SMS code a
// phone got (as the user reads the SMS), the backend going down and up, and the driver's device
// (a crew moving, an order going to its next state, a chat line from the driver).
// addNews is the company publishing a news item. placeOrder places an order for a signed-in client as
// the app's create call does; order, orderUpdates, chat and client read back what reached the backend.
// placeBundle asks for special transport likewise; finishBundle is its crews finishing the work; bundle
// reads back a bundle as it reached the backend.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {
    public static final int DEFAULT_PORT = 8443;
    private static final String BASE_PATH = "/taxi_caller_api/v1/";

    /** One certificate per JVM: the trust store named in the system properties stays the same. */
    private static SSLContext sslContext;

    private final int port;
    private final Backend backend;
    private final Geocoder geocoder;
    private ExecutorService executor;
    private HttpsServer server;

    public BackendStandIn() throws IOException {
        this(DEFAULT_PORT);
    }

    public BackendStandIn(int port) throws IOException {
        this.port = port;
        this.backend = Backend.load();
        this.geocoder = Geocoder.load();
    }

    /** Makes the JVM trust the stand-in and starts listening. */
    public synchronized void start() throws IOException {
        if (executor == null) {
            tls();
            executor = Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend-stand-in");
                thread.setDaemon(true);
                return thread;
            });
        }
        up();
    }

    public synchronized void stop() {
        down();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    // Control calls.

    /** The backend is down: the listener stops, so connections are refused until up(). */
    public synchronized void down() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        synchronized (backend) {
            backend.notifyAll();
        }
    }

    /** The backend listens again, with the state it had. */
    public synchronized void up() throws IOException {
        if (executor == null) {
            throw new IllegalStateException("start() first");
        }
        if (server == null) {
            HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            created.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            created.createContext("/", this::handle);
            created.setExecutor(executor);
            created.start();
            server = created;
        }
    }

    /** The SMS code last sent to the phone and not used yet, or null (any phone format). */
    public String smsCode(String phone) {
        synchronized (backend) {
            return backend.smsCode(phone);
        }
    }

    /** The client with the phone as the backend keeps it (name, email, birthday...), or null. */
    public JsonObject client(String phone) {
        synchronized (backend) {
            JsonObject client = backend.clientByPhone(phone);
            return client != null ? client.deepCopy() : null;
        }
    }

    /**
     * The token a known client's sign-in on the phone gave earlier (the app keeps it), or null when
     * no client has the phone.
     */
    public String signedIn(String phone) {
        synchronized (backend) {
            return backend.clientByPhone(phone) != null ? backend.newToken(phone) : null;
        }
    }

    /** The backend records the invitation (a friend's code) the client with the phone used, as its first order does. */
    public void recordInvitation(String phone, String code) {
        synchronized (backend) {
            JsonObject client = backend.clientByPhone(phone);
            client.addProperty("invite_referral_code", code);
            client.addProperty("invite_referral_code_used", true);
        }
    }

    /** The company stops serving app versions below the versionCode (a new release is out). */
    public void requireAppVersion(long versionCode) {
        synchronized (backend) {
            backend.setMinAppVersion(versionCode);
        }
    }

    /** The company requires registration (its options forced_registration and mandatory_registration on). */
    public void requireRegistration() {
        synchronized (backend) {
            backend.commonOptions.addProperty("forced_registration", true);
            backend.commonOptions.addProperty("mandatory_registration", true);
        }
    }

    /** The company sets one of its number options, e.g. max_active_orders_count. */
    public void setOption(String name, int value) {
        synchronized (backend) {
            backend.commonOptions.addProperty(name, value);
        }
    }

    /** The company turns one of its options on or off, e.g. an order rule such as order_rule_w. */
    public void setOption(String name, boolean value) {
        synchronized (backend) {
            backend.commonOptions.addProperty(name, value);
        }
    }

    /**
     * The signed-in client (its token) orders a taxi now from the point, as the app's create call
     * does; returns the new order's id, or 0 when the backend refuses it.
     */
    public long placeOrder(String token, String tmKey, String address, double latitude, double longitude) {
        JsonObject from = new JsonObject();
        from.addProperty("address", address);
        from.addProperty("lat", latitude);
        from.addProperty("lon", longitude);
        JsonObject body = new JsonObject();
        body.add("addresses", new com.google.gson.JsonArray());
        body.getAsJsonArray("addresses").add(from);
        body.addProperty("source_time_is_now", true);
        java.util.Map<String, String> query = new java.util.HashMap<>();
        query.put("phone", token);
        query.put("tm_key", tmKey);
        synchronized (backend) {
            JsonObject data = backend.route(Call.of("create_order", query, body)).json.getAsJsonObject();
            return data.get("code").getAsInt() == 0 ? data.getAsJsonObject("data").get("order_id").getAsLong() : 0;
        }
    }

    /**
     * As placeOrder, to a destination and paid the given way ("cash", "card"...): the route has both
     * points.
     */
    public long placeOrder(String token, String tmKey, String paymentType, String address, double latitude,
            double longitude, String destination, double toLatitude, double toLongitude) {
        com.google.gson.JsonArray addresses = new com.google.gson.JsonArray();
        for (Object[] point : new Object[][] {{address, latitude, longitude}, {destination, toLatitude, toLongitude}}) {
            JsonObject json = new JsonObject();
            json.addProperty("address", (String) point[0]);
            json.addProperty("lat", (Double) point[1]);
            json.addProperty("lon", (Double) point[2]);
            addresses.add(json);
        }
        JsonObject body = new JsonObject();
        body.add("addresses", addresses);
        body.addProperty("source_time_is_now", true);
        body.addProperty("payment_type", paymentType);
        java.util.Map<String, String> query = new java.util.HashMap<>();
        query.put("phone", token);
        query.put("tm_key", tmKey);
        synchronized (backend) {
            JsonObject data = backend.route(Call.of("create_order", query, body)).json.getAsJsonObject();
            return data.get("code").getAsInt() == 0 ? data.getAsJsonObject("data").get("order_id").getAsLong() : 0;
        }
    }

    /** Billing: the card charge of the (card) order went through; only a test calls this. */
    public boolean setOrderPaid(long orderId) {
        synchronized (backend) {
            return backend.orders.setPaid(orderId);
        }
    }

    /** The client pays the sum of the order with bonuses, as an order made with use_bonus and bonus_sum does. */
    public boolean setOrderBonus(long orderId, double sum) {
        synchronized (backend) {
            return backend.orders.setBonus(orderId, sum);
        }
    }

    /** The split of the order's cost the app last sent (set_order_payment_amounts), as JSON, or null. */
    public String orderPaymentAmounts(long orderId) {
        synchronized (backend) {
            JsonObject split = backend.payments.amountsByOrder.get(orderId);
            return split != null ? split.toString() : null;
        }
    }

    /** The company lets the app ask for a store rating (its option disable_app_rating_in_markets off). */
    public void allowAppRating() {
        synchronized (backend) {
            backend.commonOptions.addProperty("disable_app_rating_in_markets", false);
        }
    }

    /** The updates of the order that reached the backend, each as {"update_type", "content", "time"} JSON. */
    public List<String> orderUpdates(long orderId) {
        List<String> list = new ArrayList<>();
        synchronized (backend) {
            backend.orders.updates(orderId).forEach(update -> list.add(update.toString()));
        }
        return list;
    }

    /** The crew's device reports a new position. */
    public void moveCrew(int crewId, double latitude, double longitude) {
        synchronized (backend) {
            backend.moveCrew(crewId, latitude, longitude);
            backend.notifyAll();
        }
    }

    /**
     * The driver takes the order (taxi or special-transport) to its next state; returns the state
     * it is in after the call, or null for an unknown order.
     */
    public String advanceOrder(long orderId) {
        synchronized (backend) {
            String state = backend.orders.advance(orderId);
            return state != null ? state : backend.specialTransport.advance(orderId);
        }
    }

    /**
     * The signed-in client (its token) asks for the company's first special service at the point with one
     * special vehicle, as the app's create call does; returns the new bundle's id, or 0 when refused.
     */
    public long placeBundle(String token, String tmKey, String address, double latitude, double longitude) {
        JsonObject point = new JsonObject();
        point.addProperty("address", address);
        point.addProperty("lat", latitude);
        point.addProperty("lon", longitude);
        JsonObject body = new JsonObject();
        body.addProperty("phone", token);
        body.addProperty("tm_key", tmKey);
        body.add("addresses", new com.google.gson.JsonArray());
        body.getAsJsonArray("addresses").add(point);
        body.add("machines", new com.google.gson.JsonArray());
        synchronized (backend) {
            JsonObject company = backend.company(tmKey);
            body.add("service_id", company.getAsJsonArray("special_services").get(0).getAsJsonObject().get("id"));
            for (com.google.gson.JsonElement type : company.getAsJsonArray("crew_types")) {
                if (Backend.isSet(type.getAsJsonObject(), "is_special_transport")) {
                    JsonObject machine = new JsonObject();
                    machine.add("crew_type_id", type.getAsJsonObject().get("id"));
                    body.getAsJsonArray("machines").add(machine);
                    break;
                }
            }
            JsonObject data = backend.route(Call.of("special_transport/create_order_bundle", new java.util.HashMap<>(), body))
                    .json.getAsJsonObject();
            return data.get("code").getAsInt() == 0 ? data.getAsJsonObject("data").get("order_bundle_id").getAsLong() : 0;
        }
    }

    /** The crews finish all the bundle's open orders; false for an unknown bundle. */
    public boolean finishBundle(long bundleId) {
        synchronized (backend) {
            return backend.specialTransport.finish(bundleId);
        }
    }

    /** The bundle as the backend keeps it (its start, duration, comment...), or null for an unknown bundle. */
    public JsonObject bundle(long bundleId) {
        synchronized (backend) {
            return backend.specialTransport.bundle(bundleId);
        }
    }

    /** The order as the backend keeps it (as get_order_state gives it), or null for an unknown order. */
    public com.google.gson.JsonObject order(long orderId) {
        synchronized (backend) {
            return backend.orders.stateOf(orderId);
        }
    }

    /** The order's chat with the driver as "sender: text" lines (sender client or driver), oldest first. */
    public List<String> chat(long orderId) {
        synchronized (backend) {
            return backend.orders.chatLines(orderId);
        }
    }

    /** A chat line from the driver of the order; false when the order has no driver (yet or any more). */
    public boolean driverSays(long orderId, String text) {
        synchronized (backend) {
            return backend.orders.driverSays(orderId, text);
        }
    }

    /** The company publishes a news item (or a promotion, when action) now; returns its id. */
    public long addNews(String header, String body, boolean action, String pictureUrl) {
        synchronized (backend) {
            return backend.addNews(header, body, action, pictureUrl);
        }
    }

    /** The bank binds the cards the app sends from now on (billing: refused unless a test calls this). */
    public void allowCardBinding() {
        synchronized (backend) {
            backend.payments.bindingAllowed = true;
        }
    }

    // Serving.

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Answer answer;
            if (path.startsWith(BASE_PATH)) {
                Call call = Call.read(exchange, path.substring(BASE_PATH.length()));
                synchronized (backend) {
                    answer = backend.route(call);
                }
            } else if (path.startsWith(Geocoder.PATH)) {
                answer = geocoder.answer(Call.read(exchange, path).query);
            } else if (path.startsWith("/pictures/")) {
                sendPicture(exchange);
                return;
            } else {
                answer = Answer.notFound();
            }
            send(exchange, answer);
        } catch (com.google.gson.JsonParseException e) {
            send(exchange, Answer.http(400, new com.google.gson.JsonPrimitive("malformed JSON: " + e.getMessage())));
        } catch (RuntimeException e) {
            send(exchange, Answer.http(500, new com.google.gson.JsonPrimitive(String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    /** A news picture (any name under /pictures/): a PNG drawn here, half yellow, half dark. */
    private static void sendPicture(HttpExchange exchange) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, x < 32 ? 0xF5C518 : 0x202020);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", bytes);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream out = exchange.getResponseBody()) {
            bytes.writeTo(out);
        }
    }

    private static void send(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes = answer.json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // TLS.

    private static synchronized void tls() throws IOException {
        if (sslContext != null) {
            return;
        }
        File folder = Files.createTempDirectory("backend-stand-in").toFile();
        folder.deleteOnExit();
        String password = UUID.randomUUID().toString();
        File keys = new File(folder, "localhost.p12");
        File certificate = new File(folder, "localhost.crt");
        File trust = new File(folder, "trust.p12");
        for (File file : Arrays.asList(keys, certificate, trust)) {
            file.deleteOnExit();
        }
        keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", password, "-keypass", password);
        keytool("-exportcert", "-rfc", "-alias", "localhost", "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", password, "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", certificate.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", password);
        try (InputStream in = new java.io.FileInputStream(keys)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password.toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            sslContext = context;
            // HttpsURLConnection (the app's picture loads) takes a default context that may be made before the
            // properties below are set, so it is given one that trusts the certificate too.
            javax.net.ssl.TrustManagerFactory trustManagers =
                    javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(store);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trustManagers.getTrustManagers(), null);
            javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static void keytool(String... arguments) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
