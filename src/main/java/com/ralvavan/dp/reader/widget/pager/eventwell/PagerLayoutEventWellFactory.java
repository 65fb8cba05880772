/*
 * Creates the plain `PagerLayoutEventWell` for a layout and navigation mode, with no effect
 * decorator added; callers wrap it themselves.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import com.ralvavan.dp.reader.model.AVEDocument.NavigationModeType;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

public class PagerLayoutEventWellFactory
{
    /**
     * A new well of that navigation mode on the layout.
     */
    public static PagerLayoutEventWell getPagerlayoutEventWell(PagerLayout pagerLayout, NavigationModeType navigationModeType)
    {
        return new PagerLayoutEventWell(pagerLayout, navigationModeType);
    }
}
