package com.alrirex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part, as Unity would, and nothing more. Android's launcher starts the
 * game activity, then the game's scripts make their calls. Run it with
 * mvn -q test -Dtest=UnityHostExample (plain mvn test leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		Robolectric.setupActivity(BjjAndroidUnityPlayerActivity.class);

		System.out.println("bjj_GetOSVersion: " + BjjSystemUtils.bjj_GetOSVersion());
		System.out.println("bjj_GetXCodeBuildVersion: " + BjjSystemUtils.bjj_GetXCodeBuildVersion());
		System.out.println("bjj_GetManufacturer: " + BjjSystemUtils.bjj_GetManufacturer());
		System.out.println("bjj_GetModelMajor: " + BjjSystemUtils.bjj_GetModelMajor());
		System.out.println("bjj_GetModelMinor: " + BjjSystemUtils.bjj_GetModelMinor());
		System.out.println("bjj_GetOpenGLVersion: " + BjjSystemUtils.bjj_GetOpenGLVersion());
		System.out.println("bjj_GetLastAppRatingResponse: " + BjjSystemUtils.bjj_GetLastAppRatingResponse());
	}
}
