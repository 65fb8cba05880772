/*
 * Drives a MediaRecorder and a MediaPlayer over one file. startRecording releases any player
 * before recording, and startMedia only builds a player when no recorder is running, so the two
 * are never both live. Each start claims the element's channel, stop and pause free the native
 * objects or pause them, and every change writes the state into the centred status label. destroy
 * stops both before the element is torn down.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.AFDebugTools.Log;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.model.layoutelements.LESoundRecorderDescription;

import java.io.File;

/**
 * Records the microphone into its file (in the app's files folder) and plays that record back as
 * a media of its channel. It shows what it is doing.
 */
public class LESoundRecorder extends LayoutElementMedia<LESoundRecorderDescription> {

    private TextView _status;
    /**
     * Non-null only while a recording runs.
     */
    private MediaRecorder _recorder;
    /**
     * Kept after pause or completion, so the next startMedia resumes it instead of reopening the
     * file.
     */
    private MediaPlayer _player;

    public LESoundRecorder(Context context) {
        super(context);
        _status = new TextView(context);
        _status.setGravity(Gravity.CENTER);
        _status.setTextColor(Color.WHITE);
        addView(_status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private File getRecordFile() {
        // One fixed file per description; each new recording overwrites it.
        return new File(getContext().getFilesDir(), _layoutElementDescription.getFileName());
    }

    private void showReadyState() {
        // Ready when the file exists, empty otherwise.
        _status.setText(getRecordFile().exists() ? R.string.elements_recorder_ready : R.string.elements_recorder_empty);
    }

    @Override
    public void preload() {
    }

    @Override
    public void load() {
        setVisibility(getDPVisibility() ? VISIBLE : INVISIBLE);
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        showReadyState();
    }

    /**
     * Asks for the microphone first when it is not granted yet.
     */
    public void startRecording() {
        // Without the permission, asks for it (only from an Activity context) and returns. Nothing
        // here resumes afterwards, so the user has to start again.
        if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
            }
            return;
        }
        // Releases the player and ends any running recording first, so the file is never read
        // while it is being rewritten.
        releasePlayer();
        stopRecording();
        subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
        _recorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
            // start.
            _recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            _recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            _recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            _recorder.setOutputFile(getRecordFile().getAbsolutePath());
            _recorder.prepare();
            _recorder.start();
            _status.setText(R.string.elements_recorder_recording);
        } catch (Exception e) {
            // On failure the recorder is released and cleared, so stopRecording and startMedia see
            // no recording, and the status keeps its previous text.
            Log.exception("LESoundRecorder", e);
            _recorder.release();
            _recorder = null;
        }
    }

    public void stopRecording() {
        if (_recorder != null) {
            try {
                // MediaRecorder.stop throws when no data was captured yet, for example on a stop
                // right after start.
                _recorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded
                getRecordFile().delete();
            }
            _recorder.release();
            _recorder = null;
            showReadyState();
        }
    }

    public void deleteRecord() {
        stopRecording();
        releasePlayer();
        getRecordFile().delete();
        showReadyState();
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
    }

    @Override
    public void startMedia() {
        // A player is built only when idle and the file exists; while recording, this does
        // nothing.
        if (_player == null && _recorder == null && getRecordFile().exists()) {
            _player = new MediaPlayer();
            try {
                _player.setDataSource(getRecordFile().getAbsolutePath());
                _player.prepare();
            } catch (Exception e) {
                Log.exception("LESoundRecorder", e);
                releasePlayer();
                return;
            }
            _player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the label changes. The player is kept, and starting a completed
                    // MediaPlayer plays it from the beginning.
                    showReadyState();
                }
            });
        }
        if (_player != null) {
            subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
            _player.start();
            _status.setText(R.string.elements_recorder_playing);
        }
    }

    @Override
    public void pauseMedia() {
        if (_player != null && _player.isPlaying()) {
            _player.pause();
            showReadyState();
        }
    }

    @Override
    public void toggleMedia() {
        if (_player != null && _player.isPlaying()) {
            pauseMedia();
        } else {
            startMedia();
        }
    }

    @Override
    public void resetMedia() {
        pauseMedia();
        // A no-op without a player.
        goToMedia(0);
    }

    @Override
    public void goToMedia(int targetPosition) {
        if (_player != null) {
            _player.seekTo(targetPosition);
        }
    }

    @Override
    public void destroy() {
        // Stops and frees the native recorder and player before the element is destroyed.
        stopRecording();
        releasePlayer();
        super.destroy();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }
}
