package com.alrirex;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class BjjAndroidUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("BjjUnityPlayer Created!");
	}

	/**
	 * Holds at most one pending callback; setting a new one replaces any callback not yet called.
	 */
	private static OnActivityResultCallback mCurrentOnActivityResultCallback = null;

	public static void setOnActivityResultCallback(OnActivityResultCallback callback) {
		mCurrentOnActivityResultCallback = callback;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCurrentOnActivityResultCallback != null) {
			// Cleared before the call, so each callback gets only one result and one that it sets
			// gets the next; results that arrive while none is set go nowhere.
			OnActivityResultCallback callback = mCurrentOnActivityResultCallback;
			mCurrentOnActivityResultCallback = null;
			callback.OnActivityResult(requestCode, resultCode, data);
		}
	}

	public interface OnActivityResultCallback {
		public void OnActivityResult(int requestCode, int resultCode, Intent data);
	}

}
