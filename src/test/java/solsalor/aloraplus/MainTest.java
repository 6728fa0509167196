/*
 * Drives the Main activity under Robolectric and checks its WebView settings and clients, its
 * startup permission requests and location dialog, the offline snackbar's retry, pull-to-refresh,
 * touch-based swipe enabling, and back navigation through the shared navigation stack. Each test
 * builds a fresh activity with start, which runs the whole lifecycle and then drains the main
 * looper so posted work has run before the assertions. setUp clears the singleton navigation
 * stack, which outlives each activity. It also saves the real active network so that setOnline can
 * restore it after simulating a loss.
 */
package solsalor.aloraplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String SNACKBAR = "No internet connection. Please check your network connection and try again.";

    private ConnectivityManager connectivity;
    private NetworkInfo online;

    @Before
    public void setUp() {
        // The singleton keeps its stack between tests, so without this clear, entries from an
        // earlier test would change the lists expected in the back-navigation test.
        NavigationStackHistory.getInstance().getNavigationStack().clear();
        connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Saved before any test changes connectivity, so setOnline(true) can put this same object
        // back rather than build a new NetworkInfo.
        online = connectivity.getActiveNetworkInfo();
    }

    private static Main start() {
        // setup runs create, start, post-create, resume and visible in that order before the
        // activity is returned.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without this drain, work that startup posts to the main looper has not run yet, and the
        // dialog and snackbar assertions would not see it.
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setOnline(boolean on) {
        // A null active network is the offline state; true restores the network captured in setUp.
        shadowOf(connectivity).setActiveNetworkInfo(on ? online : null);
    }

    private static WebView webView(Main main) {
        return main.findViewById(R.id.mainWebView);
    }

    private static ShadowWebView shadowWeb(Main main) {
        return shadowOf(webView(main));
    }

    private static TextView snackbar(Main main) {
        // The snackbar's text view is looked up in the activity's views, so a null result means no
        // snackbar is attached.
        return main.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    private static void pull(Main main) throws Exception {
        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener field and calls onRefresh directly, the same call a user's pull makes. This
        // lookup throws if the library renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        idle();
    }

    /**
     * Replaces the static debugging switch so the test can record the value Main passes. The field
     * stays null if the method is never called, so the assertion can tell an explicit false from
     * no call at all.
     */
    @Implements(WebView.class)
    public static class ShadowDebugWebView extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = ShadowDebugWebView.class)
    public void opensCareSiteWithItsSettingsAndClients() {
        Main main = start();
        assertEquals(Boolean.FALSE, ShadowDebugWebView.debugging);
        WebSettings settings = webView(main).getSettings();
        assertEquals("https://careapp.example/", shadowWeb(main).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertNotNull(shadowWeb(main).getWebViewClient());
        assertTrue(shadowWeb(main).getWebChromeClient() instanceof PlusWebChromeClient);
        assertNull(snackbar(main));
    }

    @Test
    public void asksForPermissionsThenLocationThroughDialog() {
        // Startup asks for five permissions in one call with request code 1010. The location
        // dialog follows, and only its positive button leads to the second request, for fine and
        // coarse location with request code 0.
        Main main = start();
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(1010, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, request.requestedPermissions);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location Services access required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        request = shadowOf(main).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }

    @Test
    public void noLocationDialogWhenEitherLocationPermissionIsGranted() {
        // Grants one location permission per pass and revokes it afterwards, so each pass shows
        // that either permission alone is enough to suppress the dialog.
        for (String permission : Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            start();
            assertNull(ShadowDialog.getLatestDialog());
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        }
    }

    @Test
    public void offlineSnackbarRetriesUntilNetworkIsBack() {
        // While offline, the retry action only rebuilds the snackbar and reloads nothing. After
        // the network returns, the same action reloads exactly once and leaves no snackbar.
        setOnline(false);
        Main main = start();
        TextView first = snackbar(main);
        assertEquals(SNACKBAR, first.getText().toString());

        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        TextView again = snackbar(main);
        // A different TextView instance shows that a new snackbar was made, not the old one kept.
        assertNotSame(first, again);
        assertEquals(SNACKBAR, again.getText().toString());
        assertEquals(0, shadowWeb(main).getReloadInvocations());

        setOnline(true);
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals(1, shadowWeb(main).getReloadInvocations());
        assertNull(snackbar(main));
    }

    @Test
    public void pullToRefreshReloadsOnlineAndShowsSnackbarOffline() throws Exception {
        Main main = start();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        pull(main);
        assertEquals(1, shadowWeb(main).getReloadInvocations());

        setOnline(false);
        // The spinner is turned on by hand so the next assertFalse shows that the offline pull
        // stops it. The reload count stays at 1, from the online pull above.
        swipe.setRefreshing(true);
        pull(main);
        assertEquals(1, shadowWeb(main).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
        assertEquals(SNACKBAR, snackbar(main).getText().toString());
    }

    @Test
    public void finishedPageStopsSpinnerAndTouchEnablesSwipeOnlyAtTop() {
        Main main = start();
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        shadowWeb(main).getWebViewClient().onPageFinished(webView(main), "https://careapp.example/");
        assertFalse(swipe.isRefreshing());

        // The same ACTION_DOWN event is sent twice and only the scroll offset changes. At 50
        // pixels down, swiping is disabled; back at 0, it is enabled again.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        webView(main).scrollTo(0, 50);
        shadowWeb(main).getOnTouchListener().onTouch(webView(main), touch);
        assertFalse(swipe.isEnabled());
        webView(main).scrollTo(0, 0);
        shadowWeb(main).getOnTouchListener().onTouch(webView(main), touch);
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void pageStartsAreRecordedOnceAndBackLoadsThePreviousUntilMainFinishes() {
        Main main = start();
        WebViewClient client = shadowWeb(main).getWebViewClient();
        // The second start of the same URL adds no entry, so the stack holds two URLs, not three.
        client.onPageStarted(webView(main), "https://careapp.example/", null);
        client.onPageStarted(webView(main), "https://careapp.example/Visits", null);
        client.onPageStarted(webView(main), "https://careapp.example/Visits", null);
        assertEquals(Arrays.asList("https://careapp.example/", "https://careapp.example/Visits"),
                NavigationStackHistory.getInstance().getNavigationStack());

        // With two entries on the stack, back loads the earlier URL instead of finishing.
        main.onBackPressed();
        assertEquals("https://careapp.example/", shadowWeb(main).getLastLoadedUrl());
        client.onPageStarted(webView(main), "https://careapp.example/Notes", null);
        // After a third page is recorded, the close button cuts the stack back to the first URL
        // and loads it, and the activity keeps running.
        main.findViewById(R.id.mainCloseButton).performClick();
        assertEquals(Arrays.asList("https://careapp.example/"), NavigationStackHistory.getInstance().getNavigationStack());
        assertEquals("https://careapp.example/", shadowWeb(main).getLastLoadedUrl());
        assertFalse(main.isFinishing());

        // With one entry left, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
