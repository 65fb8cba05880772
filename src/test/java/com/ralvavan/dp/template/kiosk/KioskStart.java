/*
 * Boots the app as a user would see it and reports the result instead of asserting anything. A
 * KioskServerStandIn serves stubs/data, and the launcher activity named in the manifest is built.
 * The main looper is polled until issue views appear and stay; then the visible texts go to
 * standard output and the decor view is drawn into a PNG. The server is stopped in finally, so a
 * failure anywhere still frees its port.
 */
package com.ralvavan.dp.template.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.stubs.server.KioskServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the kiosk server stand-in, launches the app's launcher activity from its
 * manifest, waits until the store lists the server's issues, prints what the screen shows and saves a screenshot
 * to target/kiosk-start.png, on a tablet-sized screen. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
public class KioskStart {

    @Test
    public void start() throws Exception {
        KioskServerStandIn server = new KioskServerStandIn(new File("stubs/data"));
        server.start(KioskServerStandIn.PORT);
        try {
            // the device has its storage mounted
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Context context = RuntimeEnvironment.getApplication();
            // The launch intent comes from the package manager, so whichever activity the manifest
            // marks as launcher is started, not a fixed class.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View root = activity.getWindow().getDecorView();

            // Polling stops after 20 consecutive checks, about 100 ms apart, that each find at
            // least one IssueView, or after 60 seconds; any check that finds none resets the count
            // to 0.
            long deadline = System.currentTimeMillis() + 60000;
            int settled = 0;
            while (settled < 20 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                // The real sleep lets work on other threads make progress between looper idles.
                Thread.sleep(100);
                settled = find(root, IssueView.class, new ArrayList<View>()).isEmpty() ? 0 : settled + 1;
            }
            System.out.println("== Screen of " + launcher.getSimpleName() + " ("
                    + find(root, IssueView.class, new ArrayList<View>()).size() + " issue views)");
            for (View view : find(root, TextView.class, new ArrayList<View>())) {
                CharSequence text = ((TextView) view).getText();
                // Hidden views and empty labels are skipped, so the output lists only what is
                // visible.
                if (view.isShown() && text != null && text.length() > 0) {
                    System.out.println("  " + text);
                }
            }
            // The bitmap matches the decor view's laid-out size; NATIVE graphics mode makes the
            // drawing produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/kiosk-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Collects every view of the given type, the root included, depth first into found, and
     * returns that same list.
     */
    private static List<View> find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}
