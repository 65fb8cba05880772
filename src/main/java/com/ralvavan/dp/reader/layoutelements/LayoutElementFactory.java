/*
 * Maps each layout element description type to the view class that renders it. It constructs that
 * view with only the context, then binds the description to it. The instanceof tests run in order
 * and the first match wins, so a description type that extends one tested earlier gets the earlier
 * element. Callers receive an element that is not yet loaded, and load reads the bound
 * description.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.sound.LESoundRecorder;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.text.LEText;
import com.ralvavan.dp.reader.layoutelements.toggleButton.LEToggleButton;
import com.ralvavan.dp.reader.layoutelements.video.LEVideoAPI14;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESoundRecorderDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEToggleButtonDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

/**
 * Builds the layout element of a description, or null for an unknown description type.
 */
public class LayoutElementFactory {

    /**
     * A null description matches no instanceof test and so yields null, the same as an unknown
     * type.
     */
    public static LayoutElement<?> getLayoutElement(LayoutElementDescription description, Context context) {
        LayoutElement<?> layoutElement = null;
        if (description instanceof LEToggleButtonDescription) {
            layoutElement = new LEToggleButton(context);
        } else if (description instanceof LEImageDescription) {
            // The one-argument LEImage constructor gives the KenBurns image type.
            layoutElement = new LEImage(context);
        } else if (description instanceof LEImageCollectionDescription) {
            layoutElement = new LEImagesCollection(context);
        } else if (description instanceof LETextDescription) {
            layoutElement = new LEText(context);
        } else if (description instanceof LEWebViewDescription) {
            layoutElement = new LEWebView(context);
        } else if (description instanceof LEVideoDescription) {
            layoutElement = new LEVideoAPI14(context);
        } else if (description instanceof LEMarkerDescription) {
            layoutElement = new LEMarker(context);
        } else if (description instanceof LESubLayoutDescription) {
            layoutElement = new LESubLayout(context);
        } else if (description instanceof LEAnimatedImageDescription) {
            layoutElement = new LEAnimatedImage(context);
        } else if (description instanceof LESoundRecorderDescription) {
            layoutElement = new LESoundRecorder(context);
        }
        // The description is bound only to an element that was built, and always before it is
        // returned, since the constructors take no description.
        if (layoutElement != null) {
            // Each branch pairs a description class with its matching element, which keeps the
            // unchecked cast in setLayoutElementDescription consistent with T.
            layoutElement.setLayoutElementDescription(description);
        }
        return layoutElement;
    }
}
