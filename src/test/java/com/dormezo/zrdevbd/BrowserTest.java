/*
 * Drives PrivateBrowser under Robolectric by typing into its search field and pressing the
 * keyboard's go action, then reads what the WebView shadow recorded. One test covers how typed
 * text becomes an address, the empty-input toast and the two back-button paths. The other checks
 * that a failed load swaps in the error screen and that its reload button restores the page, twice
 * in a row.
 */
package com.dormezo.zrdevbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dormezo.zrdevbd.browser.PrivateBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /**
     * Returns the last URL the WebView was asked to load. It stays unchanged when the typed text
     * is rejected.
     */
    static String go(PrivateBrowser browser, String typed) {
        EditText field = browser.findViewById(R.id.web_search);
        field.setText(typed);
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        return shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void searchesWordsLoadsAddressesAndExits() {
        PrivateBrowser browser = Robolectric.buildActivity(PrivateBrowser.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        // Words become a search query with the space encoded as %20, while a full address is
        // loaded as typed.
        assertEquals("https://duckduckgo.com/?q=private%20vpn", go(browser, "private vpn"));
        assertEquals("https://example.org/", go(browser, "https://example.org/"));
        // Empty input loads nothing, so the previous address is still the last one, and a toast
        // explains why.
        assertEquals("https://example.org/", go(browser, ""));
        assertEquals("Please Enter Url..", ShadowToast.getTextOfLatestToast());

        // With history, back steps back once inside the WebView. Without it, a confirmation dialog
        // appears, and its positive button clears the history and finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        browser.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks posted to the main looper, so the work behind the click is done before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
        assertTrue(browser.isFinishing());
    }

    @Test
    public void failedPageShowsErrorScreenAndReloadsEachTime() {
        PrivateBrowser browser = Robolectric.buildActivity(PrivateBrowser.class).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        View error = browser.findViewById(R.id.error_layout);
        // Two rounds show that the error screen can appear again after one reload has dismissed
        // it.
        for (int failure = 0; failure < 2; failure++) {
            webView.loadUrl("about:blank");
            shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED",
                    "https://duckduckgo.com/");
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(View.GONE, webView.getVisibility());
            assertEquals("net::ERR_NAME_NOT_RESOLVED", TestBackend.text(browser, R.id.error_message));
            browser.findViewById(R.id.error_reload).performClick();
            assertEquals(View.GONE, error.getVisibility());
            // Reload loads the failing URL passed to onReceivedError, not about:blank, which was
            // the current page.
            assertEquals("https://duckduckgo.com/", shadowOf(webView).getLastLoadedUrl());
        }
    }
}
