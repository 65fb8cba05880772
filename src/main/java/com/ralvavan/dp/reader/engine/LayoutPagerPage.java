/*
 * Hosts one page's LayoutContainer and manages that page's markers. When the container reports
 * that its elements have finished loading, marker descriptions are grouped by channel, each
 * channel's main marker is activated, and the load listener is told. _currentMainMarkers remembers
 * the active marker for each channel, so a later checkMarkers call deactivates the old marker
 * before activating a new one. unload deactivates all of them.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.AveActionListener;
import com.ralvavan.dp.reader.ReaderConstants;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.utils.adapter.AFIGenItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * This class is used to drawn LayoutContainer for a given Page model
 * 
 * 
 */
public class LayoutPagerPage extends FrameLayout implements AFIGenItem<Page>, ILayoutPager, LayoutContainer.OnLoadingListener
{
    /**
     * Created once in buildUI and reused for every page model. This view registers itself as the
     * container's loading listener.
     */
    protected LayoutContainer _layoutContainer;

    protected Page _model;

    /**
     * Null until initMarkerChannels succeeds. It is set back to null when a channel's first marker
     * is missing or has empty bounds, and checkMarkers does nothing while it is null.
     */
    protected Hashtable<String, ArrayList<LEMarker>> _markerByChannels;

    /**
     * Active marker for each channel id. A channel with no active marker has no entry.
     */
    private Hashtable<String, LEMarker> _currentMainMarkers;

    private LayoutPagerPage.LayoutPagerLoadListener _onLayoutPagerLoadListener;

    public LayoutPagerPage(Context context)
    {
        super(context);
        _currentMainMarkers = new Hashtable<String, LEMarker>();
        buildUI();
    }

    public void buildUI()
    {
        _layoutContainer = new LayoutContainer(getContext());

        // This registration is what lets onFinishedLELoading start the markers once elements are
        // loaded.
        _layoutContainer.addOnLoadingListener(this);

        _layoutContainer.setBackgroundColor(ReaderConstants.READER_BACKGROUND_COLOR);

        addView(_layoutContainer);
    }

    /**
     * Groups marker descriptions by channel id. Hashtable rejects null keys, so every description
     * needs a channel id. The channels are ready only when the first marker of every channel is
     * found and has bounds. Later markers in a channel are added even when null.
     */
    public void initMarkerChannels()
    {
        _markerByChannels = new Hashtable<String, ArrayList<LEMarker>>();
        boolean isLayoutContainerReady = true;
        for (LEMarkerDescription desc : _model.getMarkers())
        {
            String channelid = desc.getChannelID();

            if (!_markerByChannels.containsKey(channelid))
            {
                ArrayList<LEMarker> markers = new ArrayList<LEMarker>();
                LEMarker current = getMarkerForDesc(desc);
                if (current == null || current.getBounds().isEmpty())
                {
                    isLayoutContainerReady = false;
                }
                markers.add(current);
                _markerByChannels.put(desc.getChannelID(), markers);
            }
            else
            {
                ArrayList<LEMarker> markers = _markerByChannels
                        .get(channelid);

                markers.add(getMarkerForDesc(desc));
            }
        }
        if (isLayoutContainerReady)
        {
            resetAnchorsPositions();
            // Runs a first activation pass as soon as the channels are ready.
            checkMarkers();
        }
        else
        {
            // Discarding the partial map keeps checkMarkers from running on markers that are not
            // ready, until initMarkerChannels runs again.
            _markerByChannels = null;
        }
    }

    public void resetAnchorsPositions()
    {
    }

    /**
     * Re-evaluates every channel. Callers can repeat it whenever marker visibility may have
     * changed.
     */
    public void checkMarkers()
    {
        if (_markerByChannels != null)
        {
            Enumeration<String> keys = _markerByChannels.keys();

            while (keys.hasMoreElements())
            {
                String channelID = keys.nextElement();
                checkMarkers(channelID);
            }
        }
    }

    /**
     * Example: channel "a" has M1 active and computes M2. If M2 has an action listener, M1 is
     * deactivated, M2 is activated and M2 is stored. If M2 has no listener, nothing changes and M1
     * stays active. If the result is null, M1 is deactivated and the entry is removed.
     */
    private void checkMarkers(String channelID)
    {
        LEMarker marker = computeMainMarker(channelID);

        LEMarker currentMainMarker = _currentMainMarkers.get(channelID);

        AveActionListener actionListener = marker != null ? marker.getAveActionListener() : null;

        // A computed marker without an action listener never replaces the current one, while a
        // null result always clears it.
        if (currentMainMarker != marker
                && (marker == null || actionListener != null))
        {
            if (currentMainMarker != null)
            {
                currentMainMarker.trigerDeactivatedMarker();
            }

            if (marker != null)
            {
                marker.trigerActivatedMarker();

                _currentMainMarkers.put(channelID, marker);
            }
            else
            {
                _currentMainMarkers.remove(channelID);
            }
        }
    }

    /**
     * Compute and returns the main marker on a channel from the current marker position.
     * If a marker is visible, it's the main marker. If more than one marker is visible, it's the first one found.
     * 
     * @param channelID
     *            is the channel identifier. All markers of a channel can't be triggered in the same time.
     * @return Marker the main marker in the channel according to its visibility in the screen.
     */
    protected LEMarker computeMainMarker(String channelID)
    {
        // A channel with one marker returns it whatever its visibility. With several, the first
        // visible one in description order wins (a marker not found is skipped), and the result
        // is null when none is visible.
        LEMarker mainMarker = null;
        // channelID must be a key of _markerByChannels.
        ArrayList<LEMarker> markers = _markerByChannels
                .get(channelID);

        if (markers.size() == 1)
        {
            mainMarker = markers.get(0);
        }
        else
        {
            for (int i = 0; mainMarker == null && i < markers.size(); i++)
            {
                if (markers.get(i) != null && markers.get(i).isVisibleFromParentRect())
                {
                    mainMarker = markers.get(i);
                }
            }
        }

        return mainMarker;
    }

    /**
     * Searches the container's elements in order and stops at the first LEMarker whose description
     * id has the same characters as desc's id. Returns null when none matches.
     */
    private LEMarker getMarkerForDesc(LEMarkerDescription desc)
    {
        LEMarker markerResult = null;
        for (int index = 0; markerResult == null && index < _layoutContainer.getLayoutElements().size(); index++)
        {
            if (_layoutContainer
                    .getLayoutElements().get(index) instanceof LEMarker)
            {
                if (((LEMarker) _layoutContainer
                        .getLayoutElements().get(index))
                        .getLayoutElementDescription().getID()
                        .contentEquals(desc.getID()))
                {
                    markerResult = (LEMarker) _layoutContainer.getLayoutElements().get(index);
                }
            }
        }
        return markerResult;
    }

    @Override
    public ComponentStateType getComponentStateType()
    {
        return _layoutContainer.getComponentStateType();
    }

    @Override
    public void updateModel(Page model)
    {
        // Passing the same Page instance again keeps the loaded container as it is. Use refresh to
        // force a reload.
        if (_model != model)
        {
            _model = model;
            _layoutContainer.updateModel(_model);
        }
    }

    @Override
    public void refresh()
    {
        if (_model != null)
        {
            _layoutContainer.updateModel(_model);
        }
    }

    @Override
    public void onPause()
    {
        _layoutContainer.onPause();
    }

    @Override
    public void onResume()
    {
        _layoutContainer.onResume();
    }

    @Override
    public void onStart()
    {
        _layoutContainer.onStart();
    }

    public void reinitBounds()
    {
        _layoutContainer.reinitBounds();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        super.onSizeChanged(w, h, oldw, oldh);

        // A zero width or height skips setup, so bounds are only set once the view has a real
        // size. For a 1080 by 1920 view, the bounds run from (0, 0) to (1080, 1920).
        if ((w != 0) && (h != 0))
        {
            _layoutContainer.initBounds(new Constants.Rect(0.0, 0.0, w, h));

            _layoutContainer.initPreview(true);

            // The layout request and the change to visible are posted, so they run later on the UI
            // thread after this callback returns.
            this.post(new Runnable()
            {
                @Override
                public void run()
                {
                    _layoutContainer.requestLayout();
                    _layoutContainer.setVisibility(View.VISIBLE);
                }
            });

        }
    }

    @Override
    public void onFinishedUnloading(LayoutContainer sender)
    {
    }

    @Override
    public void onFinishedPreloading(LayoutContainer sender)
    {
    }

    @Override
    public void onFinishedLoading(LayoutContainer sender)
    {
    }

    @Override
    public void onFinishedLECreated(LayoutContainer sender, List<LayoutElement<?>> layoutElements)
    {
    }

    /**
     * Only completion of element loading starts the page's markers and notifies the load
     * listener; the other loading callbacks are empty.
     */
    @Override
    public void onFinishedLELoading(LayoutContainer sender, List<LayoutElement<?>> layoutElements)
    {
        initMarkerChannels();
        performLayoutPagerLoadListener();
    }

    @Override
    public LayoutContainer getLayoutContainer()
    {
        return _layoutContainer;
    }

    @Override
    public Pager getPager()
    {
        return null;
    }

    @Override
    public void preload(ReaderUtils.SnapDirection snapDirection)
    {
        _layoutContainer.preload(snapDirection);
    }

    @Override
    public void load()
    {
        _layoutContainer.load();
    }

    @Override
    public void onPageTransitionStart()
    {
        _layoutContainer.onPageTransitionStart();
    }

    @Override
    public void unload(ReaderUtils.SnapDirection snapDirection)
    {
        // Deactivates every active marker before the container unloads. The map is then cleared,
        // so the next check treats every channel as having no active marker.
        if (_currentMainMarkers != null)
        {
            Enumeration<String> keys = _currentMainMarkers.keys();

            while (keys.hasMoreElements())
            {
                String channelID = keys.nextElement();
                if (_currentMainMarkers.get(channelID) != null)
                {
                    _currentMainMarkers.get(channelID).trigerDeactivatedMarker();
                }

            }
            _currentMainMarkers.clear();
        }

        _layoutContainer.unload(snapDirection);
    }

    @Override
    public void destroy()
    {
        _layoutContainer.destroy();
    }

    @Override
    public void setLayoutPagerLoadListener(LayoutPagerLoadListener layoutPagerLoadListener)
    {
        _onLayoutPagerLoadListener = layoutPagerLoadListener;
    }

    public void performLayoutPagerLoadListener()
    {
        if (_onLayoutPagerLoadListener != null)
        {
            _onLayoutPagerLoadListener.onLayoutLoaded(_layoutContainer);
        }
    }
}
