/*
 * Checks, under Robolectric, that the package's launcher intent resolves to
 * BjjAndroidUnityPlayerActivity and that creating that activity publishes it as
 * UnityPlayer.currentActivity, which the other helpers read. It also checks that the static result
 * callback is called for the first result delivered and not for a later one.
 */
package com.alrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BjjAndroidUnityPlayerActivityTest
{
	@Test
	public void launchedActivityBecomesCurrentActivity()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.alrirex");
		// resolveActivity reads the merged manifest, so this fails if the launcher intent filter
		// is moved to another activity.
		assertEquals(BjjAndroidUnityPlayerActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

		BjjAndroidUnityPlayerActivity activity = Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void callbackGetsOneResultOnly()
	{
		BjjAndroidUnityPlayerActivity activity = Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);
		List<Integer> requestCodes = new ArrayList<>();
		// The callback is set on the class, not on the activity instance, and here it only records
		// each request code it receives.
		BjjAndroidUnityPlayerActivity.setOnActivityResultCallback(
				(requestCode, resultCode, data) -> requestCodes.add(requestCode));

		Intent first = new Intent("pick.first");
		Intent second = new Intent("pick.second");
		activity.startActivityForResult(first, 7);
		activity.startActivityForResult(second, 8);
		shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
		shadowOf(activity).receiveResult(second, Activity.RESULT_OK, null);

		// Two results arrive, with codes 7 and 8, but the list holds only 7, so after the first
		// result the callback is not called again.
		assertEquals(List.of(7), requestCodes);
	}
}
