/*
 * Drives BjjVideoPlayer the way bjj_PlayVideo launches it: the intent started from the game
 * activity is passed to a fresh player activity, whose surface, preparation, size and input
 * callbacks the tests then call by hand. The shadow media player reports every source as 1000 ms
 * long. The fixed 800x480 landscape mdpi screen makes the laid-out pixel sizes exact. The tests
 * check which file gets played, when playback starts, how the video view is sized and what ends
 * the player.
 */
package com.alrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/** BjjVideoPlayer as bjj_PlayVideo starts it; the player's callbacks are called as a device calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BjjVideoPlayerTest
{
	private BjjAndroidUnityPlayerActivity game;
	/**
	 * Set by the create listener, so the tests can pass the player's own MediaPlayer back into its
	 * callbacks.
	 */
	private MediaPlayer mediaPlayer;

	@Before
	public void setUp()
	{
		game = Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);
		// Duration 1000 ms with no preparation delay, for every data source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// The listener runs for each MediaPlayer created, so this always holds the latest
			// player's instance.
			mediaPlayer = player;
			shadow.setSeekDelay(-1);
		});
	}

	private BjjVideoPlayer play(String name, String fallback, boolean tester)
	{
		BjjSystemUtils.bjj_PlayVideo(name, fallback, tester, false);
		// Takes the intent just started, so each play call launches from its own intent.
		Intent intent = shadowOf(game).getNextStartedActivity();
		BjjVideoPlayer player = Robolectric.buildActivity(BjjVideoPlayer.class, intent).setup().get();
		// A player that finished during onCreate, having nothing to play, gets no surface call.
		// The others get surfaceCreated as the view would call it once its surface exists.
		if (!player.isFinishing()) {
			player.surfaceCreated(null);
		}
		return player;
	}

	@Test
	public void playsFromFilesElseAssetsElseFallback() throws Exception
	{
		// Mode 0 is MODE_PRIVATE, and one byte is enough for the file to exist in app storage.
		try (OutputStream out = game.openFileOutput("downloaded.mp4", 0)) {
			out.write(1);
		}
		// The file is looked up in app storage, then as an asset, then as the fallback asset. The
		// player finishes when none of these exists, and also whenever the name is empty, even if
		// a fallback exists.
		assertFalse(play("downloaded.mp4", "", false).isFinishing());
		assertFalse(play("intro.mp4", "", false).isFinishing());
		assertFalse(play("missing.mp4", "fallback.mp4", false).isFinishing());
		assertTrue(play("missing.mp4", "also-missing.mp4", false).isFinishing());
		assertTrue(play("missing.mp4", "", false).isFinishing());
		assertTrue(play("", "fallback.mp4", false).isFinishing());
	}

	@Test
	public void startsWhenPreparedAndSizedLaidOutByScalingMode()
	{
		BjjVideoPlayer player = play("intro.mp4", "", false);
		// Being prepared alone does not start playback; the first size report does.
		player.onPrepared(mediaPlayer);
		assertFalse(mediaPlayer.isPlaying());
		player.onVideoSizeChanged(mediaPlayer, 1280, 720);
		assertTrue(mediaPlayer.isPlaying());
		ViewGroup frame = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup.LayoutParams layout = frame.getChildAt(0).getLayoutParams();
		// 1280x720 scaled to fit 800x480 gives width 800 and height 800*720/1280 = 450, so the
		// video fills the width and leaves space above and below.
		assertEquals(800, layout.width);
		assertEquals(450, layout.height);

		player.onVideoSizeChanged(mediaPlayer, 640, 480);
		player.onConfigurationChanged(player.getResources().getConfiguration());
		layout = frame.getChildAt(0).getLayoutParams();
		// A 640x480 video is laid out at its own size, not stretched to the 480 px height.
		assertEquals(640, layout.width);
		assertEquals(480, layout.height);

		// Advancing the main looper past the 1000 ms duration completes playback, and completion
		// finishes the player.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		assertTrue(player.isFinishing());
	}

	@Test
	public void tapEndsOnlyInControlMode2AndMostKeysEnd()
	{
		// A tap at (10, 10); with control mode 3 it must leave the player running.
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		BjjVideoPlayer noControls = play("intro.mp4", "", false);
		noControls.dispatchTouchEvent(tap);
		assertFalse(noControls.isFinishing());
		// Volume up leaves the player running, while Back finishes it.
		noControls.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(noControls.isFinishing());
		noControls.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(noControls.isFinishing());

		// A true tester flag gives control mode 2, where the same tap finishes the player.
		BjjVideoPlayer tester = play("intro.mp4", "", true);
		tester.dispatchTouchEvent(tap);
		assertTrue(tester.isFinishing());
	}
}
