/*
 * Exercises the static BjjSystemUtils calls against a running BjjAndroidUnityPlayerActivity. They
 * cover the device and build strings, copying an asset into Pictures and having it scanned, the
 * three-button rating dialog with its stored answer, and the intents started for web pages and
 * video. setUp must create the activity before each test, because none of these calls is given an
 * activity.
 */
package com.alrirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BjjSystemUtilsTest
{
	private BjjAndroidUnityPlayerActivity activity;
	private ShadowActivity shadow;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);
		// The shadow records the intents this activity starts, which the tests then read back with
		// getNextStartedActivity.
		shadow = shadowOf(activity);
	}

	@Test
	public void deviceInfoComesFromManifestAndBuild()
	{
		assertEquals("1.0", BjjSystemUtils.bjj_GetXCodeBuildVersion());
		assertEquals(Build.VERSION.RELEASE, BjjSystemUtils.bjj_GetOSVersion());

		// The two spaces between the parts both vanish, while the single space inside "S 10" stays
		// in the minor part.
		ShadowBuild.setModel("Galaxy  S 10");
		assertEquals("Galaxy", BjjSystemUtils.bjj_GetModelMajor());
		assertEquals("S 10", BjjSystemUtils.bjj_GetModelMinor());

		// With no space in the model, major and minor are both the whole model string.
		ShadowBuild.setModel("Pixel");
		assertEquals("Pixel", BjjSystemUtils.bjj_GetModelMajor());
		assertEquals("Pixel", BjjSystemUtils.bjj_GetModelMinor());
	}

	@Test
	public void saveImageCopiesAssetToPictures() throws Exception
	{
		BjjSystemUtils.bjj_SaveImageToPhotoAlbum("photo.png");

		byte[] asset;
		// The expected bytes come from the same asset the call copied, so the check holds whatever
		// photo.png contains.
		try (InputStream in = activity.getAssets().open("photo.png")) {
			asset = in.readAllBytes();
		}
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
		assertArrayEquals(asset, Files.readAllBytes(saved.toPath()));
		// The media scanner logs each file it scans, under its own tag, from a background thread.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("MediaScannerConnection").isEmpty(); i++) {
			// Polls up to 500 times, 10 ms apart, so the scan has about five seconds before the
			// assertion below fails.
			Thread.sleep(10);
		}
		// The log line must contain the saved file's full path, which shows the scan was asked for
		// that exact file.
		assertTrue(ShadowLog.getLogsForTag("MediaScannerConnection").get(0).msg.contains(saved.getPath()));

		// A missing asset must not throw, since an exception here fails the test.
		BjjSystemUtils.bjj_SaveImageToPhotoAlbum("no-such.png");
	}

	@Test
	public void ratingDialogStoresEachAnswer()
	{
		// Before any dialog has been answered, the stored response is 0.
		assertEquals(0, BjjSystemUtils.bjj_GetLastAppRatingResponse());
		// Children of the dialog's panel: the text, then rate, remind later, no thanks.
		int[][] buttonAndAnswer = {{1, 1}, {2, 0}, {3, 2}};
		for (int[] pair : buttonAndAnswer) {
			// The dialog is shown again on each pass because every click is expected to dismiss
			// it.
			BjjSystemUtils.bjj_ShowAppRatingDialog("market://details?id=com.alrirex");
			Dialog dialog = ShadowDialog.getLatestDialog();
			ViewGroup content = dialog.findViewById(android.R.id.content);
			((ViewGroup) content.getChildAt(0)).getChildAt(pair[0]).performClick();

			assertEquals(pair[1], BjjSystemUtils.bjj_GetLastAppRatingResponse());
			assertFalse(dialog.isShowing());
			// Only the rate answer (1) opens the given store URL as a VIEW intent; the other two
			// start nothing, so the next started intent is null.
			Intent started = shadow.getNextStartedActivity();
			if (pair[1] == 1) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("market://details?id=com.alrirex", started.getDataString());
			} else {
				assertNull(started);
			}
		}
	}

	@Test
	public void openPageStartsViewIntent()
	{
		// Only the resulting intent is checked: a plain VIEW intent on the given URL, whatever the
		// second argument.
		BjjSystemUtils.bjj_OpenPageInWebView("https://example.com/news", 1);

		Intent started = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/news", started.getDataString());
	}

	@Test
	public void playVideoStartsPlayerWithItsExtras()
	{
		// Robolectric hands back the latest started intent first, so tester below is the (true,
		// true) call's intent and the final line reads the (false, false) call's. A true third
		// argument gives control mode 2, and false gives 3.
		BjjSystemUtils.bjj_PlayVideo("intro.mp4", "fallback.mp4", false, false);
		BjjSystemUtils.bjj_PlayVideo("intro.mp4", "fallback.mp4", true, true);

		Intent tester = shadow.getNextStartedActivity();
		assertEquals(BjjVideoPlayer.class.getName(), tester.getComponent().getClassName());
		assertEquals("intro.mp4", tester.getStringExtra("fileName"));
		assertEquals("fallback.mp4", tester.getStringExtra("fallbackFileName"));
		assertEquals(true, tester.getBooleanExtra("mute", false));
		assertEquals(2, tester.getIntExtra("controlMode", 0));
		assertEquals(1, tester.getIntExtra("scalingMode", 0));
		assertEquals(3, shadow.getNextStartedActivity().getIntExtra("controlMode", 0));
	}
}
