// Stand-in for the ad server (an ad service, see README): a plain server on 127.0.0.1 that answers
// the SDK's protocol from the request and the data file beside it (ads.properties), and serves the
// material files under material/. JDK only; runs by itself: java stubs/server/stub/AdServer.java [port]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))");

    /** The data file's values; answers read them at request time. */
    public final Properties data = new Properties();
    private final Path dir;
    private final HttpServer http;
    private final Map<String, Properties> bids = new ConcurrentHashMap<>();
    private final Map<String, Boolean> requested = new ConcurrentHashMap<>();
    private final Map<String, String> addresses = new ConcurrentHashMap<>();
    private final Map<String, Long> credits = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();
    private final AtomicInteger nextBid = new AtomicInteger();
    /** The paths of the requests, in order. */
    public final List<String> requests = new ArrayList<>();

    public AdServer(Path dir, int port) throws IOException {
        this.dir = dir;
        try (Reader in = Files.newBufferedReader(dir.resolve("ads.properties"), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Paths.get("stubs", "server"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path);
        }
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                sendFile(exchange, path);
                return;
            }
            Map<String, String> req;
            try (InputStream in = exchange.getRequestBody()) {
                req = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            send(exchange, 200, answer(name, req));
        } catch (RuntimeException e) {
            send(exchange, 500, json("Error", "UNKNOWN"));
        }
    }

    private String answer(String name, Map<String, String> req) {
        String adID = req.getOrDefault("ADID", "");
        switch (name) {
            case "CONSUMER_AD_CONFIG": {
                if (adID.isEmpty()) return json("Error", "UNKNOWN");
                List<String> keys = new ArrayList<>();
                List<String> values = new ArrayList<>();
                for (String key : data.stringPropertyNames()) {
                    if (!key.startsWith("config.")) continue;
                    keys.add(key.substring(7));
                    values.add(data.getProperty(key));
                }
                return json("Error", "SUCCESS", "Keys", keys, "Values", values);
            }
            case "CONSUMER_AD_READY": {
                if (!list("MedIDs").contains(req.get("MedID"))) return json("Error", "UNKNOWN_MEDID");
                String product = req.getOrDefault("Product", "");
                List<String> ads = list(product);
                if (ads.isEmpty()) return json("Error", "AD_NOTFOUND");
                int turn = turns.computeIfAbsent(product, k -> new AtomicInteger()).getAndIncrement();
                Properties ad = ad(ads.get(turn % ads.size()));
                String bidID = "BID-" + nextBid.incrementAndGet();
                bids.put(bidID, ad);
                return json("Error", "SUCCESS", "BidID", bidID, "MatNames", split(ad.getProperty("MatNames", "")),
                        "CampURL", ad.getProperty("CampURL", ""), "BillingType", ad.getProperty("BillingType", ""),
                        "Reward", Boolean.valueOf(ad.getProperty("Reward", "false")), "Product", product,
                        "VideoLength", Integer.valueOf(ad.getProperty("VideoLength", "0")));
            }
            case "CONSUMER_AD_REQ":
                if (!bids.containsKey(req.getOrDefault("BidID", ""))) return json("Error", "AD_EXPIRED");
                return json("Error", requested.put(req.get("BidID"), true) == null ? "SUCCESS" : "ALREADY_ADREQ");
            case "CONSUMER_AD_IMPRESSION":
                return json("Error", bids.containsKey(req.getOrDefault("BidID", "")) ? "SUCCESS" : "AD_EXPIRED");
            case "CONSUMER_AD_CLICK":
            case "CONSUMER_AD_WATCH": {
                Properties ad = bids.get(req.getOrDefault("BidID", ""));
                if (ad == null) return json("Error", "AD_EXPIRED");
                long rewards = Long.parseLong(ad.getProperty("Rewards", "0"));
                credits.merge(adID, rewards, Long::sum);
                return json("Error", "SUCCESS", "Rewards", rewards, "Reward", ad.getProperty("Unit", ""));
            }
            case "ad-eth-putaddress":
                if (adID.isEmpty() || req.getOrDefault("Address", "").isEmpty()) return json("Error", "INVALID_ADDR");
                addresses.put(adID, req.get("Address"));
                return json("Error", "SUCCESS");
            case "ad-eth-addresscount": {
                String address = req.getOrDefault("Address", "");
                long count = addresses.values().stream().filter(address::equals).count();
                return json("Error", "SUCCESS", "Count", count);
            }
            case "ad-eth-getmyinfo":
                if (!addresses.containsKey(adID)) return json("Error", "NEED_ADDR");
                return json("Error", "SUCCESS", "Address", addresses.get(adID), "Point", credits.getOrDefault(adID, 0L));
            case "ad-eth-withdraw": {
                long ether = Long.parseLong(req.getOrDefault("Ether", "0"));
                long credit = credits.getOrDefault(adID, 0L);
                if (ether <= 0 || ether > credit) return json("Error", "NOTENOUGH_POINT");
                credits.put(adID, credit - ether);
                return json("Error", "SUCCESS", "Point", credit - ether);
            }
        }
        throw new IllegalArgumentException(name);
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        Path file = dir.resolve("material").resolve(path.substring(1)).normalize();
        if (!file.startsWith(dir.resolve("material")) || !Files.isRegularFile(file)) {
            send(exchange, 404, json("Error", "NOT_FILE"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Properties ad(String name) {
        Properties ad = new Properties();
        String prefix = "ad." + name + ".";
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith(prefix)) ad.setProperty(key.substring(prefix.length()), data.getProperty(key));
        }
        return ad;
    }

    private List<String> list(String key) {
        return split(data.getProperty(key, ""));
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) list.add(item.trim());
        }
        return list;
    }

    /** The fields of a flat JSON object, values as strings. */
    static Map<String, String> parse(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            map.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        }
        return map;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    /** A JSON object from key, value pairs: strings, numbers, booleans and lists of strings. */
    static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            if (i > 0) out.append(',');
            out.append(quote(pairs[i])).append(':');
            Object value = pairs[i + 1];
            if (value instanceof List) {
                out.append('[');
                List<?> items = (List<?>) value;
                for (int j = 0; j < items.size(); j++) {
                    out.append(j > 0 ? "," : "").append(quote(items.get(j)));
                }
                out.append(']');
            } else {
                out.append(value instanceof String ? quote(value) : String.valueOf(value));
            }
        }
        return out.append('}').toString();
    }

    private static String quote(Object value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
