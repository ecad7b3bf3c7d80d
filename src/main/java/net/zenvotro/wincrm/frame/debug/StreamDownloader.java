/*
 * Measures download speed for a URL through a fixed HTTP proxy. readWithProgress opens the stream
 * through executeRequest and reads it in 4096-byte chunks for up to ten seconds. It passes the
 * elapsed milliseconds and the running byte count to a ProgressCallback. TextProgressListener
 * turns those into a speed string and shows it in a TextView through a ForegroundTask. When
 * opening fails, including on a non-2xx status, the stream is null; the first read then throws,
 * and the catch reports the error through onError while reading is set.
 */
package net.zenvotro.wincrm.frame.debug;

import android.widget.TextView;

import java.io.InputStream;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.winbase.util.IoUtils;
import net.zenvotro.winbase.store.ConfigProperties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class StreamDownloader {

	public interface ProgressCallback {

		void onProgress(long timespan, int size);

		void onError(String errMessage);
	}

	public static class TextProgressListener implements ProgressCallback {

		private TextView textView;

		public TextProgressListener(TextView view) {
			this.textView = view;
		}

		private void showOnUiThread(final String data) {
			new ForegroundTask() {

				@Override
				public void onForeground() {
					String displayText = transform(data);
					textView.setText(displayText);
				}
			}.start();
		}

		/**
		 * Hook for subclasses to format the shown text; by default the string is shown unchanged.
		 */
		protected String transform(String text) {
			return text;
		}

		@Override
		public void onProgress(long timespan, int size) {
			// Bytes per millisecond, which equals thousands of bytes per second: 51200 bytes in
			// 500 ms gives "102.40". A zero timespan is treated as 1 ms so the division never
			// fails.
			float speedKb = 1.0f * size / (timespan == 0 ? 1 : timespan);
			String speedText = String.format("%.2f", speedKb);
			showOnUiThread(speedText);
		}

		@Override
		public void onError(String errMessage) {
			showOnUiThread(errMessage);
		}
	}

	private static final String TAG = StreamDownloader.class.getSimpleName();
	private final int maxAttempts = 10;

	/**
	 * Set only while readWithProgress runs; its catch reports an error only while this is still
	 * true.
	 */
	private boolean reading = false;
	private InputStream inputStream = null;

	/**
	 * Open stream
	 * @return null if unable to open stream
	 */
	private static InputStream openStream(String url) {
		try {
			HttpResponse response = executeRequest(url);
			if (response != null) {
				return response.getEntity().getContent();
			}
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}
		return null;
	}

	private static HttpResponse executeRequest(String urlStr) {

		// A missing or non-numeric DEBUG_PROXY_PORT makes parseInt throw outside the try below;
		// openStream catches that, logs it and returns null.
		DefaultHttpClient client = new DefaultHttpClient();
		// the debug proxy, a setting of config.properties
		HttpHost proxy = new HttpHost(ConfigProperties.getInstance().getProperty("DEBUG_PROXY_HOST"),
				Integer.parseInt(ConfigProperties.getInstance().getProperty("DEBUG_PROXY_PORT")));
		HttpParams params = client.getParams();
		params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

		HttpGet get = new HttpGet(urlStr);

		try {
			HttpResponse response = client.execute(get);

			int status = response.getStatusLine().getStatusCode();
			// Only 2xx responses are returned; other statuses and failed executes give null.
			if (status >= 200 && status <= 299) {
				return response;
			}
		} catch (Exception e) {
			Logger.timeTraceError(e);
		}

		return null;
	}

	/**
	 * Reads the stream for at most 10 seconds, reporting progress every 500 ms
	 * and once more when reading ends.
	 */
	public void readWithProgress(String url, ProgressCallback onProgress) {

		reading = true;

		try {
			final long timeout = 10000;
			long downloadStart = System.currentTimeMillis();

			inputStream = openStream(url);

			byte[] buffer = new byte[4096];
			int totalBytesRead = 0;
			int bytesRead;
			long interval = 500;
			long elapsed;
			long lastProgress = 0;

			while (reading) {

				// The timeout is checked only after a read returns, so a read that blocks can run
				// past ten seconds.
				if ((bytesRead = inputStream.read(buffer)) != -1) {
					totalBytesRead += bytesRead;

					elapsed = System.currentTimeMillis() - downloadStart;

					if (elapsed < timeout) {

						// progress is the index of the current 500 ms slot, and a callback fires
						// on the first read in each new slot: reads at 480, 510, 900 and 1020 ms
						// report only at 510 and 1020.
						long progress = elapsed / interval;
						if (progress > lastProgress) {
							lastProgress = progress;
							onProgress.onProgress(elapsed, totalBytesRead);
						}
					} else {
						break;
					}
				} else {
					break;
				}
			}

			// Final report after end of stream or timeout; it includes the bytes of the chunk read
			// just before the break.
			elapsed = System.currentTimeMillis() - downloadStart;
			onProgress.onProgress(elapsed, totalBytesRead);

		} catch (Exception e) {
			String exceptionString = e.getMessage();
			Logger.timeTraceArgs(new String[]{TAG, exceptionString});

			if (reading) {
				onProgress.onError(e.getLocalizedMessage());
			}
		} finally {
			IoUtils.closeInputStream(inputStream);
		}

		reading = false;
	}
}
