package taltanor.ru.lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
                startServer();
            }

            @Override
            protected void after() {
                stopServer();
            }
        };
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
        String behind = startServer();
        java.util.List<String> failing = java.util.Arrays.asList(paths);
        faults = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        faults.createContext("/", exchange -> {
            if (failing.contains(exchange.getRequestURI().getPath())) {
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
            exchange.sendResponseHeaders(forward.getResponseCode(), answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        faults.start();
        String front = "http://127.0.0.1:" + faults.getAddress().getPort();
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
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Lets the main looper run for a while, for work that shows nothing to wait on. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
