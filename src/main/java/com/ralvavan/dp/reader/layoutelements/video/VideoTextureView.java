/*
 * Gives a shared MediaPlayer its output surface. When the texture's surface becomes available, it
 * wraps it in a Surface, attaches it to the player and starts playback. When the surface is
 * destroyed, the wrapper is released. Size changes and frame updates are ignored.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

@SuppressLint("NewApi")
class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private static final String TAG = "VideoSurfaceView";

	/**
	 * The player belongs to the caller; this view never releases it.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * The wrapper is kept so onSurfaceTextureDestroyed can release it.
	 */
	private Surface mSurfaceWrapper = null;

	public VideoTextureView(Context context, MediaPlayer mediaPlayer) {
		super(context);
		mMediaPlayer = mediaPlayer;
		setSurfaceTextureListener(this);
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

		// Any previous surface is cleared first, and playback starts once the surface is attached.
		mMediaPlayer.setSurface(null);
		mSurfaceWrapper = new Surface(surface);
		try {
			mMediaPlayer.setSurface(mSurfaceWrapper);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

		// start is called on every new surface, so each time the texture becomes available
		// playback begins.
		mMediaPlayer.start();
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// The wrapper is released here; returning true lets the view release the SurfaceTexture.
		if (mSurfaceWrapper != null) {
			mSurfaceWrapper.release();
		}
		return true;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

}
