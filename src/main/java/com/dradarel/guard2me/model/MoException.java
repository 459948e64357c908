/*
 * Groups the exceptions used by the loaders and the image task; the private constructor keeps the
 * holder from being instantiated. ConnectionException carries a message, FatalException wraps a
 * cause as an unchecked exception, and HttpException derives a code, message and title from an
 * HTTP status and response body.
 */
package com.dradarel.guard2me.model;

import com.dradarel.guard2me.R;
import com.dradarel.guard2me.core.App;

import org.json.JSONException;
import org.json.JSONObject;

public class MoException {

	private MoException() { }

	public static final class ConnectionException extends Exception {

		private static final long serialVersionUID = 1L;

		public ConnectionException(String detailMessage) {
			super(detailMessage);
		}

	}

	public static final class HttpException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		private int httpCode;
		private int apiCode;
		private String title;
		private String message;
		
		/**
		 * Each field is read from error.message in the body and falls back on its own. With status
		 * 400 and body {"error":{"message":{"error_code":12}}}, apiCode is 12, the message is the
		 * loading-failed text with "400", and the title is the default one. An empty body gives
		 * all fallbacks, with apiCode equal to httpCode.
		 */
		public HttpException(int httpCode, String responseBody) {
			this.httpCode = httpCode;
			try {
				this.apiCode = new JSONObject(responseBody).getJSONObject("error").getJSONObject("message").getInt("error_code");
			} catch (JSONException e) {
				this.apiCode = httpCode;
			}
			try {
				this.message = new JSONObject(responseBody).getJSONObject("error").getJSONObject("message").getString("error_text");
			} catch (JSONException e) {
				this.message = App.context.getString(R.string.errc_loadingfailed) + " (" + App.context.getString(R.string.http_code) + " " + httpCode + ")";
			}
			try {
				this.title = new JSONObject(responseBody).getJSONObject("error").getJSONObject("message").getString("error_msg");
			} catch (JSONException e) {
				this.title = App.context.getString(R.string.errc_title);
			}

		}
		
		public int getHttpCode() {
			return httpCode;
		}
		
		public int getApiCode() {
			return apiCode;
		}
		
		public String getTitle() {
			return title;
		}
		
		/**
		 * Returns the parsed or fallback text, since no message is passed to the Exception
		 * constructor.
		 */
		@Override
		public String getMessage() {
			return message;
		}

	}

	public static final class FatalException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public FatalException(Throwable e) {
			super(e);
		}
	}
}
