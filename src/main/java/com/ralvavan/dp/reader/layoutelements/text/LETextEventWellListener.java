/*
 * Adds nothing to the base well; WebViewTouch.setLayoutElementEventWellRef gives it the web view
 * as its scrollable view.
 */
package com.ralvavan.dp.reader.layoutelements.text;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Gesture well of a text element, reached through its web view.
 */
public class LETextEventWellListener extends LayoutElementEventWellListener<LEText> {

    public LETextEventWellListener(LEText layoutElement) {
        super(layoutElement);
    }
}
