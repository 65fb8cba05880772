package com.ralvavan.dp.reader.layoutelements.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that hands its own surface to the given MediaPlayer by listening to its own surface
 * events.
 */
@SuppressLint("NewApi")
class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private static final String TAG = "VideoSurfaceView";

	private MediaPlayer mMediaPlayer = null;

	public VideoTextureView(Context context, MediaPlayer mp) {
		super(context);
		mMediaPlayer = mp;
		setSurfaceTextureListener(this);
	}

	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {

		// Playback starts before the surface is attached, and any previous surface is cleared
		// first.
		mMediaPlayer.start();

		mMediaPlayer.setSurface(null);
		Surface surfaceWrapper = new Surface(surface);
		try {
			mMediaPlayer.setSurface(surfaceWrapper);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {

	}

	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false means the view does not release the SurfaceTexture itself.
		return false;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

}
