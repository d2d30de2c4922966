package com.google.android.gms.analytics;

/**
 * Stand-in for the analytics logger: the stand-in tracker logs every hit, whatever the level.
 */
public class Logger {

	public static class LogLevel {
		public static final int VERBOSE = 0;
	}

	/**
	 * Empty here, unlike the library's logger, whose level changes its verbosity.
	 */
	public void setLogLevel(int level) {
	}
}
