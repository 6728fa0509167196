/*
 * Follows the app's launch path from the package's launch intent. It starts the launcher activity
 * and saves a picture of its window, then follows the intent that activity started to the next
 * activity. It prints that activity's loaded URL and the title of any showing dialog, then saves a
 * second picture. Native graphics mode makes drawing the decor view produce real pixels in the
 * saved PNG files.
 */
package solsalor.aloraplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start here: Robolectric stands in for the device. Run with mvn -q test -Dtest=RunApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launch);
        System.out.println("Launcher: " + splash.getClass().getName());
        save(splash.getWindow().getDecorView(), "splash.png");

        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = start(next);
        System.out.println("Splash started: " + main.getClass().getName());
        WebView webView = main.findViewById(R.id.mainWebView);
        System.out.println("Main loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("Main shows dialog: " + title.getText());
        }
        save(main.getWindow().getDecorView(), "main.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class named by the intent's component, so whichever activity the intent names
        // gets built. An implicit intent has no component, and getComponent then returns null and
        // this line throws.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void save(View view, String name) throws Exception {
        // The bitmap takes the laid-out view's size. A zero width or height makes createBitmap
        // throw, so the activity must be fully set up and the looper idled before this is called.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream fails to open.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
