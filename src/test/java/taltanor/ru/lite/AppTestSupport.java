package taltanor.ru.lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubserver.LocalServer;
import taltanor.ru.lite.network.Server;

/**
 * What the app's tests share: the local server of stubs/ started in-process and named by the app's
 * network setting, the app started as a user starts it, and waiting while the main looper runs.
 */
public class AppTestSupport {
    public static final Path DATA = Paths.get("stubs/server/data");
    private static HttpServer server;
    private static HttpServer faults;
    private static Path log;

    /** Starts the local server before each test of the class that holds it, and stops it after. */
    public static org.junit.rules.ExternalResource localServer() {
        return new org.junit.rules.ExternalResource() {
            @Override
            protected void before() throws IOException {
                addDecoders();
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
    }

    /**
     * The host's device gets decoders for the served streams: H.264 video, whose frames are
     * passed through but never drawn (the player view has no surface on this host), and AAC
     * sound, each frame of which gives 1024 samples of stereo silence.
     */
    static void addDecoders() {
        // what the players of earlier tests found on their device is forgotten
        com.google.android.exoplayer2.mediacodec.MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodec.addDecoder("host.avc.decoder", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("host.aac.decoder", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            in.position(in.limit());
            out.put(new byte[4096]);
        }));
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{
                                profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel42),
                                profileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42)})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        MediaFormat sound = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(sound)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profileLevel(
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0)}).build())
                .build());
    }

    private static MediaCodecInfo.CodecProfileLevel profileLevel(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    public static synchronized String startServer() throws IOException {
        return startServer(DATA);
    }

    public static synchronized String startServer(Path data) throws IOException {
        stopServer();
        log = Files.createTempFile("stub-server", ".log");
        server = LocalServer.start(0, data, log);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty(Server.PROPERTY, address);
        return address;
    }

    /**
     * The local server behind a front that answers HTTP 500 for the paths given and hands every
     * other request on; the app's setting names the front.
     */
    public static synchronized String startServerFailing(String... paths) throws IOException {
        java.util.List<String> failing = java.util.Arrays.asList(paths);
        return startServerFailingWhere(failing::contains);
    }

    /** As startServerFailing, for the path until the app asks for its playlist once more. */
    public static synchronized String startServerFailingUntilReload(String path) throws IOException {
        java.util.concurrent.atomic.AtomicInteger playlists = new java.util.concurrent.atomic.AtomicInteger();
        return startServerFailingWhere(asked -> (asked.equals("/api/v4/playlist") ? playlists.incrementAndGet() : playlists.get()) < 2
                && asked.equals(path));
    }

    private static String startServerFailingWhere(java.util.function.Predicate<String> fails) throws IOException {
        String behind = startServer();
        faults = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String front = "http://127.0.0.1:" + faults.getAddress().getPort();
        faults.createContext("/", exchange -> {
            if (fails.test(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            java.net.HttpURLConnection forward = (java.net.HttpURLConnection)
                    new java.net.URL(behind + exchange.getRequestURI()).openConnection();
            forward.setRequestMethod(exchange.getRequestMethod());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0) {
                forward.setDoOutput(true);
                forward.getOutputStream().write(body);
            }
            byte[] answer = forward.getInputStream().readAllBytes();
            if (exchange.getRequestURI().getPath().endsWith("/playlist")) {
                // the playlist's addresses lead through the front too
                answer = new String(answer, StandardCharsets.UTF_8).replace(behind, front).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(forward.getResponseCode(), answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        faults.start();
        System.setProperty(Server.PROPERTY, front);
        return front;
    }

    public static synchronized void stopServer() {
        if (faults != null) {
            faults.stop(0);
            faults = null;
        }
        if (server != null) {
            server.stop(0);
            server = null;
        }
        System.clearProperty(Server.PROPERTY);
        PlayStoreStandIn.reset();
        com.google.android.exoplayer2.ext.cast.CastDevice.reset();
        com.yandex.metrica.YandexMetrica.clearReportedEvents();
    }

    /** A copy of the server's data whose playlist has one text replaced, for a server of its own. */
    public static Path dataWith(String from, String to) throws IOException {
        Path copy = Files.createTempDirectory("stub-data");
        try (java.util.stream.Stream<Path> files = Files.walk(DATA)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(DATA.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path playlist = copy.resolve("playlist.json");
        String text = new String(Files.readAllBytes(playlist), StandardCharsets.UTF_8);
        Files.write(playlist, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    public static List<String> serverLog() {
        try {
            return log == null ? Collections.<String>emptyList() : Files.readAllLines(log, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Lets the main looper run for a while, for work that shows nothing to wait on. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static long lastStep;

    /**
     * The device's clock goes on as the real one does, so that a live stream plays in step with
     * the server: the main looper runs for the time that has passed since the last step.
     */
    private static void step() {
        long now = System.currentTimeMillis();
        long passed = lastStep == 0 ? 20 : Math.max(1, Math.min(now - lastStep, 500));
        lastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
