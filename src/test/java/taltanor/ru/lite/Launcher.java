package taltanor.ru.lite;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as the README runs it (not a test): the local server of stubs/ starts, the app
 * starts on Robolectric and loads its channels from it, the screen goes to
 * target/launcher-screen.png, and the channels shown and what the server received are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-port-mdpi")
public class Launcher {

    @Test
    public void run() throws Exception {
        String server = AppTestSupport.startServer();
        System.out.println("local server: " + server);
        MainActivity activity = AppTestSupport.launch().get();
        RecyclerView grid = ChannelListTest.waitForGrid(activity);
        AppTestSupport.settle(1500);

        Bitmap bitmap = ChannelListTest.drawn(activity.getWindow().getDecorView());
        File png = new File("target/launcher-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("channels shown: " + ChannelListTest.shownNames(grid));
        System.out.println("screenshot: " + png.getAbsolutePath());
        System.out.println("the server received:");
        for (String line : AppTestSupport.serverLog()) {
            System.out.println("  " + line);
        }
        AppTestSupport.stopServer();
    }
}
