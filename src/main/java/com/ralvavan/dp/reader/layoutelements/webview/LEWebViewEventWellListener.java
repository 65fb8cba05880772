/*
 * Adds nothing to the base well for the LEWebView element it wraps.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Gesture well of a web page element.
 */
public class LEWebViewEventWellListener extends LayoutElementEventWellListener<LEWebView> {

    public LEWebViewEventWellListener(LEWebView layoutElement) {
        super(layoutElement);
    }
}
