package com.alrirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class BjjSystemUtils
{
	public static void bjj_SaveImageToPhotoAlbum(String filename)
	{
		try
		{
			// Files go to a "Pictures" folder at the external storage root; mkdirs does nothing if
			// the folder already exists.
			File path = new File(Environment.getExternalStorageDirectory(), "Pictures");
			path.mkdirs();

			File file = new File(path, filename);

			Context context = UnityPlayer.currentActivity;
			Resources resources = context.getResources();
			AssetManager assetManager = resources.getAssets();

			// The same name is used for the asset that is read and for the file that is written.
			// The file is only created once the asset has opened.
			InputStream in = assetManager.open(filename);
			OutputStream out = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			// The copy ends when read returns -1 at the end of the asset.
			int read = in.read(buffer);

			// Copy the image from the assets to the user's storage
			while (read > 0)
			{
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}

			// close streams
			in.close();
			out.close();

			// MediaScannerConnection makes sure the images show up in the photo gallery
			class Scanner implements MediaScannerConnection.MediaScannerConnectionClient
			{
				private MediaScannerConnection connection;
				private String mPath;

				/**
				 * Connecting starts at once; the scan is only requested in
				 * onMediaScannerConnected, and the connection is closed once the scan of this path
				 * completes.
				 */
				public Scanner(Context context, String path)
				{
					mPath = path;
					connection = new MediaScannerConnection(context, this);
					connection.connect();
				}

				public void onMediaScannerConnected()
				{
					connection.scanFile(mPath, null);
				}

				public void onScanCompleted(String path, Uri uri)
				{
					if (path.equals(mPath))
					{
						connection.disconnect();
					}
				}
			};

			// The instance is not stored; the connection it created keeps it as its client until
			// it disconnects.
			new Scanner(context, file.toString());
		}
		catch (IOException e)
		{
			// Something went wrong!
			System.err.println("Error writing " + filename + ", " + e);
		}
	}

	public static void bjj_ShowAppRatingDialog(final String rateAppLink)
	{
		// The user's choice is stored under "LastResponse": 1 = rate, 0 = remind later, 2 = no thanks

		final Context context = UnityPlayer.currentActivity;
		// bjj_GetLastAppRatingResponse reads the same file and key.
		final SharedPreferences pref = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				// The dialog is built and shown inside run, which is posted to the activity's UI
				// thread below.
				class DialogRunner implements Runnable
				{
					public final void run()
					{
						final Dialog dialog = new Dialog(context);

						dialog.setTitle("Rate Mooniacs");

						LinearLayout linearPanel = new LinearLayout(context);
						// Text and buttons stack top to bottom.
						linearPanel.setOrientation(LinearLayout.VERTICAL);

						TextView textDisplay = new TextView(context);
						textDisplay.setText("Enjoying The Mooniacs? \n 5 stars = more free updates!");
						// Width in pixels.
						textDisplay.setWidth(240);
						textDisplay.setPadding(4, 0, 4, 10);
						linearPanel.addView(textDisplay);

						Button yesButton = new Button(context);
						yesButton.setText("Rate Mooniacs");
						yesButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								editor.putInt("LastResponse", 1);
								// commit writes synchronously, so the choice is stored before the
								// rating link opens.
								editor.commit();
								// If no installed activity can view this URI, startActivity throws
								// ActivityNotFoundException.
								Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateAppLink));
								context.startActivity(rateIntent);
								dialog.dismiss();
							}
						});
						linearPanel.addView(yesButton);

						Button noButton = new Button(context);
						noButton.setText("Remind me later");
						noButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								editor.putInt("LastResponse", 0);
								editor.commit();
								dialog.dismiss();
							}
						});
						linearPanel.addView(noButton);

						Button neverButton = new Button(context);
						neverButton.setText("No, thanks");
						neverButton.setOnClickListener(new View.OnClickListener()
						{
							public void onClick(View view)
							{
								editor.putInt("LastResponse", 2);
								editor.commit();
								dialog.dismiss();
							}
						});
						linearPanel.addView(neverButton);

						// Cancelling with the back key runs none of the button handlers, so
						// LastResponse keeps its earlier value.
						dialog.setContentView(linearPanel);

						dialog.show();
					}
				}
				UnityPlayer.currentActivity.runOnUiThread(new DialogRunner());
			}
		}
	}

	public static int bjj_GetLastAppRatingResponse()
	{
		// Returns the choice stored by bjj_ShowAppRatingDialog.

		Context context = UnityPlayer.currentActivity;
		SharedPreferences pref = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
		if (pref != null)
		{
			// With the default of 0, "never answered" and "remind me later" return the same value.
			return pref.getInt("LastResponse", 0);
		}

		return 0;//no response
	}

	public static void bjj_OpenPageInWebView(String url, int useDefaultBrowserIfTrue)
	{
		// Opens the page with a view intent.
		Uri uri = Uri.parse(url);
		final Intent i = new Intent(Intent.ACTION_VIEW, uri);

		// Without a current activity the page is not opened; the failure is only logged.
		Activity instance = UnityPlayer.currentActivity;
		if (instance != null)
		{
			instance.startActivity(i);
		} else
		{
			System.err.println("bjj_OpenPageInWebView: *** could not get activity");
		}
	}

	public static void bjj_PlayVideo(String fileName, String fallbackFileName, boolean tester, boolean mute)
	{
		Activity context = UnityPlayer.currentActivity;
		final Intent intent = new Intent(context, BjjVideoPlayer.class);

		// Extra keys and values must match what BjjVideoPlayer reads in onCreate.
		boolean useControls = tester;
		boolean isUrl = false;

		intent.putExtra("fileName", fileName);
		intent.putExtra("fallbackFileName", fallbackFileName);
		intent.putExtra("mute", mute);
		intent.putExtra("backgroundColor", Color.TRANSPARENT);
		// control mode 2 lets a tap end the video, mode 3 does not
		intent.putExtra("controlMode", useControls ? 2 : 3);
		// scaling mode 1 keeps the video's aspect ratio
		intent.putExtra("scalingMode", 1);
		intent.putExtra("isURL", isUrl);
		// BjjVideoPlayer reads this extra but always requests landscape.
		intent.putExtra("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		intent.putExtra("autorotationOn", false);
		intent.putExtra("wakeLock", false);
		// No opening animation; BjjVideoPlayer.finish also skips the closing one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

		class VideoRunner implements Runnable
		{
			VideoRunner(Intent i)
			{
				mIntent = i;
			}

			private Intent mIntent;

			public final void run()
			{
				UnityPlayer.currentActivity.startActivity(mIntent);
			}
		}
		context.runOnUiThread(new VideoRunner(intent));
	}

	// The OpenGL version is not queried on Android.
	public static String bjj_GetOpenGLVersion()
	{
		return "unknown";
	}

	// Returns the current version of the Android operating system.
	public static String bjj_GetOSVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Returns the manifest versionName, "unknown" if there is no activity or the lookup throws, or
	 * null if the manifest sets none.
	 */
	public static String bjj_GetXCodeBuildVersion()
	{
		String appVersion = "unknown";
		Context context = UnityPlayer.currentActivity;
		if (context != null)
		{
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				appVersion = pi.versionName;
			} catch (Exception e)
			{
				System.err.println("bjj_GetXCodeBuildVersion: *** " + e.toString());
			}
		} else
		{
			System.err.println("bjj_GetXCodeBuildVersion: *** could not get context");
		}
		return appVersion;
	}

	// No-op on Android.
	public static void bjj_iOSKeyboardRotationHack(boolean flipAroundPerm)
	{

	}

	// Returns the device's manufacturer.
	public static String bjj_GetManufacturer()
	{
		return android.os.Build.MANUFACTURER;
	}

	// Returns the first word of the model name, or the whole name if it has only one word.
	public static String bjj_GetModelMajor()
	{
		// Splits on whitespace. For a model "ABC 12 X", major is "ABC" and minor is "12 X".
		StringTokenizer tokens = new StringTokenizer(android.os.Build.MODEL);
		String modelMajor;
		// A one-word or empty model returns the whole name for both major and minor.
		if (tokens.countTokens() > 1)
		{
			modelMajor = tokens.nextToken();
		} else
		{
			modelMajor = android.os.Build.MODEL;
		}
		return modelMajor;
	}

	// Returns the model name without its first word, or the whole name if it has only one word.
	public static String bjj_GetModelMinor()
	{
		StringTokenizer tokens = new StringTokenizer(android.os.Build.MODEL);
		String modelMinor;
		if (tokens.countTokens() > 1)
		{
			String nextWord = tokens.nextToken(); // skips the first word
			StringBuilder s = new StringBuilder(32);
			boolean bFirstWord = true;
			// Words are rejoined with single spaces, so repeated spaces in the model collapse.
			while (tokens.hasMoreTokens())
			{
				if (bFirstWord)
				{
					bFirstWord = false;
				} else
				{
					s.append(' ');
				}
				nextWord = tokens.nextToken();
				s.append(nextWord);
			}
			modelMinor = s.toString();
		} else
		{
			modelMinor = android.os.Build.MODEL;
		}
		return modelMinor;
	}

	// Copies the string's chars into b as bytes, followed by a terminating zero.
	private static void copyStringToBytes(byte[] b, String s)
	{
		int length = s.length();
		for (int i = 0; i < length; ++i)
		{
			b[i] = (byte) s.charAt(i);
		}
		b[length] = 0;
	}
}
