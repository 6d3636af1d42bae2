// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity, which the engine ships and no
// registry serves: an activity that becomes UnityPlayer.currentActivity when created, as the
// engine's player does when the game starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
