/*
 * A WebChromeClient for Main's WebView. It moves the view into the browser layout when the page
 * opens a window, and grants geolocation and media requests only to HTTPS origins on the app's
 * host. File picking is handled through Main's filePathCallback field and request code, with the
 * result coming back in Main.onActivityResult. A specific console message is treated as a back
 * action and walks the shared NavigationStackHistory. closeChild slides the child layout out and
 * hides it.
 */
package solsalor.aloraplus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class PlusWebChromeClient extends WebChromeClient {

    private static final String TAG = "CustomChromeClient";

    Activity mActivity;
    /**
     * The parent layout that is shown and animated for pop-ups, and the container that receives
     * the pop-up view.
     */
    RelativeLayout mchildbrowsRLayout,mbrowsRLayout;
    private WebView mWebView;
    /**
     * Set only inside onCreateWindow; the constructor does not receive it.
     */
    ImageView mCloseBtn;

    /**
     * Filled in onCreateWindow and sent with every own-host load made through that window's
     * WebViewClient.
     */
    Map<String, String> extraHeaders = new HashMap<>();

    /**
     * Leaves the activity, the layouts and the view null. onShowFileChooser then returns false,
     * because the instanceof check fails on null.
     */
    public PlusWebChromeClient() {}

    public PlusWebChromeClient(Activity mActivity, RelativeLayout mchildbrowsRLayout, RelativeLayout mbrowsRLayout, WebView mWebView) {
        this.mActivity = mActivity;
        this.mchildbrowsRLayout = mchildbrowsRLayout;
        this.mbrowsRLayout = mbrowsRLayout;
        this.mWebView = mWebView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
        // Empties the browser container before the view is added, so only one view sits in it.
        mbrowsRLayout.removeAllViews();
        mWebView = view;
        mchildbrowsRLayout.setVisibility(View.VISIBLE);
        mCloseBtn = mActivity.findViewById(R.id.mainCloseButton);

        mCloseBtn.setVisibility(View.VISIBLE);

        // The same key is put on every call, so the map never grows past one entry.
        extraHeaders.put("X-Requested-With", "CareApp");

        //Get Instance of WebSettings
        WebSettings webSettings = mWebView.getSettings();

        //Enable Java scripts
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        //Handle internal cases
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!"careapp.example".equals(Uri.parse(url).getHost()) && !"www.careapp.example".equals(Uri.parse(url).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    mActivity.startActivity(intent);
                    return true;
                }

                view.loadUrl(url, extraHeaders);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG ,"Finished: " + url);
            }
        });

        mWebView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Detaches the view from its current parent first, because addView rejects a child that
        // already has a parent.
        if (mWebView.getParent() != null) {
            ((ViewGroup)mWebView.getParent()).removeView(mWebView);
        }

        mbrowsRLayout.addView(mWebView);

        // The message object is the WebViewTransport the WebView expects. Setting the view and
        // sending the message completes the window creation.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

        transport.setWebView(mWebView);

        resultMsg.sendToTarget();

        Animation slideAnimation =
                AnimationUtils.loadAnimation(mActivity, R.anim.slider_hori_fromright);

        mchildbrowsRLayout.startAnimation(slideAnimation);


        // Returning true tells the WebView a window was supplied through resultMsg.
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grant geolocation permissions to the app's own origin
        boolean allowed = origin != null && isAppOrigin(Uri.parse(origin));
        // Passing false for retain means the decision is not remembered, so the prompt callback
        // runs again for later requests.
        callback.invoke(origin, allowed, false);
    }

    /**
     * True only for the https scheme with the bare or www form of the app's host. An http origin
     * or any other host gives false.
     */
    private static boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        String host = origin.getHost();
        return "https".equals(origin.getScheme())
                && ("careapp.example".equals(host) || "www.careapp.example".equals(host));
    }

    // Handle permission requests
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Log.d(TAG, "onPermissionRequest called ChromeCliente.");
        Log.v(TAG ,"onPermissionRequest");
        if (isAppOrigin(request.getOrigin())) {
            // Grants every resource the page asked for; camera and microphone still need the
            // Android runtime permissions that Main requests at startup.
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }

    // Method called when the window tries to close
    @Override
    public void onCloseWindow(WebView window) {
        // Only logs; it neither hides the child layout nor removes any view.
        super.onCloseWindow(window);

        Log.d(TAG, "Close window function call detected.");
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        Log.d(TAG, consoleMessage.message());

        super.onConsoleMessage(consoleMessage);

        // Matches the exact console text the browser logs when a script's window.close is refused,
        // and treats that as a back action.
        if(consoleMessage.message().equals("Scripts may close only the windows that were opened by them.")) {
            backButtonExecuted();
        }

        return true;
    }

    /**
     * Pops the last entry, then scans the remaining ones from newest to oldest for the first URL
     * containing one of the listed fragments and loads it. If none matches, it loads the new last
     * entry. For example, [A, P/EVV/x, B, C] pops C, checks B, then matches P/EVV/x and loads it,
     * while B stays in the list.
     */
    private void backButtonExecuted()
    {
        if(NavigationStackHistory.getInstance().getNavigationStack().size() > 0)
        {
            NavigationStackHistory.getInstance().getNavigationStack().removeLast();

            if(NavigationStackHistory.getInstance().getNavigationStack().size() > 0) {
                int counter = NavigationStackHistory.getInstance().getNavigationStack().size();

                while(counter > 0) {

                    String addr = NavigationStackHistory.getInstance().getNavigationStack().get(counter - 1);

                    if(addr.contains("/OhioEVV/") || addr.contains("/EVV/") || addr.contains("/EVVGeneric/") || addr.contains("Summary") || addr.contains("AideConnect/Main?aideConnectNum")){
                        mWebView.loadUrl(addr);
                        return;
                    } else {
                        counter--;
                    }
                }

                mWebView.loadUrl(NavigationStackHistory.getInstance().getNavigationStack().getLast());

            } else {
                // When the history is empty, it falls back to the WebView's own back list.
                mWebView.goBack();
            }

        } else {
            mWebView.goBack();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Works only when the activity is Main, because the callback is stored in Main's field and
        // the result arrives in Main.onActivityResult.
        if (mActivity instanceof Main) {
            Main mainActivity = (Main) mActivity;
            if (mainActivity.filePathCallback != null) {
                // A still-pending earlier request is answered with null, so the WebView is not
                // left waiting on it when it is replaced.
                mainActivity.filePathCallback.onReceiveValue(null);
            }
            mainActivity.filePathCallback = filePathCallback;

            Intent intent = fileChooserParams.createIntent();

            try {
                mainActivity.startActivityForResult(intent, Main.FILE_CHOOSER_REQUEST_CODE);
            } catch (Exception e) {
                Log.e(TAG, "Error starting file selector", e);
                // On failure the stored callback is cleared, and returning false tells the WebView
                // this callback will not be answered.
                mainActivity.filePathCallback = null;
                return false;
            }

            return true;
        }
        return false;
    }

    // Method to close the child layout
    public void closeChild() {
        // The listener is attached right after the animation starts; the animation only advances
        // on the next drawing pass, so onAnimationEnd still runs.
        Log.d(TAG, "Closing child view");
        Animation slideAnimation =
                AnimationUtils.loadAnimation(mActivity, R.anim.slider_hori_fromleft);

        mchildbrowsRLayout.startAnimation(slideAnimation);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // INVISIBLE hides the layout but keeps its space in the parent.
                mchildbrowsRLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // Method to close the child layout
    public void closeChild(View popupWebView) {
        Log.d(TAG, "Closing child view");
        Animation slideAnimation =
                AnimationUtils.loadAnimation(mActivity, R.anim.slider_hori_fromleft);

        mchildbrowsRLayout.startAnimation(slideAnimation);

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mchildbrowsRLayout.setVisibility(View.INVISIBLE);
                // A WebView is a ViewGroup, so the given view is removed from mWebView's children
                // once the slide-out ends.
                if (popupWebView != null) {
                    mWebView.removeView(popupWebView);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // Method to check if the child is visible
    public boolean isChildVisible() {
        // Stays true while the slide-out animation runs, because visibility changes only in
        // onAnimationEnd.
        return mchildbrowsRLayout.getVisibility() == View.VISIBLE;
    }

}
