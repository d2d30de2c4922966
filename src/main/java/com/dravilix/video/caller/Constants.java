/*
 * Fixes, once at class load, the external-storage folder where caller videos are kept.
 */
package com.dravilix.video.caller;

import android.os.Environment;

public class Constants {

	public static final  String VIDEO_PATH =  Environment.getExternalStorageDirectory() + "/dexati/videoCaller/video";

}
