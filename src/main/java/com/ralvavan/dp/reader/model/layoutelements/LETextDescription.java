/*
 * Holds a text element's HTML and raw text. Each is set from a child element of the same name,
 * whose text, CDATA included, the parser stores trimmed.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Rich text: the HTML to show (with the --afdpaddviewport-- and --afdpbodystyle-- markers) and the
 * raw text.
 */
@SuppressWarnings("serial")
public class LETextDescription extends LayoutElementDescription {

    private String _htmlContentWithStyle;
    private String _brutContent;

    public String getHTMLContentWithStyle() {
        return _htmlContentWithStyle;
    }

    public String getBrutContent() {
        return _brutContent;
    }
}
