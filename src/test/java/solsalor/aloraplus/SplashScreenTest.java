/*
 * Checks that the package's launch intent names SplashScreen, that SplashScreen has started Main
 * once its lifecycle has run and the main looper is drained, and that pausing it then finishes it.
 */
package solsalor.aloraplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void launcherSplashStartsMainWhenAnimationEndsAndFinishesOnPause() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashScreen.class.getName(), launch.getComponent().getClassName());

        // The controller is kept because setup stops at resume, and the later pause step needs it.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        SplashScreen splash = controller.get();
        // The started intent is read only after this drain, so work the splash posted to the main
        // looper has run by then.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());

        // Pausing is what the test relies on to finish the splash after Main has started.
        controller.pause();
        assertTrue(splash.isFinishing());
    }
}
