/*
 * Plays a video file for a layout element through one MediaPlayer drawn into a VideoTextureView.
 * load posts the setup to the view's message queue. The first run subscribes to the channel, adds
 * the texture view, and sets and prepares the data source. The texture view then starts playback
 * once its surface is available, while later runs reuse the view and start the player directly.
 * The media control methods all act on that one player, and destroy releases it.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;

import java.io.IOException;

@SuppressLint("NewApi")
public class LEVideoAPI14 extends LayoutElementMedia<LEVideoDescription> {

    private VideoTextureView _videoView;
    /**
     * One player per element, created with it, shared with the texture view and released in
     * destroy; after release none of the control methods can use it.
     */
    private MediaPlayer _mediaPlayer = new MediaPlayer();
    private LEVideoEventWellListener _gestureDetector;

    public LEVideoAPI14(Context context) {
        super(context);
        // Blue until the posted setup runs, which switches the background to black.
        setBackgroundColor(Color.BLUE);
    }

    private void startInLayout() {

        // Posted so the setup runs on the view's UI thread after pending work, not inside load.
        post(new Runnable() {

            @Override
            public void run() {
                Log.e("LEVIdeoAPI14", "startInLayout in Runnable");

                // The channel is subscribed on every run, including when an existing view is
                // reused.
                subscribeChannelAccess(LEVideoAPI14.this._layoutElementDescription.getChannel(), LEVideoAPI14.this);
                Log.e("LEVIdeoAPI14", "getChannelAccess");

                setBackgroundColor(Color.BLACK);

                // A page that comes back keeps its video view and prepared player, and plays again.
                if (_videoView != null) {
                    // A view that was removed after a failed data source is not played again.
                    if (_videoView.getParent() == LEVideoAPI14.this) {
                        startMedia();
                    }
                    return;
                }

                _videoView = new VideoTextureView(getContext(), _mediaPlayer);
                FrameLayout.LayoutParams videoParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                _videoView.setLayoutParams(videoParam);
                addView(_videoView);

                // Failures when setting the data source are printed. A file that can't be read takes the
                // video view away, so the element shows its black background.
                try {
                    _mediaPlayer.setDataSource(_layoutElementDescription.getFilePath());
                    // prepare runs synchronously here, so the player is ready before the texture
                    // view's surface callback calls start.
                    _mediaPlayer.prepare();
                } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        removeView(_videoView);
                } catch (SecurityException e) {
                        e.printStackTrace();
                        removeView(_videoView);
                } catch (IllegalStateException e) {
                        // An IllegalStateException only prints the trace and leaves the video view
                        // attached.
                        e.printStackTrace();
                } catch (IOException e) {
                        e.printStackTrace();
                        removeView(_videoView);
                }

                _videoView.requestFocus();
            }
        });


    }

    @Override
    public void pauseMedia() {
        _mediaPlayer.pause();
    }

    @Override
    public void startMedia() {
        _mediaPlayer.start();
    }

    @Override
    public void cancelLoading() {
    }

    @Override
    public void toggleMedia() {
        if (_mediaPlayer.isPlaying()) pauseMedia(); else startMedia();
    }

    @Override
    public void goToMedia(int targetPosition) {
        _mediaPlayer.seekTo(targetPosition);
    }

    @Override
    public void resetMedia() {
        // Reset pauses and seeks to the start but does not resume playback.
        pauseMedia();
        goToMedia(0);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    @Override
    public void load() {
        startInLayout();
    }

    @Override
    public void destroy() {
        // The base class is destroyed first, then the player is released.
        super.destroy();
        _mediaPlayer.release();
    }

    @Override
    public void preload() {}

}
