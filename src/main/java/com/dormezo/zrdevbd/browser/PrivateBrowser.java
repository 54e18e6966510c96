/*
 * A single-screen WebView browser whose address box takes either a URL or search words, sending
 * words to a DuckDuckGo search. baseUrl holds the current address: setData sets it from user
 * input, the WebViewClient overwrites it for each page that starts or finishes, and the error
 * reload button loads it again. A progress bar shows while pages load, a failed load swaps the web
 * view for an error panel, and pull-to-refresh works only while the page is scrolled to its top.
 * Cookies are refused, and cache, history and form data are cleared on exit, on stop and on
 * destroy.
 */
package com.dormezo.zrdevbd.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.dormezo.zrdevbd.R;

public class PrivateBrowser extends AppCompatActivity {

    EditText urlsEdt;

    SwipeToRefresh pullfresh;

    WebView webView;

    LinearLayout errorLayout;
    TextView errorMsg;
    Button errorReloadBtn;

    ProgressBar progressBar;
    boolean isReload = true;

    /**
     * The current address, read by loadWebView and the reload button and kept in step with the
     * address box.
     */
    String baseUrl = "https://duckduckgo.com/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_browser);


        urlsEdt = findViewById(R.id.web_search);
        pullfresh = findViewById(R.id.swipe_refresh);
        webView = findViewById(R.id.webView);

        errorLayout = findViewById(R.id.error_layout);
        errorMsg = findViewById(R.id.error_message);
        errorReloadBtn = findViewById(R.id.error_reload);

        progressBar = findViewById(R.id.webView_loader);

        // webview setup method...
        setWebView();


        // error reload btn...
        errorReloadBtn.setOnClickListener(v -> {
            // isReload is set false on a tap and back to true each time the error screen shows, so
            // one tap reloads each failure.
            if (isReload) {
                isReload = false;
                // Retries baseUrl, which onPageStarted has already set to the page that then
                // failed.
                setData(baseUrl);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        urlsEdt.setOnEditorActionListener((v, actionId, event) -> {

            // Only the Go key starts a load; other editor actions just hide the keyboard.
            // Returning false leaves the action unconsumed.
            if (actionId == EditorInfo.IME_ACTION_GO) {

                String urlLink = urlsEdt.getText().toString();

                if (!urlLink.isEmpty()) {

                    progressBar.setVisibility(View.VISIBLE);
                    setData(urlLink);

                } else {
                    Toast.makeText(PrivateBrowser.this, "Please Enter Url..", Toast.LENGTH_SHORT).show();
                }
            }
            // Hide Keyboard...
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can return null when no view has focus; the exception is then
                // swallowed and the keyboard is left as it is.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }
            return false;
        });

        // The start page loaded when the screen opens.
        setData("https://duckduckgo.com/");

        ImageView backBtn = findViewById(R.id.tool_back);
        backBtn.setOnClickListener(v -> exitBox());

    }

    private void setData(String urlLink) {
        if ((!urlLink.contains("www.") && !urlLink.contains("http://") && !urlLink.contains("https://"))) {
            baseUrl = "https://duckduckgo.com/?q=" + Uri.encode(urlLink);
        } else {
            baseUrl = urlLink;
        }

        urlsEdt.setText(baseUrl);
        webView.setVisibility(View.VISIBLE);
        // Hides any earlier error panel before loading, so a successful retry shows the page
        // again.
        errorLayout.setVisibility(View.GONE);
        loadWebView();
    }


    // webView setup method & user Action...
    private void setWebView() {

        // webView swipe_refresh.....
        pullfresh.setOnRefreshListener(() -> {
            webView.reload();
            progressBar.setVisibility(View.VISIBLE);
            // Stops the swipe spinner at once; the progress bar shows the reload instead.
            pullfresh.setRefreshing(false);
        });

        // Allows the swipe gesture only at scroll position 0, so dragging down inside a scrolled
        // page scrolls it instead of refreshing.
        webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (webView.getScrollY() == 0) {
                pullfresh.setEnabled(true);
            } else {
                pullfresh.setEnabled(false);
            }
        });
        webView.getSettings().setSupportZoom(true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setSupportZoom(true);
        webView.setVerticalScrollBarEnabled(false);

        // no track all data
        CookieManager.getInstance().setAcceptCookie(false);
        // Also stops the WebView from storing passwords and form entries.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);

        // webView dark mode enable
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
                // Keeps baseUrl and the address box in step with redirects and link taps, so a
                // reload uses the page actually loading.
                baseUrl = url;
                urlsEdt.setText(baseUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // progress bar hidden...
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);

                baseUrl = url;
                urlsEdt.setText(baseUrl);
            }

            // A page that fails to load is replaced by the error screen with the failure text.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                errorMsg.setText(description);
                errorLayout.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // Re-arms the reload button for this failure.
                isReload = true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // newProgress runs 0–100. At 100 the bar is reset and hidden, the same as in
                // onPageFinished, whichever callback arrives first.
                progressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    // webView load method...
    private void loadWebView() {
        // Loads baseUrl, so setData or a page callback must have set it first.
        webView.loadUrl(baseUrl);
    }


    // back button pressed method...
    @Override
    public void onBackPressed() {

        // Back steps through the WebView's history first and offers the exit dialog only when no
        // earlier page is left.
        if (webView.canGoBack()) {
            webView.goBack();

        } else {
            exitBox();
        }
    }

    private void exitBox() {
        // Alert Message...
        new AlertDialog.Builder(this)
                .setTitle("Exit Private Browser")
                .setIcon(R.drawable.ic_logo)
                .setMessage("Are your Sure Want to Exit From Private Browser")

                .setPositiveButton("Exit", (dialog, which) -> {

                    // Clears cache, history, form data, find matches and SSL choices before
                    // finishing; onStop and onDestroy then clear them again.
                    clearHistory();

                    dialog.dismiss();
                    finish();

                })
                .setNegativeButton("No", (dialog, which) -> {

                    dialog.dismiss();

                }).show();
    }

    // user data clear method...
    public void clearHistory() {
        // Passing true also removes the disk cache files, not only the in-memory cache.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearMatches();
        webView.clearSslPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        clearHistory();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs each time the screen leaves view, so after the user returns, Back can no longer
        // reach pages visited before leaving.
        clearHistory();
    }
}
