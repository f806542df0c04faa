/*
 * Process-wide holder that starts and stops EldeRenService through explicit intents sent from the
 * application context.
 */
package com.dortalor.android.smoke.service;

import android.content.Context;
import android.content.Intent;

/**
 * Starts and stops EldeRenService; one per process.
 */
public class EldeRenServiceManager {

	private static EldeRenServiceManager instance = null;

	private final Context context;

	public static synchronized EldeRenServiceManager getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context rather than the caller's, so an activity passed in is
			// not held for the life of the process; later calls ignore their context argument.
			instance = new EldeRenServiceManager(context.getApplicationContext());
		}
		return instance;
	}

	private EldeRenServiceManager(Context context) {
		this.context = context;
	}

	public void startService() {
		context.startService(new Intent(context, EldeRenService.class));
	}

	public void stopService() {
		context.stopService(new Intent(context, EldeRenService.class));
	}
}
