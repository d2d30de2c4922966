/*
 * Keeps a process-wide reference to the Application object, set in onCreate, and lazily builds one
 * analytics tracker. getInstance throws IllegalStateException until onCreate has run, so callers
 * must not use it before the application object exists. The tracker is created on the first
 * getTracker call and reused after that.
 */
package com.dravilix.video.caller;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

public class ApplicationController extends Application {
	/**
	 * Log TAG
	 */
	public static final String LOG_TAG = "KM";
	private static ApplicationController applicationController = null;

		
	@Override
	public void onCreate() {
		super.onCreate();
		applicationController = this;
	}

	public static ApplicationController getInstance() {
		checkInstance();
		return applicationController;
	}

	private static void checkInstance() {
		if (applicationController == null)
		throw new IllegalStateException("Application not yet created !");

	};
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	/**
	 * Enter your PropertyId here
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	
	private Tracker tracker;

	public synchronized Tracker getTracker(){
	    // The method is synchronized, so concurrent first calls build exactly one tracker, with
	    // verbose logging and advertising ID collection switched on.
	    if (tracker == null){
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	        tracker = analytics.newTracker(PROPERTY_ID);
	        tracker.enableAdvertisingIdCollection(true);
	    }

	    return tracker;
	}
}
