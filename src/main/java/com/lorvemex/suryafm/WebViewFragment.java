/*
 * Shows the station's web page in a WebView whose home address comes from the webUrl preference
 * that SplashActivity saves. Script alerts are accepted without a dialog, and load errors swap in
 * a bundled error page. Every link the page follows goes through shouldOverrideUrlLoading, which
 * hands it to another app, opens a share chooser or loads it in the same view. When
 * MainActivity.isPaused is set, cached data and history are cleared before the home page loads.
 */
package com.lorvemex.suryafm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewFragment extends Fragment {

    /**
     * Static, so it is shared by every instance; it is null when the preference was never written.
     */
    private static String homeUrl;
    private WebView webView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web, container, false);

        webView = rootView.findViewById(R.id.WebViewStat);
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // Confirming and returning true means no dialog appears, and the page's script
                // carries on as if OK were pressed.
                result.confirm();
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The failed page is replaced by the bundled error page rather than the WebView's
                // own error screen.
                view.loadUrl("file:///android_asset/error-page.html");
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Intent i;

                // These are substring checks, not scheme checks: a URL containing any of these
                // words anywhere opens in an external app, if the device has one for it. This runs
                // before the web-link check below, which in turn runs before the other scheme checks.
                if (url.contains("mailto") || url.contains("sms") || url.contains("api") || url.contains("whatsapp") || url.contains("developers") || url.contains("google") || url.contains("youtube") || url.contains("instagram") || url.contains("twitter") || url.contains("web") || url.contains("path") || url.contains("tel")) {
                    // For example, an http link whose path holds "api" or "web" lands here and not
                    // in the web branch below.
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        // No app handles the link, so the current page stays.
                    }
                } else if (url.startsWith("http")) {
                    webView.loadUrl(url);
                    return true;
                } else if (Uri.parse(url).getScheme().equals("shareapps")) {
                    i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    i.putExtra(Intent.EXTRA_SUBJECT, "Aplikasi Radio Streaming");
                    i.putExtra(
                            Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id=com.lorvemex.suryafm");
                    i = Intent.createChooser(i, "Kirim Aplikasi Ke Teman");
                    startActivity(i);
                } else if (Uri.parse(url).getScheme().equals("market")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException anfe) {
                        Uri uri = Uri.parse(url);
                        // The host becomes the last path segment and the query is kept, so market
                        // with host details and query id=x becomes apps/details?id=x on the store
                        // web site.
                        url = "https://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery();
                        webView.loadUrl(url);
                    }

                } else {
                    webView.loadUrl(url);
                }

                // Returning true keeps the WebView from loading the original URL itself, so every
                // load here goes through an explicit loadUrl call.
                return true;

            }
        });

        SharedPreferences sp = getContext().getSharedPreferences("com.lorvemex.suryafm.pref", Context.MODE_PRIVATE);
        homeUrl = sp.getString("webUrl", null);

        // Passing true to clearCache also removes disk-cached files, not only those held in
        // memory.
        if (MainActivity.isPaused) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.freeMemory();
        }
        webView.loadUrl(homeUrl);
        return rootView;
    }




}
