/*
 * Where the ad stand-ins find the one short video that they serve as an ad: the local server when
 * the JVM property "lite.server" names it, else an example host.
 */
package standin;

import android.os.Handler;
import android.os.Looper;

public class AdServer {
    public static String mediaUrl() {
        String server = System.getProperty("lite.server");
        return (server == null || server.isEmpty() ? "http://ads.example" : server.replaceAll("/+$", "")) + "/ads/preroll.mp4";
    }

    /** Ad answers come later on the main thread, as an SDK's answers from the network would. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
