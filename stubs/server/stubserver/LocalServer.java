/*
 * Stand-in for the app's server, which can't be had here: it serves the playlist, the programme
 * guide, the info text, the channels' HLS streams, their logos and the ad video from the data files
 * of DATA_DIR, and takes ratings, feedback and the viewing stats, writing each to its log. It
 * listens on 127.0.0.1 only.
 *
 *   java stubs/server/stubserver/LocalServer.java PORT DATA_DIR [LOG_FILE]
 *
 * The app reaches it when the JVM property lite.server is http://127.0.0.1:PORT.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalServer {
    /** Length of one HLS segment in seconds, as the segment files in data/hls are made. */
    static final int SEGMENT_SECONDS = 2;
    /** Segments in each live window. */
    static final int WINDOW = 5;

    final Path data;
    final Path log;
    final String address;

    LocalServer(int port, Path data, Path log) {
        this.data = data;
        this.log = log;
        this.address = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        Path log = Paths.get(args.length > 2 ? args[2] : "target/stub-server.log");
        HttpServer http = start(port, data, log);
        System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort() + ", data " + data + ", log " + log);
    }

    public static HttpServer start(int port, Path data, Path log) throws IOException {
        if (log.toAbsolutePath().getParent() != null) {
            Files.createDirectories(log.toAbsolutePath().getParent());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LocalServer server = new LocalServer(http.getAddress().getPort(), data, log);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/v4/playlist") || path.equals("/api/pl/playlist")) {
                record("playlist " + path + " " + exchange.getRequestURI().getRawQuery());
                send(exchange, 200, "application/json", playlist(hour(query)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/v1/epg")) {
                String guide = guide(query.get("id"), hour(query));
                send(exchange, 200, "application/json", guide.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/info")) {
                // the server's own name from the data, and the caller's address as it reaches here
                String info = new String(read("info.json"), StandardCharsets.UTF_8).trim();
                String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
                info = info.substring(0, info.length() - 1) + ", \"REMOTE_ADDR\": \"" + caller + "\"}";
                send(exchange, 200, "application/json", info.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/rating")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                record("rating " + parse(body));
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/V13a")) {
                String stat = URLDecoder.decode(path, StandardCharsets.UTF_8);
                record((stat.contains("catid:") ? "counter " : "monitor ") + stat);
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/hls/")) {
                hls(exchange, path.substring("/hls/".length()));
            } else if (path.startsWith("/logo/") || path.startsWith("/ads/") || path.startsWith("/web/")) {
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html" : "video/mp4";
                send(exchange, 200, type, read(path.substring(1)));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 404, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The playlist of data/playlist.json, its addresses pointing here and its clock now. */
    String playlist(int hour) throws IOException {
        String text = new String(read("playlist.json"), StandardCharsets.UTF_8).replace("{server}", address);
        String clock = "\"current_time\":{\"time\":\"" + Instant.now().getEpochSecond() + "\",\"timezone\":\"" + hour + "\"}";
        return text.replaceFirst("\"current_time\"\\s*:\\s*\\{[^}]*\\}", Matcher.quoteReplacement(clock));
    }

    /**
     * The guide of one channel: its programmes of data/epg.json laid end to end, over and over,
     * from midnight of today in the time zone asked until midnight of tomorrow. A channel that has
     * none answers an empty body.
     */
    String guide(String channel, int hour) throws IOException {
        String text = new String(read("epg.json"), StandardCharsets.UTF_8);
        Matcher block = Pattern.compile("\"" + Pattern.quote(String.valueOf(channel)) + "\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL).matcher(text);
        if (channel == null || !block.find()) {
            return "";
        }
        Matcher item = Pattern.compile("\\{\\s*\"minutes\"\\s*:\\s*(\\d+)\\s*,\\s*\"title\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"desc\"\\s*:\\s*\"([^\"]*)\"\\s*\\}").matcher(block.group(1));
        List<String[]> programmes = new ArrayList<>();
        while (item.find()) {
            programmes.add(new String[]{item.group(1), item.group(2), item.group(3)});
        }
        if (programmes.isEmpty()) {
            return "";
        }
        long zone = hour * 3600L;
        long now = Instant.now().getEpochSecond();
        long begin = (now + zone) / 86400L * 86400L - zone;
        StringBuilder out = new StringBuilder("{\"data\":[");
        for (int i = 0; begin < now + 86400L; i++) {
            String[] programme = programmes.get(i % programmes.size());
            long end = begin + Long.parseLong(programme[0]) * 60L;
            if (i > 0) {
                out.append(',');
            }
            out.append("{\"begin\":\"").append(begin).append("\",\"end\":\"").append(end)
                    .append("\",\"title\":\"").append(programme[1]).append("\",\"desc\":\"").append(programme[2]).append("\"}");
            begin = end;
        }
        return out.append("]}").toString();
    }

    /**
     * HLS for every channel: master.m3u8 with the two video variants of data/hls, sound.m3u8 with
     * the audio one, and live media playlists whose window moves with the clock.
     */
    void hls(HttpExchange exchange, String rest) throws IOException {
        String[] parts = rest.split("/");
        String name = parts[parts.length - 1];
        String type = "application/vnd.apple.mpegurl";
        if (name.equals("master.m3u8")) {
            String master = "#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1200000,RESOLUTION=640x360,CODECS=\"avc1.42c01e,mp4a.40.2\"\nv360.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=320x180,CODECS=\"avc1.42c00d,mp4a.40.2\"\nv180.m3u8\n";
            send(exchange, 200, type, master.getBytes(StandardCharsets.UTF_8));
        } else if (name.equals("sound.m3u8")) {
            send(exchange, 200, type, media("a").getBytes(StandardCharsets.UTF_8));
        } else if (name.matches("v\\d+\\.m3u8")) {
            send(exchange, 200, type, media(name.substring(0, name.length() - 5)).getBytes(StandardCharsets.UTF_8));
        } else if (name.endsWith(".ts")) {
            // Any segment number is stripped, so v360_12345.ts and v360_7.ts both read
            // data/hls/v360.ts; the moving live window replays one file, where a live stream
            // serves new footage in each segment.
            send(exchange, 200, "video/mp2t", read("hls/" + name.replaceFirst("_\\d+\\.ts$", ".ts")));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    String media(String variant) {
        long now = Instant.now().getEpochSecond();
        long last = now / SEGMENT_SECONDS;
        long first = last - WINDOW + 1;
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        out.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        // each segment is the same file, whose timestamps start again: a discontinuity each
        out.append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first).append('\n');
        out.append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochSecond(first * SEGMENT_SECONDS)).append('\n');
        for (long sequence = first; sequence <= last; sequence++) {
            out.append(sequence > first ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\n").append(variant).append('_').append(sequence).append(".ts\n");
        }
        return out.toString();
    }

    byte[] read(String name) throws IOException {
        Path file = data.resolve(name).normalize();
        if (!file.startsWith(data.normalize())) {
            throw new IOException("outside the data: " + name);
        }
        return Files.readAllBytes(file);
    }

    synchronized void record(String line) throws IOException {
        String entry = Instant.now() + " " + line;
        System.out.println(entry);
        Files.write(log, (entry + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static int hour(Map<String, String> query) {
        if ("true".equals(query.get("moscow"))) {
            return 3;
        }
        try {
            return Integer.parseInt(query.getOrDefault("tz", "3"));
        } catch (NumberFormatException e) {
            return 3;
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> result = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return result;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
