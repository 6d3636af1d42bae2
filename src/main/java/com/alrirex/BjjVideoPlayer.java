package com.alrirex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.PowerManager.WakeLock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * Started by bjj_PlayVideo. Plays one file fullscreen, then finishes on completion, on a playback
 * error, on most keys, or on a tap in control mode 2.
 */
public class BjjVideoPlayer extends Activity implements SensorEventListener,
		OnBufferingUpdateListener, OnCompletionListener, OnPreparedListener,
		OnVideoSizeChangedListener, OnErrorListener, SurfaceHolder.Callback,
		MediaController.MediaPlayerControl {

	// The name to play, or the url to play
	private String mFileName;
	private boolean isUrl;
	private int controlMode;
	private int scalingMode;
	private int videoWidth;
	/**
	 * Starts at 1 so the aspect ratio in updateVideoLayout stays finite before the size is known.
	 */
	private int videoHeight = 1;
	private int surfaceWidth;
	private int surfaceHeight;

	private MediaPlayer mediaPlayer;
	private MediaController mediaController; // not created here, stays null
	private FrameLayout frameLayout; // main container
	private SurfaceView surfaceView; // overlaid on framelayout, shows video
	private SurfaceHolder surfaceHolder;

	private boolean videoSizeKnown = false;
	private boolean prepared = false;
	private int bufferPercent = 0;
	private boolean paused = false;
	private int savedPosition = 0;
	private WakeLock wakeLock = null;
	private String mFallbackFileName;
	private boolean mMute;
	private boolean mHasError = false;
	private boolean mIsDoneSettingUpFile = false;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		// All video settings must be passed in by the caller
		Intent theIntent = getIntent();
		Bundle extras = theIntent.getExtras();

		String fileName = extras.getString("fileName");
		// An empty name finishes before any window or view is set up.
		if (fileName.length() == 0)
		{
			finish();
			return;
		}

		// Window features must be requested before setContentView adds content, or the call
		// throws.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		final int screenOrientation = extras.getInt("screenOrientation");
		// Always landscape, whatever the requested orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		boolean isURL = extras.getBoolean("isURL");
		int scalingMode = extras.getInt("scalingMode");
		int controlStyle = extras.getInt("controlMode");
		int backgroundColor = extras.getInt("backgroundColor");
		String fallbackFileName = extras.getString("fallbackFileName");
		boolean mute = extras.getBoolean("mute");

		frameLayout = new FrameLayout(this);
		surfaceView = new SurfaceView(this);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// Needed on older Android versions for MediaPlayer to draw onto the surface; newer
		// versions set it themselves.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// The container's background shows around the video.
		frameLayout.setBackgroundColor(backgroundColor);
		frameLayout.addView(surfaceView);
		setContentView(frameLayout);

		mFileName = fileName;
		mFallbackFileName = fallbackFileName;
		mMute = mute;
		controlMode = controlStyle;
		this.scalingMode = scalingMode;
		isUrl = isURL;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		//not needed
	}

	public void onSensorChanged(SensorEvent sensorEvent)
	{
		//don't care
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (!paused) {
			pause();
			// pause() sets paused, so it is cleared right away to let onResume restart; only a
			// pause made through MediaPlayerControl stays in effect.
			paused = false;
		}

		if (mediaPlayer != null) {
			// Kept so surfaceCreated can seek back after the surface and player are recreated.
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!paused) {
			// The surface should be up
			start();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		releasePlayer();

		if (wakeLock != null)
		{
			wakeLock.release();
		}
		wakeLock = null;
	}
	
	@Override
	public void finish()
	{
		super.finish();
		
		// No transition animation when closing
		overridePendingTransition(0,0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// System keys (power, menu, volume) keep their default handling.
		// Any other key ends the video, unless a controller takes the D-pad keys.
		if (keyCode == KeyEvent.KEYCODE_POWER
				|| keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_UNKNOWN) {
			// KEYCODE_UNKNOWN is passed on as well rather than ending the video.
			return super.onKeyDown(keyCode, event);
		} else if (mediaController != null &&
				(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				||  keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				||  keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT))
		{
			return mediaController.onKeyDown(keyCode, event);
		} else {
			finish();
			return true;
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController != null) {
			return mediaController.onTouchEvent(event);
		} else if (controlMode == 2) {
			// The user touched the screen, end the video
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			if (action == MotionEvent.ACTION_DOWN) {
				finish();
			}
		}

		// Call the default implementation
		return super.onTouchEvent(event);
	}

	/* SurfaceHolder callback */

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// These values are overwritten with the display size in updateVideoLayout.
		surfaceWidth = width;
		surfaceHeight = height;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Each new surface gets a fresh player; the fallback is always opened as a local file, and
		// only when its name is not empty.
		releasePlayer();
		boolean gotValidVideo = tryToSetupVideo(mFileName, isUrl);
		if (gotValidVideo == false && mFallbackFileName.length() != 0)//try non-resolution specific file
		{
			releasePlayer();
			gotValidVideo = tryToSetupVideo(mFallbackFileName, false);
			if(gotValidVideo == false)
			{
				System.err.println("BjjVideoPlayer: failed find a valid video file to play for: " + mFileName + " or " + mFallbackFileName);
			}
		}

		// Set before seeking so later errors go from onError to onCompletion, which ends the
		// video.
		mIsDoneSettingUpFile = true;
		// savedPosition is 0 on first creation and the last position after onPause; seekTo does
		// nothing without a player.
		seekTo(savedPosition);
		if(gotValidVideo == false)//did not play for whatever reason
		{
			finish();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releasePlayer();
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// With these cleared, isPlaying returns true, so startWhenReady does nothing until a new
		// player is both prepared and sized.
		prepared = false;
		videoSizeKnown = false;
		mHasError = false;
		mIsDoneSettingUpFile = false;
	}

	/* MediaPlayer callbacks */

	public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
		// A zero size means no video track or size not known yet.
		if (width == 0 || height == 0) {
			// Size not known yet
			return;
		}

		videoSizeKnown = true;
		videoWidth = width;
		videoHeight = height;
		// Start needs both prepared and size; whichever of onPrepared and onVideoSizeChanged
		// arrives second starts playback.
		if (prepared && videoSizeKnown) {
			startWhenReady();
		}
	}

	public void onBufferingUpdate(MediaPlayer player, int percent) {
		// Kept for getBufferPercentage()
		bufferPercent = percent;
	}

	public void onCompletion(MediaPlayer player) {
		// Our only completion notification is to destroy (end the video)
		finish();
	}

	public void onPrepared(MediaPlayer player) {
		prepared = true;
		if (prepared && videoSizeKnown) {
			startWhenReady();
		}
	}

	private void startWhenReady() {
		// isPlaying is also true while not ready, which keeps this from starting too early.
		if (isPlaying() == false) {
			// Since we are starting, update the layout for when the video size and surface size change
			updateVideoLayout();

			if (!paused) {
				start();
			}
		}
	}


	private void updateVideoLayout() {
		// Determine the size of the video we should be displaying
		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The display size is used, not the size passed to surfaceChanged.
		surfaceWidth = w.getDefaultDisplay().getWidth();
		surfaceHeight = w.getDefaultDisplay().getHeight();

		int tempWidth = surfaceWidth;
		int tempHeight = surfaceHeight;

		// Scaling modes 1 and 2 fit the video into the screen keeping its aspect ratio
		if (scalingMode == 1
				|| scalingMode == 2) {
			// Example: a 1280x720 video (1.78) on an 800x480 screen (1.67) gives 800x450; a
			// 640x480 video (1.33) on the same screen gives 640x480. Any mode other than 0, 1 or 2
			// stretches the video to the full display.
			float videoProportion = (float) videoWidth / videoHeight;

			// Get the size of the current view.
			float surfaceProportion = (float) surfaceWidth / surfaceHeight;

			// Compare the aspect ratios of the video and the surface
			if (surfaceProportion <= videoProportion) {
				// scale the width but keep height proportional
				tempHeight = (int) (tempWidth / videoProportion);
			} else {
				// scale the height but keep width proportional
				tempWidth = (int) (tempHeight * videoProportion);
			}
		} else if (scalingMode == 0) {
			// Scaling mode 0 uses the video's own size
			tempWidth = videoWidth;
			tempHeight = videoHeight;
		}

		// Set the new size
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tempWidth, tempHeight,
				Gravity.CENTER);
		// Centered, so the container's background fills the bars left by the video.
		frameLayout.updateViewLayout(surfaceView, lp);
	}

	/* MediaPlayerControl implementation */

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getBufferPercentage() {
		// bufferPercent only changes in onBufferingUpdate.
		if (isUrl) {
			// bufferPercent is only a guess
			return bufferPercent;
		} else {
			// A local media will never need to buffer
			return 100;
		}
	}

	public int getCurrentPosition() {
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
	}

	public int getAudioSessionId() {
		return mediaPlayer == null ? 0 : mediaPlayer.getAudioSessionId();
	}

	public boolean isPlaying() {
		// True when the player is playing and also whenever it is not both prepared and sized, so
		// "playing" here also means "not ready to start".
		boolean ready = prepared && videoSizeKnown;
		return mediaPlayer == null ? !ready : mediaPlayer.isPlaying()
				|| !ready;
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			paused = true;
		}
	}

	public void seekTo(int i) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(i);
		}
	}

	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			paused = false;
		}
	}

	/* Configuration callback */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Called only for changes the manifest lets this activity handle itself; for other changes
		// the activity is recreated.
		updateVideoLayout();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// NOTE: we ignore the error messages
		mHasError = true;

		// While a file is still being set up the error is handled here;
		// afterwards returning false makes the player call onCompletion, which ends the video
		return !mIsDoneSettingUpFile;
	}
	
	public boolean tryToSetupVideo(String fileName, boolean isURL)
	{
		// A new player is made on each try; surfaceCreated releases a failed one before trying the
		// fallback.
		mediaPlayer = new MediaPlayer();

		boolean successful;
		try {

			// Determine which file or stream we're going to play
			if (isURL) {
				mediaPlayer.setDataSource(mFileName);

				successful = true;
			} else {
				successful = setMediaPlayerFile(mediaPlayer, fileName);
			}

			if (successful) {
				mediaPlayer.setDisplay(surfaceHolder);
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				if(mMute == true)
				{
					mediaPlayer.setVolume(0.0f, 0.0f);
				}

				mediaPlayer.setLooping(false);

				// prepare is synchronous and runs on the UI thread from surfaceCreated; failures
				// throw and end up in the catch.
				mediaPlayer.prepare();

				mediaPlayer.start();
				// Playback begins later from startWhenReady or onResume. Success also requires
				// that no onError was recorded since releasePlayer cleared mHasError.
				mediaPlayer.pause();//immediately pause
				if(mHasError == false)
				{
					successful = true;
				}
				else
				{
					successful = false;
				}
			}
		}
		catch (Exception e)
		{
			successful = false;
		}

		return successful;
	}

	public boolean setMediaPlayerFile(MediaPlayer player, String fileName)
	{
		// First try the app's private files, then the assets.

		boolean successful = false;

		if (successful == false) {
			// Try using the file descriptor method
			try {
				// The name is taken relative to the app's private files directory; a name with a
				// path separator throws, and the assets are tried next.
				FileInputStream fileInput = openFileInput(fileName);
				FileDescriptor fileDescriptor = fileInput.getFD();
				player.setDataSource(fileDescriptor);
				// The player keeps its own copy of the descriptor, so the stream is closed here
				fileInput.close();

				successful = true;
			} catch (Exception e) {
				successful = false;
			}
		}


		if (successful == false) {
			// Try using the other method for opening the file
			try {
				AssetManager am = this.getResources().getAssets();
				// openFd only works on assets stored uncompressed; offset and length select the
				// file's range inside the package.
				AssetFileDescriptor afd = am.openFd(fileName);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();

				successful = true;
			} catch (Exception e) {
				successful = false;
			}
		}

		return successful;
	}
}
