package taltanor.ru.lite.network;

import android.os.Handler;
import android.os.Looper;

/**
 * The one setting of the app's network classes: the JVM system property "lite.server" (for
 * example "http://host:8080") sends every request to that server instead, keeping the path and
 * the query of the address. Unset, the addresses stay as they are written.
 */
public class Server {
    public static final String PROPERTY = "lite.server";

    private static Handler mainHandler;

    public static String url(String address) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return address;
        }
        int hostStart = address.indexOf("://") + 3;
        int pathStart = address.indexOf('/', hostStart);
        String path = pathStart < 0 ? "/" : address.substring(pathStart);
        return server.replaceAll("/+$", "") + path;
    }

    /**
     * Callbacks reach their callers on the main thread, where they may touch views.
     */
    static void post(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
