package com.ralvavan.dp.reader.layoutelements.webview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings shared by the reader's web views: scripts, storage and media for HTML5 content, and
 * access to the local files.
 */
public class WebViewConfiguration {

    public static void applyHTML5Configuration(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }
}
