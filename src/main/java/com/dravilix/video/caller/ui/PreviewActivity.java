/*
 * Plays the video whose file path arrives in the "videouri" extra, in a loop, and returns the
 * user's decision to the screen that opened it. onCreate starts playback at once, then calls init
 * to size output to the screen and prepare cacheDir, and then makes the video view visible. The
 * set button returns RESULT_OK, while the cancel button and Back return RESULT_CANCELED;
 * DetailActivity finishes itself only on RESULT_OK.
 */
package com.dravilix.video.caller.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.video.caller.ApplicationController;
import com.dravilix.video.caller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class PreviewActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener {
	
	/**
	 * Stays null when the intent carries no extras.
	 */
	private String videoPath;
	protected static final int VIDEO_PICK_GALLARY = 102;
	protected static final int VIDEO_CUSTOM_GALLERY = 103;
	private String contactID,contactNumber,LookupKey,contactName;
	private VideoView mVideoView;
	
    private String TEMP_PHOTO_FILE = "tempPhoto.jpg";
    private String TAG = getClass().getSimpleName();
	private ImageView mImgInitialThumb1=null;
	private ImageView mImgTouchToPlay1=null;
	private TextView  mContactName;
	private TextView  mhdimage;
	/**
	 * No code in this screen reads or changes this flag.
	 */
	private boolean play = false;
    private File cacheDir;
	private int outputX;
	private int outputY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
		// A missing "videouri" key also leaves the path null.
		videoPath=extras.getString("videouri");
		}
		mVideoView=(VideoView)findViewById(R.id.videoView1);
		mImgInitialThumb1=(ImageView)findViewById(R.id.imageViewVideoScreenShot1);
		mImgTouchToPlay1=(ImageView)findViewById(R.id.imageViewVideoScreenTouchPlay1);
		mImgInitialThumb1.setVisibility(View.GONE);
		mImgTouchToPlay1.setVisibility(View.GONE);
		// The view stays hidden until after init; it is shown a few lines below.
		mVideoView.setVisibility(VideoView.GONE);
		mVideoView.setOnPreparedListener(this);
		// VideoView only records a start request until the player is prepared, so calling start
		// right after setVideoPath is allowed.
		mVideoView.setVideoPath(videoPath);
		mVideoView.start();
		
		// Runs after playback has been requested, because nothing above depends on the screen size
		// or cacheDir.
		init();
		// The thumbnail and touch overlay stay hidden on this screen, and the video shows
		// directly.
		mImgInitialThumb1.setVisibility(View.GONE);
		mImgTouchToPlay1.setVisibility(View.GONE);
		mVideoView.setVisibility(VideoView.VISIBLE);

		if(AdMobManager.isReady()){
			AdMobManager.show();
		}

		// send screen name to Google analytics
		Tracker t = ((ApplicationController) this.getApplication()).getTracker();
		t.setScreenName("PreviewActivity");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void init() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = getDisplaySize(display);
		outputX = point.x;
		outputY = point.y;
		// video output location

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "/dexati/videoCaller/video");
		} else {
			cacheDir = getCacheDir();
		}
		// mkdirs also creates missing parent folders; its result is not checked.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}
	private String getExt(String path){
		String ext = null;
		if(path.contains(".")){
			ext = path.substring(path.lastIndexOf("."));
		}else{
			ext=".mp4";
		}
		return ext;
	}
	
	/**
	 * Getting the file path for a video content uri
	 */
	public String getPathFromURI(Uri contentUri) {
    	String res = null;
        String[] proj = { MediaStore.Video.Media.DATA };
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        res = cursor.getString(column_index);
    	return res;
    }    
    
    /**
     * Method for getting temporary file
     * @param ext extension of file
     */
    private File getTempFile(String ext,boolean isCacheDir) {
    	File file = null;
    	if(isCacheDir){
    		file = new File(cacheDir, TEMP_PHOTO_FILE + ext);
    	}else{
    		file = new File(cacheDir.getParent(), TEMP_PHOTO_FILE + ext);
    	}
    	try {
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		} 
    	return file;
    }
    
	
	private void copyFile(File src, File dst) throws IOException
	{
	    if(src.exists()){
		    FileInputStream fis = new FileInputStream(src);

		    FileChannel fic = fis.getChannel();
		    FileOutputStream fos = new FileOutputStream(dst);
		    FileChannel foc = fos.getChannel();
		    if(null != foc && null != fic){
			    foc.transferFrom(fic, 0, fic.size());
		    }
		    if(null != fic){
		    	fic.close();
		    }
		    if(null != foc){
			    foc.close();
		    }
	    }
	}

 
	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
	    final Point point = new Point();
	    try {
	            display.getSize(point);
	    } catch (java.lang.NoSuchMethodError ignore) { // Older device
	            point.x = display.getWidth();
	            point.y = display.getHeight();
	    }
	    return point;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_set_preview:
	    	Toast.makeText(getBaseContext(),"Video has set as caller screen for all contacts",Toast.LENGTH_SHORT).show();
	    	// The result must be set before finish so it reaches the caller; DetailActivity's
	    	// preview branch then finishes too.
	    	setResult(RESULT_OK);
			finish();
			break;
		case R.id.imgbtn_Cancel_preview:
			// DetailActivity returns right away on any result other than OK, so cancelling leaves
			// it open and unchanged.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	@Override
	public void onBackPressed() {
		// setResult must come before super.onBackPressed, which finishes the activity, so Back
		// reports a cancel in the same way as the cancel button.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	/*
	 * Call this method to pick a video from the gallery.
	 */
	private void pickVideos() {
		try {
			final Intent galleria = new Intent(Intent.ACTION_GET_CONTENT, null);
			galleria.setType("video/*");
			
			startActivityForResult(galleria, VIDEO_PICK_GALLARY);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Get URi to Temporary File.
	 */
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile(".jpeg",false));
	}

	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}
	
	/**
	 * Decodes a single image file into a bitmap in the background.
	 */
	public class ProcessProfilePhotoTask extends
			AsyncTask<File, Void, Bitmap> {
		public static final String TAG = "ProcessProfilePhotoTask";

		@Override
		protected Bitmap doInBackground(File... params) {
			if (params.length != 1) {
				throw new IllegalArgumentException(
						"We expect to process only one file");
			}
			// get the file and decode it
			Bitmap inputBitmap = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(params[0]);
				inputBitmap = BitmapFactory.decodeStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return inputBitmap;
		}
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Looping keeps the preview replaying until the user chooses.
		mp.setLooping(true);
		
	}


	
}
