/*
 * Takes the WebView out of a WebViewLayout and, once initialize runs, turns on JavaScript,
 * installs a plain WebViewClient and loads the URL string resource. onResume and onPause pass the
 * host's lifecycle on to the WebView.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvavan.dp.template.kiosk.component.IComponentController;
import com.focusmediacom.ecotraveller.android.R;

/**
 * Web tab: loads the page set by afdptek_public_web_tab_url and keeps its links inside the tab.
 */
public class WebViewController implements IComponentController
{
    private WebView _webView;

    public WebViewController(WebViewLayout layout)
    {
        _webView = layout.getWebView();
    }

    public void initialize()
    {
        _webView.getSettings().setJavaScriptEnabled(true);
        // A default WebViewClient makes tapped links load inside this WebView rather than being
        // handed to another app.
        _webView.setWebViewClient(new WebViewClient());
        _webView.loadUrl(_webView.getContext().getString(R.string.afdptek_public_web_tab_url));
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onResume()
    {
        _webView.onResume();
    }

    @Override
    public void onPause()
    {
        _webView.onPause();
    }
}
