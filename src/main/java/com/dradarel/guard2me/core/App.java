package com.dradarel.guard2me.core;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context where every class can reach it.
 */
public class App extends Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		App.context = getApplicationContext();
	}
}
