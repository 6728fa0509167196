/*
 * Exercises the web chrome client that Main installs. It covers pop-up windows in the child
 * layout, the origin checks for geolocation and media permission prompts, recovery when the
 * console reports that a script may not close the window, and the file chooser round trip through
 * Main's activity result. setUp clears the shared navigation stack, starts Main through its whole
 * lifecycle and drains the main looper. It then takes the client from the WebView's shadow, so
 * every test works on the live client and its WebView.
 */
package solsalor.aloraplus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlusWebChromeClientTest {
    private static final String CLOSE_MESSAGE = "Scripts may close only the windows that were opened by them.";

    private Main main;
    private WebView webView;
    private PlusWebChromeClient client;

    @Before
    public void setUp() {
        // Cleared because the singleton stack survives from earlier tests and would change the
        // histories the close-message cases set up.
        NavigationStackHistory.getInstance().getNavigationStack().clear();
        main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        webView = main.findViewById(R.id.mainWebView);
        client = (PlusWebChromeClient) shadowOf(webView).getWebChromeClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal PermissionRequest that always asks for video capture and records whether the
     * client granted resources or denied. A null origin string gives a null Uri, which covers a
     * request with no origin.
     */
    private static final class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = origin == null ? null : Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Chooser parameters whose createIntent gives a get-content intent for any type. The test
     * later reads this intent back as the activity Main started for a result.
     */
    private static final WebChromeClient.FileChooserParams CHOOSER = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };

    @Test
    public void popUpWindowTakesTheWebViewIntoTheChildLayoutAndClosesAgain() {
        List<Message> sent = new ArrayList<>();
        // Records every message delivered to this handler, so the size of sent shows whether the
        // client dispatched the result message it was handed.
        Handler target = new Handler(Looper.getMainLooper(), message -> sent.add(message));
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        assertFalse(client.isChildVisible());

        // The client returns true, shows the close button and child layout, and moves this same
        // WebView into the browser layout. It then places the WebView in the transport and
        // dispatches the message once; assertSame confirms that no second WebView is made.
        assertTrue(client.onCreateWindow(webView, false, true, Message.obtain(target, 1, transport)));
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainCloseButton).getVisibility());
        assertTrue(client.isChildVisible());
        assertSame(main.findViewById(R.id.mainBrowserLayout), webView.getParent());
        assertSame(webView, transport.getWebView());
        assertEquals(1, sent.size());

        // A link followed inside the pop-up is loaded by the client itself, with an added
        // X-Requested-With header.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://careapp.example/Visit");
        assertEquals("https://careapp.example/Visit", shadowOf(webView).getLastLoadedUrl());
        assertEquals("CareApp", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));

        client.closeChild();
        idle();
        assertFalse(client.isChildVisible());
    }

    @Test
    public void closeChildWithAViewRemovesItFromTheWebView() {
        // A plain child view of the WebView acts as the pop-up. The child layout is made visible
        // by hand so that hiding it can be observed.
        View popup = new View(main);
        webView.addView(popup);
        main.findViewById(R.id.mainChildLayout).setVisibility(View.VISIBLE);

        client.closeChild(popup);
        idle();
        assertFalse(client.isChildVisible());
        assertNull(popup.getParent());
    }

    @Test
    public void geolocationIsAllowedOnlyForTheCareSiteOverHttps() {
        List<String> answers = new ArrayList<>();
        // For each origin, the callback records the origin, allow and retain. Only the https site
        // and its www host are allowed, and retain is false in all five cases, including a null
        // origin.
        for (String origin : Arrays.asList("https://careapp.example", "https://www.careapp.example",
                "http://careapp.example", "https://other.example", null)) {
            client.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(o + " " + allow + " " + retain));
        }
        assertEquals(Arrays.asList("https://careapp.example true false", "https://www.careapp.example true false",
                "http://careapp.example false false", "https://other.example false false", "null false false"), answers);
    }

    @Test
    public void permissionRequestsAreGrantedOnlyForTheCareSiteOverHttps() {
        // Allowed origins are granted exactly the resources requested; the other three, including
        // a null origin, are denied with nothing granted.
        for (String origin : Arrays.asList("https://careapp.example", "https://www.careapp.example")) {
            Request request = new Request(origin);
            client.onPermissionRequest(request);
            assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
            assertFalse(request.denied);
        }
        for (String origin : Arrays.asList("http://careapp.example", "https://other.example", null)) {
            Request request = new Request(origin);
            client.onPermissionRequest(request);
            assertNull(request.granted);
            assertTrue(request.denied);
        }
    }

    /**
     * Replaces the shared stack with the given history, then sends the exact console error text
     * that triggers the client's recovery.
     */
    private void scriptClosed(String... history) {
        LinkedList<String> stack = NavigationStackHistory.getInstance().getNavigationStack();
        stack.clear();
        stack.addAll(Arrays.asList(history));
        client.onConsoleMessage(new ConsoleMessage(CLOSE_MESSAGE, "", 1, ConsoleMessage.MessageLevel.ERROR));
    }

    @Test
    public void scriptClosedWindowLoadsNewestVisitPageElseLastPageElseGoesBack() {
        // When the history holds a visit entry, that entry is loaded even though two later pages
        // follow it.
        scriptClosed("https://careapp.example/", "https://careapp.example/EVV/Visit?id=1",
                "https://careapp.example/Notes", "https://careapp.example/Popup");
        assertEquals("https://careapp.example/EVV/Visit?id=1", shadowOf(webView).getLastLoadedUrl());

        // Without a visit entry, the page before the last entry is loaded and the last entry is
        // dropped, leaving two entries.
        scriptClosed("https://careapp.example/", "https://careapp.example/Notes", "https://careapp.example/Popup");
        assertEquals("https://careapp.example/Notes", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("https://careapp.example/", "https://careapp.example/Notes"),
                NavigationStackHistory.getInstance().getNavigationStack());

        // With one entry, or none, there is no earlier page, so the client falls back to goBack;
        // canGoBack is set true before both cases.
        shadowOf(webView).setCanGoBack(true);
        scriptClosed("https://careapp.example/Popup");
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        scriptClosed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());

        // Any other console message is ignored, so the goBack count stays at 2.
        client.onConsoleMessage(new ConsoleMessage("other", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNullToTheLatestCallback() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser opened while the first is pending answers the first callback with null,
        // once. Only the newest callback receives the chosen file.
        assertTrue(client.onShowFileChooser(webView, first::add, CHOOSER));
        assertTrue(client.onShowFileChooser(webView, second::add, CHOOSER));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Main.FILE_CHOOSER_REQUEST_CODE, chooser.requestCode);
        Uri file = Uri.parse("content://files/report.pdf");
        // The result is routed through Main's activity result handling. RESULT_OK with data gives
        // an array holding that one Uri, and Main's pending callback is then cleared.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, second.get(0));
        assertNull(main.filePathCallback);

        List<Uri[]> cancelled = new ArrayList<>();
        client.onShowFileChooser(webView, cancelled::add, CHOOSER);
        // A cancelled result with no data hands null to the newest callback.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void fileChooserThatCannotStartReturnsFalseAndClearsTheCallback() {
        // checkActivities(true) makes starting an intent that no activity resolves throw, so the
        // chooser launch fails. The client then returns false and leaves no pending callback in
        // Main.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ValueCallback<Uri[]> callback = value -> { };
        assertFalse(client.onShowFileChooser(webView, callback, CHOOSER));
        assertNull(main.filePathCallback);
    }
}
