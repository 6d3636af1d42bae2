// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the engine ships and no registry
// serves: only the member this project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	// The game's running activity, set when it is created.
	public static Activity currentActivity;
}
