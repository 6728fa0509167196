/*
 * An activity that shows the app's site in one WebView and keeps its own list of visited URLs
 * (NavigationStackHistory) to drive the back key and the close button. The inline WebViewClient
 * keeps links to the app's own host inside the view and sends every other link to an external
 * handler with ACTION_VIEW. It also appends each newly started URL to the shared history.
 * PlusWebChromeClient handles pop-up windows, web permissions and file picking. It stores the
 * page's file callback in the public filePathCallback field, and onActivityResult answers that
 * callback. Pull-to-refresh and the snackbar's Retry reload the page only when a connected network
 * is reported.
 */
package solsalor.aloraplus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Implements OnClickListener only so the close button can route its clicks through the same
 * history-based back logic as the back key.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MAIN";
    private static final String TAG_URL = "URL";
    private static final String TAG_CHROME_CLIENT = "Chrome Client Output";
    /**
     * Assigned in setupBrowser, so it is null until onCreate reaches that call.
     */
    private WebView mWebView;

    private ImageView mCloseBtn;

    private RelativeLayout browsRLayout;
    private RelativeLayout childbrowsRLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    private PlusWebChromeClient mWebChromeClient;

    /**
     * Shared request code: PlusWebChromeClient starts the file chooser with it, and
     * onActivityResult uses it to recognise the chooser's result.
     */
    public static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    /**
     * Holds at most one pending WebView file request. PlusWebChromeClient sets it, and
     * onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri[]> filePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Components from the main UI list
        browsRLayout = findViewById(R.id.mainBrowserLayout);
        // Both layouts must be found before setupBrowser, because it passes them to the
        // PlusWebChromeClient constructor.
        childbrowsRLayout= findViewById(R.id.mainChildLayout);
        mCloseBtn = findViewById(R.id.mainCloseButton);
        mCloseBtn.setOnClickListener(this);

        //Reference to swiperefreshlayout
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        //User permissions we may need between our app and the server
        //Locations will be handled separately, Regulation 12006(a)(5)(A)
        ActivityCompat.requestPermissions(Main.this, new String[] {
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA
        }, 1010);
        // Shows the explanation dialog only when neither fine nor coarse location is granted yet.
        requestLocationPermission();

        // Must run before the touch listener and the snackbar below, since those use mWebView,
        // which this call assigns.
        setupBrowser("https://careapp.example/");

        //Intercept touch events
        mWebView.setOnTouchListener((v, event) -> {
            // Disable SwipeRefreshLayout when scrolling WebView
            swipeRefreshLayout.setEnabled(mWebView.getScrollY() == 0);
            // Returning false leaves the event unconsumed, so the WebView still scrolls normally.
            return false;
        });

        //If no internet, show Snackbar layout
        if (!isNetworkAvailable()) {
            // Only a notice; the page load already started in setupBrowser goes ahead regardless.
            showNoConnectionSnackbar();
        }

        // Configuración del SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                mWebView.reload();
            } else {
                showNoConnectionSnackbar();
                // Without this the spinner would keep turning, because no reload happens and so
                // onPageFinished never stops it.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // Handle the results of permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(TAG, "onPermissionRequest called WebCliente.");
        // Only logs and delegates; neither the startup request nor the location request acts on
        // the results here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //Location allowed with fine granularity as specified in 12006(a)(5)(A) of the 21st Century Cures Act
    private void requestLocationPermission()
    {
        // The check is true only when both location permissions are missing, so having either one
        // skips the dialog.
        if(ContextCompat.checkSelfPermission(Main.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(Main.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.AlertDialog_AppCompat);
            builder.setTitle("Location Services access required");
            builder.setMessage("In order to comply with location requirements specified in Section 12006(a)(5)(A) of the 21st Century Cures Act, CareApp will require fine location permissions in order to determine your location in relation to the place of service for your visits. Please enable location services to continue.");

            // The dialog can't be dismissed without pressing OK, and OK is what starts the system
            // location request with request code 0.
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(Main.this,new String[] {
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},0);
                }
            });
            AlertDialog dialog = builder.create();
            // getWindow is called after create so the size applies to the dialog's actual window
            // before show.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.show();
        }
    }

    /**
     * Configures the WebView, installs both clients and then starts loading the given URL. The
     * order matters: the clients must be in place before loadUrl so the first page already passes
     * through onPageStarted.
     */
    private void setupBrowser(String url) {
        mWebView = findViewById(R.id.mainWebView);

        mWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        //Make sure we can scroll
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        //WebSettings helps us load page with dynamics------------
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        //Enable Debug Mode on webview in debuggable builds-------
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // Uses a cached copy whenever one exists, even if expired, and goes to the network only on
        // a cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link stays in the view only if its host is exactly the bare or www form of the
                // app's host. A tel: or mailto: URI has a null host, so it fails both checks and
                // is handed to another app.
                if(!"careapp.example".equals(Uri.parse(url).getHost()) && !"www.careapp.example".equals(Uri.parse(url).getHost())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

                // Loading explicitly and returning true keeps navigation in this WebView instead
                // of the default handling.
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Adds a URL only if it is nowhere in the list, so the list keeps first-visit
                // order without duplicates. For example, visiting A, B, A leaves [A, B].
                if(!NavigationStackHistory.getInstance().getNavigationStack().contains(url))
                {
                    NavigationStackHistory.getInstance().getNavigationStack().add(url);
                }

                if(NavigationStackHistory.getInstance().getNavigationStack().size() > 1 && !url.contains("Dashboard")) {
                    if(NavigationStackHistory.getInstance().getNavigationStack().getFirst().contentEquals(url) || "https://careapp.example/".contentEquals(url)) {
                        mCloseBtn.setVisibility(View.INVISIBLE);
                    } else {
                        mCloseBtn.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mCloseBtn.setVisibility(View.INVISIBLE);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.v(TAG,"Error: " + failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.v(TAG,"Finished: " + url);
                // Refresh state is cleared on every finished load, whether a swipe, Retry or link
                // click started it.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false); // Detener la animación de refresco
                }
            }
        });

        // The chrome client gets both layouts because it moves the pop-up view into browsRLayout
        // and shows childbrowsRLayout.
        mWebChromeClient = new PlusWebChromeClient(this,childbrowsRLayout,browsRLayout,mWebView);

        mWebView.setWebChromeClient(mWebChromeClient);

        //Load passed URL
        mWebView.loadUrl(url);

    }

    //Method that handles correct operation on press back key
    @Override
    public void onBackPressed() {
        // The back key never uses the WebView's own back list; it walks NavigationStackHistory
        // instead.
        backButtonExecuted();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.mainCloseButton){
            backButtonExecuted();
        }

    }

    /**
     * Pops the current page (the last entry) and loads the new last one, or falls back to default
     * back handling when nothing is left. For example, [A, B, C] becomes [A, B] and B loads, and
     * onPageStarted does not add B again because it is already listed. With [A], the list empties
     * and super.onBackPressed closes the activity as usual.
     */
    private void backButtonExecuted() {
        if(NavigationStackHistory.getInstance().getNavigationStack().size() > 0)
        {
            NavigationStackHistory.getInstance().getNavigationStack().removeLast();

            if(NavigationStackHistory.getInstance().getNavigationStack().size() > 1) {
                mCloseBtn.setVisibility(View.INVISIBLE);
            } else {
                mCloseBtn.setVisibility(View.INVISIBLE);
            }

            if(NavigationStackHistory.getInstance().getNavigationStack().size() > 0) {
                mWebView.loadUrl(NavigationStackHistory.getInstance().getNavigationStack().getLast());
            } else {
                mCloseBtn.setVisibility(View.INVISIBLE);
                super.onBackPressed();
            }
        } else {
            mCloseBtn.setVisibility(View.INVISIBLE);
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to the superclass untouched.
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                Uri[] results = null;

                // A cancelled pick or a missing Uri leaves results null, which the WebView reads
                // as a cancelled chooser.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri result = data.getData();
                        if (result != null) {
                            // Only data.getData() is read, so the array holds at most one Uri.
                            results = new Uri[]{result};
                        }
                    }
                }

                filePathCallback.onReceiveValue(results);
                // Cleared after answering, so the same callback is never invoked twice and a later
                // chooser can store a fresh one.
                filePathCallback = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when that network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }
        return false;
    }

    /**
     * Each failed Retry shows a new snackbar, so the prompt repeats until a reload is actually
     * attempted.
     */
    private void showNoConnectionSnackbar() {
        Snackbar.make(mWebView, "No internet connection. Please check your network connection and try again.", Snackbar.LENGTH_LONG)
                .setAction("Retry", v -> {
                    if (isNetworkAvailable()) {
                        mWebView.reload();
                    } else {
                        showNoConnectionSnackbar(); // Mostrar el Snackbar nuevamente si la red sigue sin estar disponible
                    }
                })
                .show();
    }

}
