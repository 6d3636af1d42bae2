package com.alrirex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request on a background thread and keeps the response body as text. Callers poll
 * isDone(), hasError(), getMessage() and getError().
 */
public class HTTPLite
{
	private class RequestThread extends Thread {
		private HTTPLite mObj;
		RequestThread(HTTPLite obj) {
			mObj = obj;
		}
		@Override
		public void run() {
			mObj.doRequest();
		}
	}

	// Misc; written by the request thread and read by the polling caller, so only touched under
	// this object's lock once the thread runs
	private boolean mHasError = false;
	private boolean mIsDone = false;
	private String mError;
	private String mMessage;

	// HTTP
	private HttpURLConnection mUrlConnection;
	// Bytes to send
	private byte[] mBytes;

	// Default empty constructor
	public HTTPLite() { }

	public void init(String method, String address, String content_type, byte[] bytes)
	{
		try {
			// Sets the URL for an HTTP connection
			URL url = new URL(address);

			// Creates the HttpURLConnection
			mUrlConnection = (HttpURLConnection) url.openConnection();
			mUrlConnection.setRequestMethod(method);

			// Keep this open for reading and writing
			mUrlConnection.setDoOutput(true);
			mUrlConnection.setDoInput(true);

			// Stream the request body in chunks instead of buffering it
			mUrlConnection.setChunkedStreamingMode(0);

			// Default our content type
			addHeader("content-type", content_type);

			// Save bytes
			mBytes = bytes;
		} catch (Exception ex) {
			mIsDone = true;
			mHasError = true;
			mError = ex.toString();
			return;
		}
	}

	// Adds a header
	public void addHeader(String key, String val)
	{
		// After a failed init() or an abort() this does nothing. A header that is rejected turns
		// the request into a finished error instead of throwing.
		if (!isDone()) {
			try {
				mUrlConnection.setRequestProperty(key, val);
			} catch (Exception ex) {
				mIsDone = true;
				mHasError = true;
				mError = ex.toString();
			}
		}
	}

	// Sends request
	public void sendRequest()
	{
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
		return mError != null ? mError : "";
	}

	// Return message
	public synchronized String getMessage()
	{
		return mMessage != null ? mMessage : "";
	}

	// This is done async
	private void doRequest()
	{
		// Try/Catch it all
		try {
			// Send some remote data
			if (mBytes != null) {
				OutputStream os = mUrlConnection.getOutputStream();
				os.write(mBytes);
				os.close();
			}

			// Request some remote data
			InputStream is = mUrlConnection.getInputStream();

			// Read from the stream
			String message = inputStreamAsString(is);

			// Close the input stream
			is.close();

			// Done, unless abort() came first: then the abort stands
			synchronized (this) {
				if (!mIsDone) {
					mMessage = message;
					mIsDone = true;
					mHasError = false;
				}
			}
		} catch (Exception ex) {
			synchronized (this) {
				mIsDone = true;
				mHasError = true;
				mError = ex.toString();
			}
		}
	}

	/**
	 * Each line, including the last, gets "\n" appended. So "\r\n" endings come back as "\n", and
	 * an empty body gives "".
	 */
	private static String inputStreamAsString(InputStream stream) throws Exception
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(stream), 8*1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}
		br.close();
		return sb.toString();
	}
}
