/*
 * Builds a FrameLayout holding one WebView that fills it both ways; WebViewController reaches that
 * WebView through getWebView and drives it.
 */
package com.ralvavan.dp.template.kiosk.component.webview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Web tab screen: one full-size WebView.
 */
public class WebViewLayout extends FrameLayout
{
    private WebView _webView;

    public WebViewLayout(Context context)
    {
        super(context);
        _webView = new WebView(context);
        // MATCH_PARENT in both directions gives the page the whole tab.
        _webView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(_webView);
    }

    public WebView getWebView()
    {
        return _webView;
    }
}
