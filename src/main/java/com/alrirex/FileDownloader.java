package com.alrirex;

import android.app.Activity;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into app-private storage on a background thread. Callers poll isDone(),
 * hasError() and getError(); init() never throws.
 */
public class FileDownloader
{
	private class RequestThread extends Thread {
		private FileDownloader mObj;
		RequestThread(FileDownloader obj) {
			mObj = obj;
		}
		@Override
		public void run() {
			mObj.doRequest();
		}
	}

	// Misc; written by the download thread and read by the polling caller, so only touched under
	// this object's lock once the thread runs
	private boolean mHasError = false;
	private boolean mIsDone = false;
	private String mError;

	// HTTP
	private HttpURLConnection mUrlConnection;
	// Xor bytes
	private byte[] mXorBytes;
	// File name
	private String mFileName;

	// Default empty constructor
	public FileDownloader() { }

	public void init(String address, // URL address
					 String filename, // File name for local storage
					 byte[] xorBytes) // Xor bytes to encrypt file contents
	{
		try {
			// Sets the URL for an HTTP connection
			URL url = new URL(address);

			// Creates the HttpURLConnection
			mUrlConnection = (HttpURLConnection) url.openConnection();

			// Keep this open for reading
			mUrlConnection.setDoInput(true);

			// Save filename
			mFileName = filename;

			// Save xorbytes for encryption
			mXorBytes = xorBytes;
		} catch (Exception ex) {
			mIsDone = true;
			mHasError = true;
			mError = ex.toString();
			return;
		}
	}

	// Starts request
	public void startDownload()
	{
		// A failed init() or an abort() sets the done flag, so no thread is started after either.
		if (!isDone()) {
			(new RequestThread(this)).start(); // Does this asynchronously
		}
	}

	// Aborts the request
	public synchronized void abort()
	{
		mIsDone = true;
		mHasError = true;
		mError = "aborted";
	}

	// Did we finish?
	public synchronized boolean isDone()
	{
		return mIsDone;
	}

	// Did we error?
	public synchronized boolean hasError()
	{
		return mHasError;
	}

	// Return error
	public synchronized String getError()
	{
		// Never returns null, so callers can pass the result on directly.
		return mError != null ? mError : "";
	}

	// This is done async
	private void doRequest()
	{
		// Try/Catch it all
		try {
			// Request some remote data
			InputStream is = mUrlConnection.getInputStream();

			// Need the activity
			Activity activity = UnityPlayer.currentActivity;
			if (activity != null) {
				// The data goes to a "_tmp" file first, so the final name only appears after the
				// whole stream has been written and closed.
				String tmpFileName = mFileName + "_tmp";

				// Open a private file associated with this Context's application package for writing
				FileOutputStream fos = activity.openFileOutput(tmpFileName, Context.MODE_PRIVATE);

				// Read from the stream
				byte[] buf = new byte[1024];
				int bufCount;
				int totalCount = 0;
				// read() returns -1 at end of stream. This loop also stops on a 0-byte read or an abort().
				while (!isDone() && (bufCount = is.read(buf, 0, buf.length)) > 0) {
					// XOR bytes
					if (mXorBytes != null) {
						for (int i = 0; i < bufCount; i++) {
							// The key position carries on across reads: with a 3-byte key, stream
							// byte 1024 uses key index 1024 % 3 = 1, so the output does not depend
							// on how the reads split.
							buf[i] = (byte)(buf[i] ^ mXorBytes[(totalCount + i) % mXorBytes.length]);
						}
					}
					
					fos.write(buf, 0, bufCount);
					totalCount += bufCount;
				}

				// Close output stream
				fos.close();

				// Move the tmp file to the final file name
				File tmpFile = activity.getFileStreamPath(tmpFileName);
				File finalFile = activity.getFileStreamPath(mFileName);

				// Done, unless abort() came first: then the abort stands and the partial file goes
				synchronized (this) {
					if (mIsDone) {
						tmpFile.delete();
					} else {
						tmpFile.renameTo(finalFile);
						mIsDone = true;
						mHasError = false;
					}
				}
			} else {
				synchronized (this) {
					mIsDone = true;
					mHasError = true;
					mError = "null unity player activity";
				}
			}

			// Close the input stream
			is.close();
		} catch (Exception ex) {
			synchronized (this) {
				mIsDone = true;
				mHasError = true;
				mError = ex.toString();
			}
		}
	}
}
