/*
 * Stand-in for the outside servers the app calls, which are not available here. The start and the
 * tests run it on 127.0.0.1 and point the app's server settings ("server_url", "geocode_url") at
 * it. It serves:
 *  - /geocode/json: a small reverse geocoder in the shape of Google's geocoding answer: the table
 *    place nearest to "latlng", in the requested language where the table has it;
 *  - the maker's server (a plain stand-in for the update, notification-ad, ad and report server):
 *    /update (the update check, 20480, and its reports), /notify (the daily notification ad,
 *    28675, and its reports), /ad (the ad configuration and the ad reports), /report (usage
 *    statistics), and the APK files its answers point at, under /files/.
 * Every form it receives is kept by path, so a run can read it back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mobi.evnevik.android.adsdk.config.AdDefaults;

public final class StandInServer {
    /** Places the geocoder knows: lat, lng, then country, locality, sublocality, route, number in English, then in Chinese ("" where the table has none). */
    private static final String[][] PLACES = {
        {"39.9087", "116.3975", "China", "Beijing", "Dongcheng", "Chang'an Avenue", "1",
            "中国", "北京市", "东城区", "长安街", "1号"},
        {"31.2304", "121.4737", "China", "Shanghai", "Huangpu", "East Nanjing Road", "100",
            "中国", "上海市", "黄浦区", "南京东路", "100号"},
        {"40.7580", "-73.9855", "United States", "New York", "Manhattan", "7th Avenue", "1501",
            "美国", "纽约", "曼哈顿", "第七大道", "1501号"},
        {"51.5007", "-0.1246", "United Kingdom", "London", "Westminster", "Bridge Street", "1",
            "", "", "", "", ""},
        {"-33.8568", "151.2153", "Australia", "Sydney", "The Rocks", "Bennelong Point", "2",
            "", "", "", "", ""},
        {"-34.6037", "-58.3816", "Argentina", "Buenos Aires", "San Nicolás", "Avenida 9 de Julio", "1000",
            "", "", "", "", ""},
    };

    private final HttpServer server;
    /** http://127.0.0.1:port, where the app's settings point. */
    public final String base;
    /** Newest release of each app the update server holds: version and the status of its offer (1 to 3). */
    private final Map<String, String[]> releases = new ConcurrentHashMap<>();
    /** Files served under /files/, by name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Download speed, so that a download can be seen in progress. */
    public volatile int bytesPerSecond = 256 * 1024;
    /** The notification-ad campaign: whether there is an ad, and how it opens (1 download, 3 market, else a page). */
    public volatile boolean notifyAdAvailable = true;
    public volatile String notifyOpenMode = "1";
    /** The ad configuration: the open and banner slots ("tongId,adId,urlId,openMode|..."), the banner platform. */
    public volatile String openIds = defaultSlots();
    public volatile String bannerIds = defaultSlots();
    public volatile String bannerPlatform = "own";
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final AtomicInteger requestIds = new AtomicInteger(100);

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        releases.put("mobi.evnevik.android.starcompass", new String[] {"1.5", "1"});
        files.put("soundmeter.apk", apk("mobi.evnevik.android.soundmeter", "2.0"));
        for (int i = 0; i < AdDefaults.appIds.length; i++) {
            files.put("ad/u" + AdDefaults.appIds[i], apk(AdDefaults.appPackages[i], "1.0"));
        }
    }

    /** Every app in AdDefaults, opening by download, market and page in turn. */
    private static String defaultSlots() {
        String[] modes = {"1", "3", "2"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < AdDefaults.appIds.length; i++) {
            String id = AdDefaults.appIds[i];
            sb.append(id).append(",c").append(id).append(",u").append(id).append(',')
                    .append(modes[i % 3]).append('|');
        }
        return sb.toString();
    }

    /** Makes a new release the newest, with its APK. */
    public void publish(String pkg, String version, int status) {
        files.put(pkg + "-" + version + ".apk", apk(pkg, version));
        releases.put(pkg, new String[] {version, String.valueOf(status)});
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms received at a path, in order. */
    public List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = received.get(path);
        return forms == null ? new ArrayList<>() : new ArrayList<>(forms);
    }

    /** The forms received at a path whose field has the value. */
    public List<Map<String, String>> received(String path, String field, String value) {
        List<Map<String, String>> forms = new ArrayList<>();
        for (Map<String, String> form : received(path)) {
            if (value.equals(form.get(field))) {
                forms.add(form);
            }
        }
        return forms;
    }

    /** A small APK-shaped zip: a manifest naming the package and version, and some code bytes. */
    private static byte[] apk(String pkg, String version) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\" versionName=\"" + version + "\"/>")
                    .getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] code = new byte[96 * 1024];
            new Random(pkg.hashCode()).nextBytes(code);
            zip.write(code);
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, files.get(path.substring("/files/".length())));
                return;
            }
            Map<String, String> form = parse(path.equals("/geocode/json")
                    ? exchange.getRequestURI().getRawQuery()
                    : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            received.computeIfAbsent(path, p -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(form);
            String answer;
            if (path.equals("/geocode/json")) {
                answer = geocode(form.get("latlng"), form.get("language"));
            } else if (path.equals("/update") && "20480".equals(form.get("ck_update_type"))) {
                answer = updateAnswer(form);
            } else if (path.equals("/notify") && "28675".equals(form.get("ck_update_type"))) {
                answer = notifyAnswer();
            } else if (path.equals("/ad") && "REQUEST_TYPE_ACQUIRE_DATA".equals(form.get("type"))) {
                answer = adConfig();
            } else if (path.equals("/update") || path.equals("/notify") || path.equals("/ad")
                    || path.equals("/report")) {
                answer = "<root><r_stat>0</r_stat></root>";
            } else {
                send(exchange, 404, "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/geocode/json")
                    ? "application/json; charset=UTF-8" : "text/xml; charset=UTF-8");
            send(exchange, 200, answer);
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> form = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void sendFile(HttpExchange exchange, byte[] file) throws IOException {
        if (file == null) {
            send(exchange, 404, "no such file");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length);
        int chunk = 8 * 1024;
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < file.length; at += chunk) {
                out.write(file, at, Math.min(chunk, file.length - at));
                out.flush();
                Thread.sleep(1000L * chunk / bytesPerSecond);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String xml(String... nameValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        for (int i = 0; i < nameValues.length; i += 2) {
            String value = nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;");
            sb.append('<').append(nameValues[i]).append('>').append(value)
                    .append("</").append(nameValues[i]).append('>');
        }
        return sb.append("</root>").toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Up to date (0) when the app's version is the newest held, else the newest release's offer. */
    private String updateAnswer(Map<String, String> form) {
        String pkg = form.get("pname");
        String[] release = releases.get(pkg);
        String rid = String.valueOf(requestIds.incrementAndGet());
        if (release == null || release[0].equals(form.get("version"))) {
            return xml("r_stat", "0", "r_id", rid, "ad_req_dt", now());
        }
        boolean chinese = String.valueOf(form.get("lang")).startsWith("zh");
        String name = form.get("name");
        return xml("r_stat", release[1], "r_id", rid,
                "txt", chinese ? name + " " + release[0] + "版已发布，是否更新？"
                        : name + " " + release[0] + " is out. Update now?",
                "url", base + "/files/" + pkg + "-" + release[0] + ".apk",
                "adid", "update-" + release[0], "app", name, "pkg", pkg,
                "bar", chinese ? "新版本 " + release[0] : "New version " + release[0],
                "submitbtn", chinese ? "更新" : "Update", "cancelbtn", chinese ? "以后" : "Later",
                "open_mode", "1", "ad_req_dt", now());
    }

    /** The day's notification ad, for Sound Meter. */
    private String notifyAnswer() {
        String rid = String.valueOf(requestIds.incrementAndGet());
        if (!notifyAdAvailable) {
            return xml("r_stat", "0", "r_id", rid, "ad_req_dt", now());
        }
        String pkg = "mobi.evnevik.android.soundmeter";
        String mode = notifyOpenMode;
        String url = mode.equals("1") ? base + "/files/soundmeter.apk"
                : mode.equals("3") ? "market://details?id=" + pkg : base + "/pages/soundmeter";
        return xml("r_stat", "1", "r_id", rid, "ad_req_dt", now(), "mode", "1", "strategy", "0",
                "adid", "notify-soundmeter", "title", "Sound Meter", "bar", "Measure the noise around you",
                "txt", "Tap to get Sound Meter, free", "pkg", pkg, "app", "Sound Meter", "url", url,
                "open_mode", mode);
    }

    private String adConfig() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><r_id>" + requestIds.incrementAndGet()
                + "</r_id><ad_req_dt>" + now() + "</ad_req_dt><durl>" + base + "/files/ad/</durl><purl>"
                + base + "/pages/</purl><uri>?src=adsdk</uri>"
                + "<adstat><open>1</open><banner>1</banner><more>0</more><quit>0</quit></adstat>"
                + "<open><id>" + openIds + "</id></open><banner><id>" + bannerIds + "</id><plateform>"
                + bannerPlatform + "</plateform></banner></root>";
    }

    private static String component(String name, String... types) {
        StringBuilder sb = new StringBuilder("{\"long_name\":\"")
                .append(name.replace("\\", "\\\\").replace("\"", "\\\"")).append("\",\"types\":[");
        for (int i = 0; i < types.length; i++) {
            sb.append(i == 0 ? "" : ",").append('"').append(types[i]).append('"');
        }
        return sb.append("]}").toString();
    }

    /** The nearest place in the table, by distance on an equirectangular projection. */
    private static String geocode(String latlng, String language) {
        // A latlng that is missing or not two numbers throws here, and handle then answers 500;
        // Google's geocoder instead answers with a status such as INVALID_REQUEST.
        String[] parts = String.valueOf(latlng).split(",");
        double lat = Double.parseDouble(parts[0]);
        double lng = Double.parseDouble(parts[1]);
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        // Some row always wins, however far away, so the answer always has status OK and one
        // result; Google's geocoder can answer ZERO_RESULTS or give several results.
        for (String[] place : PLACES) {
            double dLat = lat - Double.parseDouble(place[0]);
            double dLng = (lng - Double.parseDouble(place[1])) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        // Only the exact code "zh" switches language (not "zh-CN"), and a row whose Chinese
        // columns are empty falls back to English; Google's geocoder honours many language codes.
        int at = "zh".equals(language) && !best[7].isEmpty() ? 7 : 2;
        // Each component has only long_name and types, and the result has only address_components,
        // where Google's components also carry short_name and its results carry formatted_address,
        // geometry, place_id and types.
        return "{\"status\":\"OK\",\"results\":[{\"address_components\":["
                + component(best[at + 4], "street_number") + ","
                + component(best[at + 3], "route") + ","
                + component(best[at + 2], "sublocality", "political") + ","
                + component(best[at + 1], "locality", "political") + ","
                + component(best[at], "country", "political") + "]}]}";
    }
}
