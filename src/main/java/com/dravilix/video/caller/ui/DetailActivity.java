/*
 * Shows one contact's caller video, or the default video for all contacts, and lets the user
 * replace it with a video from the system picker or a bundled raw video from the in-app gallery.
 * onCreate hides the video views and calls init, which sizes output to the screen and prepares
 * cacheDir. loadContactImage then reads the intent extras, sets the file key TEMP_PHOTO_FILE to
 * the contact id or "default", and shows a thumbnail that a touch swaps for looping playback.
 * Picks come back through onActivityResult, which copies the chosen video into cacheDir under that
 * key and reloads with fresh set to true.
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
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.dexati.adclient.AdMobManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dravilix.video.caller.ApplicationController;
import com.dravilix.video.caller.NewThumbnailLoader;
import com.dravilix.video.caller.PreferencesManager;
import com.dravilix.video.caller.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class DetailActivity extends Activity implements View.OnClickListener,
		MediaPlayer.OnPreparedListener {

	/**
	 * Request codes that onActivityResult compares against: 102 is the system content picker, 103
	 * the in-app gallery and 104 the preview screen.
	 */
	protected static final int VIDEO_PICK_GALLARY = 102;
	protected static final int VIDEO_CUSTOM_GALLERY = 103;
	private static final int PREVIEW = 104;
	/**
	 * Base name of the files this screen writes and the key passed to the loader; loadContactImage
	 * replaces it with the contact id or "default", so it must run before any copy for the file to
	 * match the contact.
	 */
	private String TEMP_PHOTO_FILE = "tempPhoto.jpg";
	private TextView mContactName;
	private TextView mhdimage;
	private File cacheDir;
    private LinearLayout mLayoutNoVIdeo;
    private LinearLayout mLayoutHadVideo;
	/**
	 * These are only starting values; init overwrites outputX and outputY with the display size
	 * before any loader is built.
	 */
	protected int outputX = 400;
	protected int outputY = 600;
	protected int aspectX = 1;
	protected int aspectY = 2;
	protected boolean return_data = false;
	protected boolean scale = true;
	protected boolean faceDetection = true;
	protected boolean circleCrop = false;
	/**
	 * contactID comes from the "_ID" extra on a contact screen and from the "rawid" string extra
	 * on the default screen.
	 */
	private String contactID,contactNumber,LookupKey, contactName;
	private String videoPath;
	/**
	 * Set from the "default" extra; it selects the shared default video instead of one contact's
	 * video.
	 */
	private boolean defaultScreen;
	private VideoView mVideoView;
	private String TAG = getClass().getSimpleName();

	private ImageView mImgInitialThumb1 = null;
	private ImageView mImgTouchToPlay1 = null;
	/**
	 * Flipped by every touch event the play overlay receives; playback starts only on the flip to
	 * true.
	 */
	private boolean play = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contactdetail);
		mLayoutHadVideo = (LinearLayout) findViewById(R.id.layout_had_video);
        mLayoutNoVIdeo = (LinearLayout) findViewById(R.id.layout_no_video);

		mVideoView = (VideoView) findViewById(R.id.videoView1);
		mImgInitialThumb1 = (ImageView) findViewById(R.id.imageViewVideoScreenShot1);
		mImgTouchToPlay1 = (ImageView) findViewById(R.id.imageViewVideoScreenTouchPlay1);
		// The screen starts in the no-video state, and loadContactImage reveals the thumbnail and
		// overlay only when a video exists.
		mImgInitialThumb1.setVisibility(View.GONE);
		mImgTouchToPlay1.setVisibility(View.GONE);
		mLayoutNoVIdeo.setVisibility(LinearLayout.VISIBLE);
        mLayoutHadVideo.setVisibility(LinearLayout.GONE);
		mVideoView.setVisibility(VideoView.GONE);
		// onPrepared turns on looping once the video is ready.
		mVideoView.setOnPreparedListener(this);
		// init must run first, because it sets the output size and cacheDir that loadContactImage
		// and getTempFile rely on.
		init();
		// false marks the first load, the only case where the default screen copies its bundled
		// raw video.
		loadContactImage(false);

		if(AdMobManager.isReady()){
			AdMobManager.show();
		}

		// send screen name to Google analytics
		Tracker t = ((ApplicationController) this.getApplication()).getTracker();
		t.setScreenName("DetailActivity");
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	private void init() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = getDisplaySize(display);
		// A 1080 by 1920 display gives outputX 1080 and outputY 1920.
		outputX = point.x;
		outputY = point.y;
		// video output location

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// External storage is used only while mounted. Otherwise the video folder in the app's
			// internal cache directory, where NewThumbnailLoader looks, holds the videos.
			cacheDir = new File(android.os.Environment
					.getExternalStorageDirectory(), "/dexati/videoCaller/video");
		} else {
			cacheDir = new File(getCacheDir(), "video");
		}
		// mkdirs also creates any missing parent folders; its return value is not checked.
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
	}

	private String getExt(String path) {
		String ext = null;
		if (path.contains(".")) {
			// Keeps everything from the last dot, so "clip.v2.mp4" gives ".mp4"; a name with no
			// dot falls back to ".mp4".
			ext = path.substring(path.lastIndexOf("."));
		} else {
			ext = ".mp4";
		}
		return ext;
	}

	/**
	 * Getting the file path for a video content uri
	 */
	public String getPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Video.Media.DATA };
		// Reads only the first row's DATA column, the file path behind the content URI. Null when
		// there is no cursor, no row or no path.
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor == null || !cursor.moveToFirst())
			return null;
		// getColumnIndexOrThrow throws IllegalArgumentException if the DATA column is absent.
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		res = cursor.getString(column_index);
		return res;
	}

	/**
	 * Method for getting temporary file
	 * 
	 * @param ext
	 *            extension of file
	 */
	private File getTempFile(String ext, boolean isCacheDir) {
		File file = null;
		if (isCacheDir) {
			// With the key "42" and ".mp4" the file is "42.mp4" in cacheDir; otherwise it goes one
			// level up, in cacheDir's parent folder.
			file = new File(cacheDir, TEMP_PHOTO_FILE + ext);
		} else {
			file = new File(cacheDir.getParent(), TEMP_PHOTO_FILE + ext);
		}
		try {
			// createNewFile leaves an existing file untouched, and on an exception the File is
			// still returned after the toast.
			file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG)
					.show();
		}
		return file;
	}

	private void copyFile(File src, File dst) throws IOException {
		// A missing src is skipped silently, and dst is opened, and so created or truncated, only
		// when src exists.
		if (src.exists()) {
			try (FileInputStream fis = new FileInputStream(src);
					FileOutputStream fos = new FileOutputStream(dst)) {
				FileChannel fic = fis.getChannel();
				FileChannel foc = fos.getChannel();
				if (null != foc && null != fic) {
					// Copies the whole source in a single channel transfer starting at offset 0.
					foc.transferFrom(fic, 0, fic.size());
				}
				if (null != fic) {
					fic.close();
				}
				if (null != foc) {
					foc.close();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave the screen exactly as it was.
		if (resultCode != RESULT_OK)
			return;
		final NewThumbnailLoader mloader = new NewThumbnailLoader(
				getApplicationContext(), outputX, outputY);
		// fresh is always true here, so the reload below never copies the raw default video again.
		boolean fresh = true;
		if (requestCode == PREVIEW) {
			// PreviewActivity returns RESULT_OK only from its set button, so confirming the
			// preview closes this screen as well.
			finish();
		} else if (requestCode == VIDEO_PICK_GALLARY) {
			// A null intent, or a URI with no matching row or path, gives a null path, and nothing
			// is copied.
			String path = data == null ? null : getPathFromURI(data.getData());
			if (path != null) {
				File sourcefile = new File(path);
				if (sourcefile.exists()) {
					File destinationFile = getTempFile(getExt(sourcefile.getName()), true);
					mloader.deleteVideoForThisContact(TEMP_PHOTO_FILE);
					try {
						// A failed copy only prints a stack trace; the reload and layout switch
						// below still run.
						copyFile(sourcefile, destinationFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == VIDEO_CUSTOM_GALLERY) {
			if (data != null) {
				Bundle extras = data.getExtras();
				// 0 is the fallback when the "rawid" extra is absent, and it skips the copy.
				int rawid = data.getIntExtra("rawid", 0);
				if (extras != null && rawid != 0) {
					File destinationFile = getTempFile(".mp4", true);
					mloader.deleteVideoForThisContact(TEMP_PHOTO_FILE);
					try {
						copyRAWtoSDCard(rawid, destinationFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reads the intent again and shows the new video under the same key.
		loadContactImage(fresh);

		// Runs for every OK result, whether or not a file was copied.
		mLayoutHadVideo.setVisibility(LinearLayout.VISIBLE);
		mLayoutNoVIdeo.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Streams a raw resource to path in 1024-byte chunks. A 2500-byte resource takes reads of
	 * 1024, 1024 and 452 bytes, then read returns -1 and the loop ends. Both streams are closed in
	 * the finally block even if a write throws.
	 */
	private void copyRAWtoSDCard(int id, String path) throws IOException {
		InputStream in = getResources().openRawResource(id);
		FileOutputStream out = new FileOutputStream(path);
		byte[] buff = new byte[1024];
		int read = 0;
		try {
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private void processPhotoUpdate(File processFile) {
		// spawn asynctask to decode the photo
		ProcessProfilePhotoTask mTask = new ProcessProfilePhotoTask() {
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					// set the imageview with new bitmap
					mImgInitialThumb1.setImageBitmap(bitmap);
				}
				Toast.makeText(getApplicationContext(), "Contact Updated", Toast.LENGTH_SHORT)
						.show();
			}
		};
		mTask.execute(processFile);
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

	@SuppressLint("NewApi")
	private static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	/**
	 * Re-reads the intent extras on every call, so contactID, contactName and TEMP_PHOTO_FILE are
	 * reset each time. Any exception, including a missing extras bundle, is caught and only shown
	 * as a toast, and the touch listener is attached in every case.
	 */
	private void loadContactImage(boolean fresh) {
		Bitmap bitmap = null;
		final NewThumbnailLoader mloader = new NewThumbnailLoader(
				getApplicationContext(), outputX, outputY);
		try {
			defaultScreen = getIntent().getExtras().getBoolean("default",
					false);
			contactID = getIntent().getExtras().getString("rawid");

			if (!defaultScreen) {
				contactID = getIntent().getExtras().getString("_ID");
				LookupKey = getIntent().getExtras().getString("_KEY");
				contactName = getIntent().getExtras().getString("_NAME");
				// Without an "_ID" extra the key keeps its previous value.
				if (contactID != null) {
					TEMP_PHOTO_FILE = contactID;
				}
			} else {
				TEMP_PHOTO_FILE = "default";
				// The built-in raw video is copied on the first load with a nonzero id, replacing
				// the stored default. A later fresh load keeps the video the user picked since.
				int rawid = getIntent().getIntExtra("rawid", 0);
				if (rawid != 0 && !fresh) {
					// getTempFile creates the empty default.mp4 destination before the old default
					// path is looked up and deleted.
					File destinationFile = getTempFile(".mp4", true);
					videoPath = mloader.getVideo(TEMP_PHOTO_FILE);
					File file = new File(videoPath);
					if (file.exists()) {
						file.delete();
					}

					try {
						copyRAWtoSDCard(rawid,
								destinationFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (defaultScreen) {
				contactName = "Default Video for All Contacts!";
			}

			mContactName = (TextView) findViewById(R.id.contact_name);
			mhdimage = (TextView) findViewById(R.id.hdimageavailable);
			if (!TextUtils.isEmpty(contactName)) {
				mContactName.setText(contactName);
			}
			// The default screen always takes the video branch; a contact screen takes it only
			// when the loader reports a video for its key.
			if (defaultScreen || mloader.hasVideo(TEMP_PHOTO_FILE)) {
				videoPath = mloader.getVideo(TEMP_PHOTO_FILE);
				mVideoView.setVideoPath(videoPath);
				mImgInitialThumb1.setVisibility(View.VISIBLE);
				mImgTouchToPlay1.setVisibility(View.VISIBLE);
				mhdimage.setVisibility(View.GONE);
			} else {
				mhdimage.setVisibility(View.VISIBLE);
				mhdimage.setText(getString(R.string.no_video_available));
			}
			if (defaultScreen) {
				// The default thumbnail is decoded from the video's own frame at full-screen size,
				// while a contact's thumbnail comes from the loader with fresh passed through.
				bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
						MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
				mLayoutHadVideo.setVisibility(LinearLayout.VISIBLE);
				mLayoutNoVIdeo.setVisibility(LinearLayout.GONE);
			} else {
				bitmap = mloader.getBitmap(null, contactID, TEMP_PHOTO_FILE,
						fresh);
			}
			mImgInitialThumb1.setImageBitmap(bitmap);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					"Unable to load contact image", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		// onTouch receives every motion event, so a tap's down and up events each flip play: down
		// sets it to true and starts the video, and up sets it back to false. Returning true
		// consumes the event.
		mImgTouchToPlay1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (play == true) {
					play = false;
				} else {
					play = true;
					mVideoView.start();
					mImgInitialThumb1.setVisibility(View.GONE);
					mImgTouchToPlay1.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
				}
				return true;
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_custom_video:
			Intent intent = new Intent();
			intent.setClass(this, GalleryActivity.class);
			// The gallery's answer is handled in the VIDEO_CUSTOM_GALLERY branch, which reads an
			// int "rawid" extra.
			startActivityForResult(intent, VIDEO_CUSTOM_GALLERY);
			break;
		case R.id.imgbtn_choose_video:
			pickVideos();
			break;
		case R.id.imgbtn_set_video_details_activity:
			Toast.makeText(getBaseContext(), "Video set to contact!",
					Toast.LENGTH_SHORT).show();
			// Only the default screen records a preference here; a contact screen just closes.
			if (defaultScreen) {
				PreferencesManager.setDefaultVideo(getBaseContext(), true);
			}
			finish();
			break;
		case R.id.imgbtn_preview_video:
			Intent intentVideo = new Intent();
			intentVideo.setClass(this, PreviewActivity.class);
			// Passes the path loadContactImage last resolved, which PreviewActivity reads as
			// "videouri".
			intentVideo.putExtra("videouri", videoPath);
			startActivityForResult(intentVideo, PREVIEW);
			break;
		default:
			break;
		}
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
			Toast.makeText(getApplicationContext(), "Unable to process", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Get URi to Temporary File.
	 */
	private Uri getTempUri() {
		return Uri.fromFile(getTempFile(".jpeg", false));
	}

	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The video restarts from the start each time it ends.
		mp.setLooping(true);
	}
}
