/*
 * Finishes setup for two screens once the platform cookie store reports back. It copies the
 * cookies held by NetUtils into CookieManager, then starts the content that needs them. The
 * constructor used fixes the branch: selector 0 for the news detail fragment and 1 for the partner
 * area activity. The Boolean result is ignored, so the follow-up step runs whatever it reports.
 */
package app.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.lifecycle.LiveData;

import de.raltelix.hsk.PartnerbereichActivity;
import de.raltelix.hsk.R;

import kotlin.jvm.internal.Intrinsics;
import observer.NewsPageObserver;
import app.viewmodel.NewsViewModel;

public final class CookieCallback implements ValueCallback<Boolean> {
    public final int selector;
    public final Object target;
    /**
     * Holds the fragment's View for selector 0, and for selector 1 the activity's saved state
     * Bundle, which may be null.
     */
    public final Object bundle;
    public final CookieManager cookieManager;

    public CookieCallback(NewsDetailFragment newsDetailFragment, CookieManager cookieManager, View view) {
        this.selector = 0;
        this.target = newsDetailFragment;
        this.cookieManager = cookieManager;
        this.bundle = view;
    }

    public CookieCallback(PartnerbereichActivity partnerbereichActivity, Bundle bundle, CookieManager cookieManager) {
        this.selector = 1;
        this.target = partnerbereichActivity;
        this.bundle = bundle;
        this.cookieManager = cookieManager;
    }

    @Override
    public final void onReceiveValue(Boolean value) {
        int selector = this.selector;
        CookieManager cookieManager = this.cookieManager;
        switch (selector) {
            case 0:
                NewsDetailFragment newsDetailFragment = (NewsDetailFragment) this.target;
                View view = (View) this.bundle;
                // A null cookie list skips the copying, but news observation still goes ahead.
                Iterable<String> cookies = NetUtils.INSTANCE.getCookies();
                if (cookies != null) {
                    for (String cookie : cookies) {
                        cookieManager.setCookie("https://www.portal.example", cookie);
                    }
                }
                // Nothing is observed if the view model or its news LiveData is null, and no error
                // is raised.
                NewsViewModel viewModel = newsDetailFragment.viewModel;
                if (viewModel != null) {
                    LiveData liveData = viewModel.getNews();
                    if (liveData != null) {
                        // Binding the observer to the view lifecycle owner stops delivery once the
                        // fragment's view is destroyed.
                        liveData.observe(newsDetailFragment.getViewLifecycleOwner(), new NewsPageObserver(view, newsDetailFragment));
                        return;
                    }
                    return;
                }
                return;
            default:
                PartnerbereichActivity partnerbereichActivity = (PartnerbereichActivity) this.target;
                Bundle savedState = (Bundle) this.bundle;
                Log.d(partnerbereichActivity.getLogTag(), "setting Cookies: " + NetUtils.INSTANCE.getCookies());
                Iterable<String> cookies2 = NetUtils.INSTANCE.getCookies();
                if (cookies2 != null) {
                    for (String cookie2 : cookies2) {
                        // Cookies are set for partnerUrl before the WebView is loaded or restored,
                        // so they are already in the store for its first request.
                        cookieManager.setCookie(partnerbereichActivity.partnerUrl, cookie2);
                    }
                }
                ((ProgressBar) partnerbereichActivity.findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
                // A null Bundle means there is no saved state, so the page loads fresh from
                // partnerUrl; otherwise the WebView's earlier state is restored instead of
                // reloading.
                if (savedState == null) {
                    Log.d(partnerbereichActivity.getLogTag(), "myWebView loadUrl");
                    WebView myWebView = partnerbereichActivity.webView;
                    if (myWebView == null) {
                        // An unset webView throws UninitializedPropertyAccessException here, after
                        // the cookies have been copied and the progress bar shown.
                        Intrinsics.throwUninitializedPropertyAccessException("myWebView");
                        throw null;
                    }
                    myWebView.loadUrl(partnerbereichActivity.partnerUrl);
                    return;
                }
                Log.d(partnerbereichActivity.getLogTag(), "myWebView restoreState");
                WebView myWebView2 = partnerbereichActivity.webView;
                if (myWebView2 != null) {
                    myWebView2.restoreState(savedState);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("myWebView");
                    throw null;
                }
        }
    }
}
