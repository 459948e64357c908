/*
 * Downloads an image over HTTP on a background thread and sets it as the icon of a map marker. The
 * constructor keeps only a weak reference to the marker. doInBackground fetches the first URL
 * argument through the shared ApacheClient, checks for status 200 and decodes the body into a
 * Bitmap, recording any failure in the exception field. onPostExecute then runs on the UI thread
 * and reads that field to pick between the downloaded icon and the default marker, with a toast on
 * error.
 */
package com.dradarel.guard2me.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.ApacheClient;
import com.dradarel.guard2me.core.App;
import com.dradarel.guard2me.core.Helper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Weak, so a marker that is no longer used can be collected while the download runs; get()
	 * then returns null and the icon update is skipped.
	 */
	private final WeakReference<Marker> markerRef;
	/**
	 * Set when no image comes (a non-200 status, a failed request, or a body that does not
	 * decode); read later in onPostExecute to choose the error path.
	 */
	private Exception exception;

	public ImageDownloadTask(Marker marker) {
		markerRef = new WeakReference<Marker>(marker);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		InputStream inputStream = null;
		HttpEntity httpEntity = null;
		Bitmap btmp = null;
		FlushedInputStream fis = null;
		// Only the first argument is used, so execute must be given at least one URL.
		String imageUrl = params[0];

		// Create the GET request
		HttpGet httpGet = new HttpGet(imageUrl);
		httpGet.addHeader("Content-Type", "image/png");

		try {
			// Execute HTTP Get Request
			HttpClient httpClient = ApacheClient.getClient();
			HttpResponse httpResponse = httpClient.execute(httpGet);

			int rc = httpResponse.getStatusLine().getStatusCode();
			if (rc != HttpStatus.SC_OK) {
				// The body passed is empty, so the HttpException constructor cannot parse it:
				// apiCode becomes rc and the generic message and title are used.
				exception = new MoException.HttpException(rc, "");
				return btmp;
			}
			httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// decode as a 480 dpi source, scaled to the display density
				options.inDensity = 480;
				options.inTargetDensity = Helper.getDisplayMetrics().densityDpi;
				inputStream = httpEntity.getContent();
				fis = new FlushedInputStream(inputStream);
				// With a display of 240 dpi, the scale is 240/480 = 0.5, so a 100-pixel-wide image
				// decodes to 50 pixels.
				btmp = BitmapFactory.decodeStream(fis, null, options);
			}
			if (btmp == null) {
				// Reached with rc 200 when there is no entity or it does not decode, so the error
				// carries code 200.
				exception = new MoException.HttpException(rc, "");
			}

		} catch (ClientProtocolException cpe) {
			// Aborting releases the connection held by the failed request.
			httpGet.abort();
			exception = cpe;
			cpe.printStackTrace();
		} catch (IOException ioi) {
			httpGet.abort();
			exception = ioi;
			ioi.printStackTrace();
		} finally {
			// Releases the response content and closes both streams; errors while closing are
			// ignored because the result is already decided.
			try {
				if (httpEntity != null)
					httpEntity.consumeContent();
				if (fis != null)
					fis.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException ioi) {
			}
		}

		return btmp;
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		// A cancelled task neither shows a toast nor touches the marker.
		if (!isCancelled()) {
			Marker marker = markerRef.get();
			if (exception != null) {
				// Display error to user:
				// show toast with error
				String errLoadImage = App.context.getResources().getString(
						R.string.err_loadimage);
				// The err_loadimage string is a format whose argument is the device name from
				// Helper.
				String msg = String.format(errLoadImage, Helper.getDeviceName());
				Toast.makeText(App.context, msg, Toast.LENGTH_LONG).show();
			}

			// On failure the marker falls back to the default icon, so it is never left without
			// one.
			if (marker != null) {
				if (exception == null)
					marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
				else
					marker.setIcon(BitmapDescriptorFactory.defaultMarker());
			}
		}
	}

	/**
	 * An InputStream that skips the exact number of bytes provided, unless it
	 * reaches EOF.
	 */
	private static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(final InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(final long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				// When the inner skip reports 0 bytes, one byte is read to tell a stall from EOF.
				// For example, with n = 100, a skip of 40 and then 0 leads to one read(), giving
				// 41, and the loop goes on until 100 or EOF.
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					final int myByte = read();
					if (myByte < 0)
						break; // we reached EOF
					else
						bytesSkipped = 1; // we read one byte
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}
}
