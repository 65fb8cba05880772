/*
 * Scrolls a content frame inside a ScrollView. The first preload builds the child elements from
 * the description, and setBounds scales them and the frame to the sublayout's width. The lifecycle
 * calls (preload, load, unload, destroy, start, pause, resume) are passed to every child, and load
 * and unload also add or remove the children's wells in EventWellLayout. checkMarkers runs on
 * every scroll change and once after each load, and keeps one active marker per channel.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.ReaderExtraOptions;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A layout inside the page that scrolls vertically over its content bounds. Its elements are
 * placed relative to the content; its markers are activated per channel as they scroll into view.
 */
public class LESubLayout extends LayoutElement<LESubLayoutDescription> {

    private ScrollView _scrollView;
    private FrameLayout _content;
    /**
     * Built once on the first preload; only destroy empties it, so the next preload rebuilds it.
     */
    private List<LayoutElement<?>> _layoutElements = new ArrayList<LayoutElement<?>>();
    /**
     * Channel id to active marker; checkMarkers replaces the whole map each time.
     */
    private Map<String, LEMarker> _activeMarkers = new HashMap<String, LEMarker>();
    /**
     * Set up with the scroll view as its scrollable view, so it keeps the drags the scroll view
     * can follow.
     */
    private LayoutElementEventWellListener<LESubLayout> _eventWellListener = new LayoutElementEventWellListener<LESubLayout>(this);

    /**
     * One runnable reused for every post from load.
     */
    private Runnable _checkMarkersRunnable = new Runnable() {
        @Override
        public void run() {
            checkMarkers();
        }
    };

    public LESubLayout(Context context) {
        super(context);
        _scrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                checkMarkers();
            }
        };
        _scrollView.setVerticalScrollBarEnabled(ReaderExtraOptions.getInstance().isSublayoutScrollBarsEnable());
        _scrollView.setScrollbarFadingEnabled(!ReaderExtraOptions.getInstance().isSublayoutScrollBarsAlwaysVisible());
        _content = new FrameLayout(context);
        _scrollView.addView(_content);
        addView(_scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _eventWellListener.setScrollableView(_scrollView);
    }

    public List<LayoutElement<?>> getLayoutElements() {
        return _layoutElements;
    }

    /**
     * The content and its elements follow the sublayout's scale (pixels per design unit).
     */
    @Override
    public void setBounds(Constants.Rect bounds) {
        super.setBounds(bounds);
        // Example: description width 768 shown at 1536 gives scale 2.0, so a 768×3000 content
        // becomes a 1536×6000 frame.
        double scale = bounds.size.width / _layoutElementDescription.getBounds().size.width;
        Constants.Rect content = _layoutElementDescription.getContentBounds();
        _content.setLayoutParams(new FrameLayout.LayoutParams((int) (content.size.width * scale), (int) (content.size.height * scale)));
        for (LayoutElement<?> element : _layoutElements) {
            // Children's description bounds are in design units relative to the content, so they
            // scale the same way.
            element.setBounds(element.getLayoutElementDescription().getBounds().scaled(scale));
        }
    }

    @Override
    public void preload() {
        // Builds only on the first preload; later preloads only forward to the children.
        if (_layoutElements.isEmpty()) {
            for (LayoutElementDescription description : _layoutElementDescription.getLayoutElements()) {
                LayoutElement<?> element = LayoutElementFactory.getLayoutElement(description, getContext());
                // Descriptions the factory returns no element for are skipped.
                if (element != null) {
                    element.setAveActionListener(getAveActionListener());
                    _content.addView(element);
                    _layoutElements.add(element);
                }
            }
            // Runs setBounds again now that the children exist. This reads _bounds.size, so the
            // bounds must be set before the first preload.
            setBounds(_bounds);
        }
        for (LayoutElement<?> element : _layoutElements) {
            element.preload();
        }
    }

    @Override
    public void load() {
        setVisibility(getDPVisibility() ? VISIBLE : INVISIBLE);
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        for (LayoutElement<?> element : _layoutElements) {
            element.load();
            // Children's wells are added on every load and removed on unload; markers add a null
            // well.
            EventWellLayout.getInstance(getContext()).addViewToReceiveEvents(element.getEventWellListener());
        }
        // Posted, so visibility is measured after the new content is laid out.
        post(_checkMarkersRunnable);
    }

    @Override
    public void unload() {
        for (LayoutElement<?> element : _layoutElements) {
            EventWellLayout.getInstance(getContext()).removeViewToReceiveEvents(element.getEventWellListener());
            element.unload();
        }
        // Cleared so the next load's check activates the visible markers again.
        _activeMarkers.clear();
        super.unload();
    }

    @Override
    public void destroy() {
        for (LayoutElement<?> element : _layoutElements) {
            EventWellLayout.getInstance(getContext()).removeViewToReceiveEvents(element.getEventWellListener());
            element.destroy();
        }
        // Emptying the list makes the next preload rebuild the children.
        _layoutElements.clear();
        _content.removeAllViews();
    }

    @Override
    public void onStart() {
        for (LayoutElement<?> element : _layoutElements) {
            element.onStart();
        }
    }

    @Override
    public void onPause() {
        for (LayoutElement<?> element : _layoutElements) {
            element.onPause();
        }
    }

    @Override
    public void onResume() {
        for (LayoutElement<?> element : _layoutElements) {
            element.onResume();
        }
    }

    /**
     * Scrolls to the top of the marker of that id.
     */
    public void goToMarker(String markerId) {
        for (LayoutElement<?> element : _layoutElements) {
            // Every matching marker posts a scroll, so with a repeated id the last one in the list
            // wins. origin.y is already scaled to pixels inside the content.
            if (element instanceof LEMarker && element.getLayoutElementDescription().getID().equals(markerId)) {
                final int y = (int) element.getBounds().origin.y;
                // Posted so the scroll happens after the content frame has its scaled height.
                _scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        _scrollView.scrollTo(0, y);
                    }
                });
            }
        }
    }

    /**
     * In each channel the first marker on screen becomes the active one.
     */
    private void checkMarkers() {
        Map<String, LEMarker> mainMarkers = new HashMap<String, LEMarker>();
        for (LayoutElement<?> element : _layoutElements) {
            if (element instanceof LEMarker && ((LEMarker) element).isVisibleFromParentRect()) {
                // putIfAbsent keeps the first visible marker in list order, not the highest one on
                // screen: with visible markers A then B on channel "c", A is the active one.
                mainMarkers.putIfAbsent(((LEMarker) element).getLayoutElementDescription().getChannelID(), (LEMarker) element);
            }
        }
        // Deactivations run before activations. A marker that stays active across checks fires
        // nothing.
        for (LEMarker marker : _activeMarkers.values()) {
            if (!mainMarkers.containsValue(marker)) {
                marker.trigerDeactivatedMarker();
            }
        }
        for (LEMarker marker : mainMarkers.values()) {
            if (!_activeMarkers.containsValue(marker)) {
                marker.trigerActivatedMarker();
            }
        }
        _activeMarkers = mainMarkers;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }
}
