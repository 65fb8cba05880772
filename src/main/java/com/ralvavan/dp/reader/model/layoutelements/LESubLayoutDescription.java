/*
 * Describes a sublayout: its content bounds and the element descriptions nested in it, which the
 * parser appends to _layoutElements in document order.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable layout inside the page: its elements are placed in a content of contentSize
 * (design units), larger than the element's bounds.
 */
@SuppressWarnings("serial")
public class LESubLayoutDescription extends LayoutElementDescription {

    /**
     * Parsed from "x,y,width,height"; null when the attribute is absent.
     */
    private Constants.Rect _contentBounds;
    private List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();

    public Constants.Rect getContentBounds() {
        return _contentBounds;
    }

    public List<LayoutElementDescription> getLayoutElements() {
        return _layoutElements;
    }
}
