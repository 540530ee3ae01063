/*
 * Runs once the CookieManager reports back, ignoring the Boolean it gets. It puts each cookie kept
 * by NetUtils back for the portal host, shows the activity's progress bar and loads the portal's
 * app login start page into the activity's WebView.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.raltelix.hsk.LoginActivity;
import de.raltelix.hsk.R;

public final class CookieSetCallback implements ValueCallback<Boolean> {
    public final LoginActivity activity;
    public final CookieManager cookieManager;

    @Override
    public final void onReceiveValue(Boolean b) {
        // Put the kept cookies back before the login page loads.
        Iterable cookies = NetUtils.INSTANCE.getCookies();
        // When NetUtils holds no cookies, the page still loads, just without any restored cookies.
        if (cookies != null) {
            for (String cookie : (Iterable<String>) cookies) {
                // Each entry is passed as one cookie string for the same host, in the order the
                // Iterable gives them.
                cookieManager.setCookie("https://www.portal.example", cookie);
            }
        }
        ((ProgressBar) activity.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
        Log.d(activity.getTAG(), "onCreate: loading https://www.portal.example/de/de/appauth/startLogin?style=applogin");
        WebView webView = activity.webView;
        if (webView == null) {
            // An unset webView throws here, after the cookies were set and the progress bar was
            // shown, so the bar stays visible with no page loading.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        webView.loadUrl("https://www.portal.example/de/de/appauth/startLogin?style=applogin");
    }

    public CookieSetCallback(LoginActivity activity, CookieManager cookieManager) {
        this.activity = activity;
        this.cookieManager = cookieManager;
    }
}
