// Stand-in of mirrorScope's backend: an in-memory server on the JDK's HTTP server, filled from a seed file.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * The backend of mirrorScope as the app calls it: JSON routes (Api), web pages and file download (Web).
 * The store is public so that tests can look at it; requests are handled one at a time under this object's lock.
 */
public final class StubServer {

    // ---- the store (gson objects, keyed by id) ----
    public final Map<String, JsonObject> doctors = new LinkedHashMap<>();
    public final Map<String, JsonObject> patients = new LinkedHashMap<>();
    public final Map<String, JsonObject> records = new LinkedHashMap<>();
    public final Map<String, JsonObject> hospitals = new LinkedHashMap<>();
    /** First-level departments, each with its children in "subList". */
    public final List<JsonObject> departments = new ArrayList<>();
    /** Expert groups: groupName, hospitalName, doctorIds. */
    public final List<JsonObject> groups = new ArrayList<>();
    public final Map<String, JsonObject> ads = new LinkedHashMap<>();
    /** Check types [{id, name}]. */
    public final List<JsonObject> checkTypes = new ArrayList<>();
    /** The current version offered by "update": version, downloadUrl, description, forceupgrade. */
    public final JsonObject version;
    /** Last SMS code sent per phone (removed once used). */
    public final Map<String, String> codes = new LinkedHashMap<>();
    /** Doctors chosen for a record: record id -> doctor ids. */
    public final Map<String, List<String>> experts = new LinkedHashMap<>();
    /** Uploaded files: stored path (as handed to the app) -> file on disk. */
    public final Map<String, Path> files = new LinkedHashMap<>();
    /** Scan tiles and single shots: kind ("tile"/"shot"), pathologyMark, doctorId, imageMd5, imageIndex, isFinished, scanRate, path. */
    public final List<JsonObject> scanImages = new ArrayList<>();
    /** Where uploads are written (a temp folder). */
    public final Path uploadDir;
    /** The seed pictures (stubs/server/files), served by path too. */
    public final Path filesDir;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Api api = new Api(this);
    private final Web web = new Web(this);

    private StubServer(int port, String seedFile) throws IOException {
        Path seed = Paths.get(seedFile).toAbsolutePath();
        filesDir = seed.getParent().resolve("files");
        uploadDir = Files.createTempDirectory("stubserver");
        JsonObject s;
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            s = new JsonParser().parse(r).getAsJsonObject();
        }
        version = s.getAsJsonObject("version");
        for (JsonElement e : s.getAsJsonArray("doctors")) {
            doctors.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("patients")) {
            patients.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("records")) {
            records.put(e.getAsJsonObject().get("recordId").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("hospitals")) {
            hospitals.put(e.getAsJsonObject().get("hospitalId").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("departments")) {
            departments.add(e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("groups")) {
            groups.add(e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("ads")) {
            ads.put(e.getAsJsonObject().get("adId").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : s.getAsJsonArray("checkTypes")) {
            checkTypes.add(e.getAsJsonObject());
        }

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on port (0 = any free port) at 127.0.0.1, with the store filled from seedFile. */
    public static StubServer start(int port, String seedFile) throws IOException {
        StubServer server = new StubServer(port, seedFile);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** args: [port, default 8080] [seed file, default stubs/server/seed.json] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/server/seed.json";
        StubServer server = start(port, seed);
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }

    // ---- HTTP plumbing ----

    /** A reply: status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Multipart.Part> parts = Collections.emptyMap();
            if (type != null && type.toLowerCase().startsWith("multipart/")) {
                parts = Multipart.parse(body, type, params);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), params);
            }
            Reply reply;
            synchronized (this) {
                if (path.equals("file/download")) {
                    reply = web.download(params);
                } else if (path.startsWith("web/")) {
                    reply = web.page(path.substring(4), params);
                } else {
                    reply = api.call(path, params, parts);
                }
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                ex.getResponseBody().write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** Adds the pairs of a query or form body (k=v&..., URL-encoded UTF-8) to params. */
    static void parseQuery(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) {
                params.put(decode(k), decode(v));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // not encoded after all (the app sends some queries raw)
        }
    }

    String base() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---- helpers shared by Api and Web ----

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A new id: one more than the largest numeric id among the keys. */
    static String newId(Map<String, JsonObject> map) {
        long max = 0;
        for (String k : map.keySet()) {
            try {
                max = Math.max(max, Long.parseLong(k));
            } catch (NumberFormatException e) {
                // not numeric
            }
        }
        return String.valueOf(max + 1);
    }

    /** Writes the bytes under uploadDir as folder/<n>.<ext> and returns that stored path. */
    String storeFile(String folder, String fileName, byte[] bytes) throws IOException {
        String ext = "bin";
        if (fileName != null && fileName.lastIndexOf('.') >= 0) {
            String e = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (e.matches("[A-Za-z0-9]{1,5}")) {
                ext = e.toLowerCase();
            }
        }
        String safe = folder.replaceAll("[^A-Za-z0-9_-]", "");
        String stored = (safe.isEmpty() ? "file" : safe) + "/" + (files.size() + 1) + "." + ext;
        Path p = uploadDir.resolve(stored);
        Files.createDirectories(p.getParent());
        Files.write(p, bytes);
        files.put(stored, p);
        return stored;
    }

    /** The file behind a stored path: an upload, else a seed picture; null when there is none. */
    Path fileOf(String stored) {
        Path p = files.get(stored);
        if (p != null) {
            return p;
        }
        Path seedFile = filesDir.resolve(stored).normalize();
        return seedFile.startsWith(filesDir) && Files.isRegularFile(seedFile) ? seedFile : null;
    }

    /**
     * A scanned record whose image rows are still empty gets them from the scan's uploads (by its pathMark):
     * "path_combine" = the tiles drawn side by side into one picture, "hd_pictures" = the single shots.
     */
    void fillScan(JsonObject record) throws IOException {
        String mark = str(record, "pathMark");
        if (!"1".equals(str(record, "createType")) || mark.isEmpty()) {
            return;
        }
        for (JsonElement e : record.getAsJsonArray("otherInfo")) {
            JsonObject row = e.getAsJsonObject();
            if (!str(row, "attrValue").isEmpty()) {
                continue;
            }
            if (str(row, "attrNameE").equals("path_combine")) {
                row.addProperty("attrValue", combine(record, mark));
            } else if (str(row, "attrNameE").equals("hd_pictures")) {
                List<String> shots = new ArrayList<>();
                for (JsonObject img : scanImages) {
                    if (str(img, "kind").equals("shot") && str(img, "pathologyMark").equals(mark)) {
                        shots.add(str(img, "path"));
                    }
                }
                row.addProperty("attrValue", String.join(",", shots));
            }
        }
    }

    private String combine(JsonObject record, String mark) throws IOException {
        List<JsonObject> tiles = new ArrayList<>();
        for (JsonObject img : scanImages) {
            if (str(img, "kind").equals("tile") && str(img, "pathologyMark").equals(mark)) {
                tiles.add(img);
            }
        }
        tiles.sort((a, b) -> Integer.compare(num(str(a, "imageIndex")), num(str(b, "imageIndex"))));
        List<BufferedImage> pictures = new ArrayList<>();
        for (JsonObject t : tiles) {
            Path p = fileOf(str(t, "path"));
            BufferedImage img = p == null ? null : ImageIO.read(p.toFile());
            if (img != null) {
                pictures.add(img);
            }
        }
        if (pictures.isEmpty()) {
            return tiles.isEmpty() ? "" : str(tiles.get(0), "path");
        }
        int cols = (int) Math.ceil(Math.sqrt(pictures.size()));
        int rows = (pictures.size() + cols - 1) / cols;
        int w = pictures.get(0).getWidth();
        int h = pictures.get(0).getHeight();
        BufferedImage out = new BufferedImage(cols * w, rows * h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        for (int i = 0; i < pictures.size(); i++) {
            g.drawImage(pictures.get(i), (i % cols) * w, (i / cols) * h, w, h, null);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", jpeg);
        return storeFile("combine", "combine.jpg", jpeg.toByteArray());
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The record's cover: its first picture, else the first picture of its image rows. */
    String cover(JsonObject record) {
        String pictures = str(record, "medicalPictures");
        if (!pictures.isEmpty()) {
            return pictures.split(",")[0];
        }
        for (JsonElement e : record.getAsJsonArray("otherInfo")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("attrType").getAsInt() == 4 && !str(row, "attrValue").isEmpty()) {
                return str(row, "attrValue").split(",")[0];
            }
        }
        return "";
    }

    /** The record whose medicalKey + shareId is key, or null. */
    JsonObject recordByKey(String key) {
        for (JsonObject r : records.values()) {
            if ((str(r, "medicalKey") + str(r, "shareId")).equals(key)) {
                return r;
            }
        }
        return null;
    }

    JsonObject doctorByPhone(String phone) {
        for (JsonObject d : doctors.values()) {
            if (str(d, "phone").equals(phone)) {
                return d;
            }
        }
        return null;
    }

    /** The record's owner, its assignee and the experts it was sent to may see it. */
    boolean canSee(String doctorId, JsonObject record) {
        List<String> chosen = experts.getOrDefault(str(record, "recordId"), Collections.emptyList());
        return str(record, "doctorId").equals(doctorId) || str(record, "assignee").equals(doctorId)
                || chosen.contains(doctorId);
    }

    static JsonArray array(List<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }
}
