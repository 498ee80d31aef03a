/*
 * Boots the app under Robolectric with native graphics so that a real screen can be drawn. A local
 * Backend starts before the activity and is stopped in a finally block, even if setup throws. The
 * single method builds MainActivity with an optional VIEW intent and lets posted work run. It then
 * walks the decor view's tree once to print texts, then renders the same tree into a PNG.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalriro.tincat.component.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * Runs the app as the Android host would, with the backend stand-in: the application from the
 * manifest, then the main screen (with -Durl=... as a VIEW intent). Prints the texts on the screen
 * and saves target/screen.png. Not a test: run it with `mvn test -Dtest=StartApp [-Durl=...]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        Backend backend = new Backend();
        backend.start();
        try {
            String url = System.getProperty("url");
            // With no url property, no intent is passed to buildActivity.
            Intent intent = url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // Runs main-looper tasks due within three simulated seconds, so delayed startup work
            // settles before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            View screen = main.getWindow().getDecorView();
            print(screen);
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                System.out.println("screen saved: target/screen.png");
            } catch (Throwable e) {
                System.out.println("no screen picture here: " + e);
            }
        } finally {
            backend.stop();
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped with its whole subtree, so only what actually shows
        // is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out; a visible TextView with text prints one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
