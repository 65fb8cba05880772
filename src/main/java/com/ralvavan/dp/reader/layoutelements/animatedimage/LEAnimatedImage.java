/*
 * Animates a list of image files by decoding one per tick onto a full-size ImageView, with a
 * posted Runnable as the clock. startMedia takes the channel and arms the clock through onStart.
 * pauseMedia disarms it and clears the playing flag, while onPause only disarms it, so that
 * onStart can resume. _frameIndex is shared by the tick, showFrame and the media actions.
 */
package com.ralvavan.dp.reader.layoutelements.animatedimage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

import java.util.List;

/**
 * Plays its frames one after the other, as a media of its channel. The position of a media action
 * is a frame index. At the last frame it loops or stops and fires its FinishedMedia actions.
 */
public class LEAnimatedImage extends LayoutElementMedia<LEAnimatedImageDescription> {

    private ImageView _imageView;
    private int _frameIndex;
    /**
     * Survives onPause, so onStart knows whether to rearm the clock.
     */
    private boolean _isPlaying;

    private Runnable _nextFrameRunnable = new Runnable() {
        @Override
        public void run() {
            List<String> frames = _layoutElementDescription.getFilePaths();
            // With 3 frames at index 2, 3 < 3 fails, so the tick either loops to frame 0 or stops.
            if (_frameIndex + 1 < frames.size()) {
                showFrame(_frameIndex + 1);
            } else if (_layoutElementDescription.isLoop()) {
                showFrame(0);
            } else {
                pauseMedia();
                for (AveActionDescription aveAction : _layoutElementDescription.getAveActions(AveActionDescription.TriggerType.FinishedMedia)) {
                    performOnAveAction(aveAction);
                }
                // Returning skips the repost, so the clock stays stopped after the finished
                // actions run.
                return;
            }
            postDelayed(this, _layoutElementDescription.getFrameMsDuration());
        }
    };

    public LEAnimatedImage(Context context) {
        super(context);
        _imageView = new ImageView(context);
        _imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(_imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showFrame(int frameIndex) {
        List<String> frames = _layoutElementDescription.getFilePaths();
        if (!frames.isEmpty()) {
            // Out-of-range targets are clamped: with 5 frames, 9 shows frame 4 and -3 shows frame
            // 0; an empty list leaves the index unchanged.
            _frameIndex = Math.max(0, Math.min(frameIndex, frames.size() - 1));
            // A file that fails to decode gives a null bitmap, which clears the image.
            _imageView.setImageBitmap(BitmapFactory.decodeFile(frames.get(_frameIndex)));
        }
    }

    @Override
    public void preload() {
    }

    @Override
    public void load() {
        setVisibility(getDPVisibility() ? VISIBLE : INVISIBLE);
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        // The first frame is shown even without autostart, so the element displays it before any
        // play.
        showFrame(0);
        if (_layoutElementDescription.isAutoStart()) {
            startMedia();
        }
    }

    @Override
    public void startMedia() {
        subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
        _isPlaying = true;
        // onStart is reused here to arm the first tick one frame duration later.
        onStart();
    }

    @Override
    public void pauseMedia() {
        removeCallbacks(_nextFrameRunnable);
        _isPlaying = false;
    }

    @Override
    public void toggleMedia() {
        if (_isPlaying) {
            pauseMedia();
        } else {
            startMedia();
        }
    }

    @Override
    public void resetMedia() {
        pauseMedia();
        showFrame(0);
    }

    @Override
    public void goToMedia(int targetPosition) {
        showFrame(targetPosition);
    }

    @Override
    public void startAnimation() {
        startMedia();
    }

    @Override
    public void stopAnimation() {
        pauseMedia();
    }

    /**
     * The page leaves or starts a transition: frames stop until onStart, when it is still playing.
     */
    @Override
    public void onPause() {
        removeCallbacks(_nextFrameRunnable);
    }

    @Override
    public void onStart() {
        // Removing first keeps a single pending tick, so repeated starts never run two clocks at
        // double speed.
        removeCallbacks(_nextFrameRunnable);
        if (_isPlaying) {
            postDelayed(_nextFrameRunnable, _layoutElementDescription.getFrameMsDuration());
        }
    }

    @Override
    public void destroy() {
        // pauseMedia stops the clock, then super releases the channel.
        pauseMedia();
        super.destroy();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // Null: the element takes no gestures of its own.
        return null;
    }
}
