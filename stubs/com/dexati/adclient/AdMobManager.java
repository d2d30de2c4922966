package com.dexati.adclient;

/**
 * Stand-in for the ad service: no ad is ever ready, so nothing is shown.
 */
public class AdMobManager {

	public static boolean isReady() {
		return false;
	}

	public static void show() {
	}
}
