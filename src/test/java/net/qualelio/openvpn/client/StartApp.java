/*
 * start first points the application's native library folder at the stubs. It then builds
 * MainActivity and drains the main looper, walks the finished view tree with collectTexts, and
 * finally draws the same tree into a bitmap. collectTexts is the recursive helper: it prunes
 * hidden subtrees and appends texts in depth-first child order.
 */
package net.qualelio.openvpn.client;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a launcher tap would (README's start command): the application,
 * then MainActivity, with the host stand-ins in place. It prints the screen's visible texts and
 * writes a picture of the screen to app/target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // This is set before the activity is built, so anything loading native code during setup
        // looks in the stubs folder named by the stubs.dir system property.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = VpnHost.STUBS + "/native";
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs messages queued on the main looper during setup, so fragments and posted UI updates
        // are in place before texts are read or the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        final View screen = activity.getWindow().getDecorView();
        final StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println("=== " + activity.getCurrentFragment().getClass().getSimpleName() + " ===\n" + texts);

        // The decor view is measured and laid out by hand at exactly 480 by 800 so that drawing
        // fills the bitmap of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the file lands in the target folder under the working directory.
        final File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, so texts
        // nested inside it are not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, including buttons and other TextView subclasses, add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited in index order, so texts print in depth-first layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
