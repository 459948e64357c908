/*
 * Returns the HTTP response body as a plain string, with no parsing, through the HttpLoader
 * request flow.
 */
package com.dradarel.guard2me.model;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dradarel.guard2me.core.HttpWorker;

public class LoString extends HttpLoader<String> {

	public LoString(FragmentActivity activityContext, LoaderType loaderType, Bundle args, String progressCallbackName, Bundle progressCallbackArgs) {
		super(activityContext, loaderType, args, progressCallbackName, progressCallbackArgs);
	}

	@Override
	protected String handleHttpRequest(HttpWorker httpWorker)
			throws MoException.HttpException, MoException.ConnectionException {
		return httpWorker.performHttpRequest();
	}

}
