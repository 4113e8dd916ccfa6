package com.evdarix.lib.pdfreader.ui.audio;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.widget.MediaController;

import com.evdarix.foundation.log.AppLog;

import java.io.IOException;
import java.util.Locale;

/**
 * A MediaController that plays an audio source.
 */
public final class AudioController extends MediaController implements MediaController.MediaPlayerControl {

	// region Fields

	private static final String TAG = AudioController.class.getSimpleName();

	/**
	 * release() must be called when no longer needed.
	 */
	private final MediaPlayer player = new MediaPlayer();

	private String source = "";

	// endregion

	// region Constructor
	// ================================================================

	public AudioController(Context context) {
		// false hides the fast-forward and rewind buttons.
		super(context, false);
		setMediaPlayer(this);
		this.setBackgroundColor(Color.BLACK);
		// Playback starts, and the controls show for 5 s, only after the async prepare completes.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mediaPlayer) {
				mediaPlayer.start();
				show(5000);
			}
		});
	}

	// endregion

	// region Public methods
	// ================================================================

	/**
	 * Sets the mediaPlayer data source to an URL.<br>
	 * During this method, we prepare asynchronously, so we cannot start
	 * immediately.
	 *
	 * @param path The audio path (URL).
	 */
	public void setAudioPath(String path) {
		// The same path only shows the controls again and does not reset the player. source is set
		// before setDataSource, so a path that failed to load still counts as current. A null path
		// throws here.
		if (path.equals(source))
			this.show(5000);
		else {
			source = path;
			player.reset();
			try {
				player.setDataSource(path);
				player.prepareAsync();
			} catch (IOException ex) {
				AppLog.error(TAG, String.format((Locale) null, "IOException on audio file: %s", path));
			}
		}
	}

	/**
	 * Must be called when the {@link AudioController} is not needed anymore, to
	 * free memory
	 */
	public void release() {
		// After this the player cannot be reused, so no other method here may be called.
		player.release();
	}

	// endregion

	// region MediaPlayerControls implementation
	// ================================================================

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}

	@Override
	public int getBufferPercentage() {
		// This reports playback progress, not buffering: 30000 ms of 120000 ms gives 25.
		return (int) (100f * ((float) player.getCurrentPosition() / (float) player.getDuration()));
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void seekTo(int i) {
		player.seekTo(i);
	}

	@Override
	public void start() {
		player.start();
	}

	// endregion
}
