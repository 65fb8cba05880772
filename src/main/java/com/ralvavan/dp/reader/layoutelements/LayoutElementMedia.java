/*
 * Adds play controls to a layout element, plus a process-wide map from channel name to the media
 * that last started on it. Starting on a channel pauses the previous holder. Destroying a media
 * drops its map entry, and pausing the page pauses the media.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

import java.util.HashMap;
import java.util.Map;

/**
 * A layout element that plays: media actions reach it, and one media at a time plays per channel.
 */
public abstract class LayoutElementMedia<T extends LayoutElementDescription> extends LayoutElement<T> {

    /**
     * The map is static, so channels are shared by all pages and elements, and it holds its media
     * until destroy removes them.
     */
    private static Map<String, LayoutElementMedia<?>> sChannelOwners = new HashMap<String, LayoutElementMedia<?>>();

    public LayoutElementMedia(Context context) {
        super(context);
    }

    public abstract void startMedia();

    public abstract void pauseMedia();

    public abstract void toggleMedia();

    public abstract void resetMedia();

    public abstract void goToMedia(int targetPosition);

    public void goToMedia(AveActionMediaGoTo aveAction) {
        // The position is set before play or pause, so a playing go-to continues from the new
        // position.
        goToMedia(aveAction.getTargetPosition());
        if (aveAction.isPlaying()) {
            startMedia();
        } else {
            pauseMedia();
        }
    }

    /**
     * Takes the channel for this media: the media that held it is paused.
     */
    protected void subscribeChannelAccess(String channel, LayoutElementMedia<?> media) {
        if (channel != null) {
            // put returns the former holder; a media restarting on its own channel is not paused,
            // and a null channel is never tracked.
            LayoutElementMedia<?> owner = sChannelOwners.put(channel, media);
            if (owner != null && owner != media) {
                owner.pauseMedia();
            }
        }
    }

    /**
     * A media stops when its page leaves or starts a transition.
     */
    @Override
    public void onPause() {
        pauseMedia();
    }

    @Override
    public void destroy() {
        sChannelOwners.values().remove(this);
    }
}
