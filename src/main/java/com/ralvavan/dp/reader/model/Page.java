/*
 * Holds the element descriptions of one page, in the order the parser appended them; getMarkers
 * picks the markers out of that list.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of an article: its layout element descriptions, in drawing order.
 */
public class Page {

    private List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();

    public List<LayoutElementDescription> getLayoutElements() {
        return _layoutElements;
    }

    /**
     * The markers placed directly on the page.
     */
    public List<LEMarkerDescription> getMarkers() {
        // Only the top-level list is scanned, so markers inside a sublayout are not returned. The
        // result is a new list in element order, empty when there is no marker.
        List<LEMarkerDescription> markers = new ArrayList<LEMarkerDescription>();
        for (LayoutElementDescription description : _layoutElements) {
            if (description instanceof LEMarkerDescription) {
                markers.add((LEMarkerDescription) description);
            }
        }
        return markers;
    }
}
