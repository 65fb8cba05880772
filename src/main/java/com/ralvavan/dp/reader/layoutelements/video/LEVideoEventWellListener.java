/*
 * Adds nothing to the base well for the LEVideoAPI14 element it wraps.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Gesture well of a video element.
 */
public class LEVideoEventWellListener extends LayoutElementEventWellListener<LEVideoAPI14> {

    public LEVideoEventWellListener(LEVideoAPI14 layoutElement) {
        super(layoutElement);
    }
}
