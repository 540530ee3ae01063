/*
 * Replaces the static WebView.setWebContentsDebuggingEnabled, so tests can assert the last value
 * passed; debugging stays null until a call is made.
 */
package de.raltelix.hsk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** WebView that remembers whether web contents debugging was last switched on or off. */
@Implements(WebView.class)
public class DebuggingWebViewShadow extends ShadowWebView {
    public static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debugging = enabled;
    }
}
