package media.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for YouTube, which can't be reached here: a small HTTP server on 127.0.0.1:18089 that
 * answers the app's search, thumbnail, watch-page and stream requests from the videos listed in
 * stubs/youtube/catalog.tsv. stubs/res/values/strings.xml points the app at it; the tests start it.
 */
public class YouTubeStandIn {

    static final String BASE = "http://127.0.0.1:18089";

    /** The mime type of each itag that the catalog names; itags 18, 22 and 43 are muxed. */
    private static final Map<Integer, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put(18, "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"");
        MIME_TYPES.put(22, "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"");
        MIME_TYPES.put(43, "video/webm; codecs=\"vp8.0, vorbis\"");
        MIME_TYPES.put(140, "audio/mp4; codecs=\"mp4a.40.2\"");
        MIME_TYPES.put(251, "audio/webm; codecs=\"opus\"");
    }

    /** Title and itags of each video, by id, in the catalog's order. */
    static final Map<String, String[]> CATALOG = new LinkedHashMap<>();

    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/youtube/catalog.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\t");
                CATALOG.put(fields[0], new String[]{fields[1], fields[2]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.createContext("/youtube/v3/search", YouTubeStandIn::search);
        server.createContext("/vi/", YouTubeStandIn::thumbnail);
        server.createContext("/watch", YouTubeStandIn::watchPage);
        server.createContext("/videoplayback", YouTubeStandIn::stream);
        server.start();
    }

    /** The bytes of one stream, made from the video id and the itag. */
    static byte[] streamBytes(String id, int itag) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; body.length() < 4000 + itag; i++) {
            body.append(id).append(" itag ").append(itag).append(" part ").append(i).append('\n');
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    /**
     * Unlike the YouTube Data API, no key is checked and hits are not ranked: every catalog title
     * containing all query words, case-insensitively, is returned in catalog order up to
     * maxResults.
     */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String[] words = params.containsKey("q") ? params.get("q").toLowerCase(Locale.ROOT).trim().split("\\s+") : new String[0];
        int maxResults = params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : 5;
        JSONArray items = new JSONArray();
        try {
            for (Map.Entry<String, String[]> video : CATALOG.entrySet()) {
                String title = video.getValue()[0];
                boolean matches = true;
                for (String word : words) {
                    matches &= title.toLowerCase(Locale.ROOT).contains(word);
                }
                if (matches && items.length() < maxResults) {
                    JSONObject thumbnails = new JSONObject().put("default",
                            new JSONObject().put("url", BASE + "/vi/" + video.getKey() + "/default.jpg"));
                    items.put(new JSONObject()
                            .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", video.getKey()))
                            .put("snippet", new JSONObject().put("title", title).put("thumbnails", thumbnails)));
                }
            }
            send(exchange, 200, "application/json", new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /vi/<id>/default.jpg: a small image in a colour made from the id. */
    private static void thumbnail(HttpExchange exchange) throws IOException {
        // The image is a PNG though the path ends in .jpg, whereas YouTube serves JPEG; its hue is
        // the low eight bits of the id's hashCode over 255.
        String id = exchange.getRequestURI().getPath().split("/")[2];
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 90; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** The watch page with its player response; an unknown id's has no streamingData. */
    private static void watchPage(HttpExchange exchange) throws IOException {
        String id = query(exchange).get("v");
        String[] video = id == null ? null : CATALOG.get(id);
        try {
            JSONObject response = new JSONObject();
            if (video == null) {
                response.put("playabilityStatus", new JSONObject().put("status", "ERROR").put("reason", "Video unavailable"));
            } else {
                response.put("playabilityStatus", new JSONObject().put("status", "OK"));
                response.put("videoDetails", new JSONObject().put("videoId", id).put("title", video[0]));
                JSONArray formats = new JSONArray();
                JSONArray adaptiveFormats = new JSONArray();
                // Every format gets a plain url, unlike YouTube, where some formats carry a
                // signatureCipher instead.
                for (String itag : video[1].split(",")) {
                    int number = Integer.parseInt(itag);
                    JSONObject format = new JSONObject().put("itag", number).put("mimeType", MIME_TYPES.get(number))
                            .put("url", BASE + "/videoplayback?id=" + id + "&itag=" + number);
                    (number == 18 || number == 22 || number == 43 ? formats : adaptiveFormats).put(format);
                }
                response.put("streamingData", new JSONObject().put("formats", formats).put("adaptiveFormats", adaptiveFormats));
            }
            String page = "<!DOCTYPE html><html><head><title>" + (video == null ? "" : video[0]) + "</title></head><body>"
                    + "<script>var ytInitialPlayerResponse = " + response + ";var meta = document.querySelector('meta');</script>"
                    + "</body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Unlike YouTube, the body is text from streamBytes rather than media, and a Range header is
     * ignored, so the whole body always comes back.
     */
    private static void stream(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String[] video = CATALOG.get(params.get("id"));
        String itag = params.get("itag");
        if (video == null || itag == null || !("," + video[1] + ",").contains("," + itag + ",")) {
            send(exchange, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int number = Integer.parseInt(itag);
        send(exchange, 200, MIME_TYPES.get(number).split(";")[0], streamBytes(params.get("id"), number));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
