/*
 * Manages a folder of per-contact video files, matched by contact ID, and turns them into
 * thumbnails, with helpers for reading contact photos and decoding bitmaps at reduced size. The
 * constructor picks external storage when it is mounted, or else the app cache directory, and
 * creates the base, cache and video folders. The video lookups list the video folder and match a
 * file whose name before its first dot equals the contact ID, ignoring case and surrounding
 * spaces. DisplayImage keeps thumbnails in a static map of weak references that every instance
 * shares.
 */
package com.dravilix.video.caller;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class NewThumbnailLoader {


	/**
	 * Callback pair for reporting either a loaded bitmap or a failure.
	 */
	public interface ImageLoaderListener {

		void onComplete(Bitmap avatar);
		void onError();		

	}
	private int mIconHeight;
	private int mIconwidth;
	private Context mContext;
	/**
	 * Static, so entries are shared across loaders; values are weak, so a bitmap can be reclaimed
	 * once nothing else holds it, and it is then rebuilt on the next request.
	 */
	public static HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();
	private File dexatiDir;
	private File cacheDir;
	private File videoDir;

	public NewThumbnailLoader(Context context,int mIconwidth, int mIconHeight) {
		super();
		this.mIconwidth = mIconwidth;
		this.mIconHeight = mIconHeight;
		this.mContext = context;

		// When external storage is mounted, files go under its dexati/videoCaller folder;
		// otherwise they go under the app's private cache directory, so the video folder differs
		// between the two cases.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			dexatiDir = new File(Environment.getExternalStorageDirectory(),
					"/dexati/videoCaller");
			cacheDir = new File(dexatiDir, "cache");
			videoDir = new File(dexatiDir, "video");

		} else {
			dexatiDir = context.getCacheDir();
			cacheDir = new File(dexatiDir, "cache");
			videoDir = new File(dexatiDir, "video");

		}
		// The mkdirs results are ignored, so a failure only shows up later, when listFiles on the
		// folder returns null.
		if (!dexatiDir.exists()) {
			dexatiDir.mkdirs();
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (!videoDir.exists()) {
			videoDir.mkdirs();
		}

	}

	/**
	 * The url argument serves as both the cache key and the contact ID passed to getBitmap.
	 */
	public void DisplayImage(BitmapDrawable bmpdrawable, final String url, 
			final String id,ImageView imageview) {
		Bitmap bitmap = null;

		WeakReference<Bitmap> ref = cache.get(url);
		if (ref != null) {
			bitmap = ref.get();
		}
		// A miss or a reclaimed entry builds a fresh thumbnail; a null result is stored too, but
		// since it reads back as null it is retried on the next call.
		if (bitmap == null) {
			bitmap = getBitmap(bmpdrawable,url,id,false);
			cache.put(url, new WeakReference<Bitmap>(bitmap));
		}
		imageview.setImageDrawable(new BitmapDrawable(bitmap));
	}

	/**
	 * Looks for a file named exactly the contact ID in the cache folder, with no extension
	 * matching, unlike the video lookups.
	 */
	public Boolean hasHDImage(String contactID) {
		File f = new File(cacheDir, contactID);
		return f.exists();
	}

	public Boolean hasVideo(String contactID) {
		File[] list = videoDir.listFiles();
		Boolean found = false;
		// listFiles gives null if videoDir cannot be listed, which counts as no files. The part
		// before the first dot, or the whole name without one, is trimmed and compared ignoring
		// case, so "12.mp4", "12.a.mp4" and "12" all match "12".
		for (File file : list == null ? new File[0] : list) {
			if (file.getName().replaceFirst("\\..*", "")
					.trim()
					.equalsIgnoreCase(contactID.trim())) {
				found = true;
				break;
			}
		}
		return found;

	}
	/**
	 * Returns the absolute path of the first matching file; when none matches, the contact ID
	 * itself is returned rather than null.
	 */
	public String getVideo(String contactID) {
		String filename=contactID;
		File[] list = videoDir.listFiles();
		for (File file : list == null ? new File[0] : list) {
			if (file.getName().replaceFirst("\\..*", "")
					.trim()
					.equalsIgnoreCase(contactID.trim())) {
				filename=file.getAbsolutePath();
				break;
			}
		}
		return filename;

	}
	/**
	 * With no break in the loop, the last match in listing order wins, and listFiles gives no
	 * guaranteed order.
	 */
	public Bitmap getBitmap(BitmapDrawable bmpdrawable, final String contactID,
			final String id,boolean isTumbnail) {
		String filename = null;
		File[] list = videoDir.listFiles();
		for (File file : list == null ? new File[0] : list) {
			if (file.getName().replaceFirst("\\..*", "")
					.trim()
					.equalsIgnoreCase(contactID.trim())) {
				filename = file.getAbsolutePath();
			}
		}

		Bitmap bitmap = null;
		// No thumbnail is attempted without a match; createVideoThumbnail can itself return null
		// when no frame can be extracted.
		if (!TextUtils.isEmpty(filename)) {
				bitmap = ThumbnailUtils.createVideoThumbnail(filename,
						Thumbnails.FULL_SCREEN_KIND);
		}
		return bitmap;
	}


	/**
	 * Opens the contact's full-size display photo; an IOException, such as when the contact has no
	 * such photo, yields null.
	 */
	public InputStream openDisplayPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				Contacts.Photo.DISPLAY_PHOTO);
		InputStream photoBytes = null;
		try {
			AssetFileDescriptor fd = mContext.getContentResolver()
					.openAssetFileDescriptor(photoUri, "r");
			photoBytes = fd.createInputStream();

		} catch (IOException e) {
		}
		return photoBytes;
	}

	/**
	 * Reads the small photo blob from the contact's photo directory; the result is null when the
	 * query fails, finds no row, or the blob is null.
	 */
	public InputStream openPhoto(long contactId) {
		Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
				contactId);
		Uri photoUri = Uri.withAppendedPath(contactUri,
				Contacts.Photo.CONTENT_DIRECTORY);

		Cursor cursor = mContext.getContentResolver().query(photoUri,
				new String[] { Contacts.Photo.PHOTO }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					return new ByteArrayInputStream(data);
				}
			}
		} finally {
			// The finally block closes the cursor even on the early return with data.
			cursor.close();
		}
		return null;
	}

	/**
	 * Resizes to exactly the given width and height, ignoring aspect ratio, with the floats
	 * truncated to ints; on OutOfMemoryError the original bitmap is returned instead.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImagewidth,
			float maxImageHeight, boolean filter) {
		Bitmap newBitmap;
		try {
			newBitmap = Bitmap.createScaledBitmap(realImage, (int) maxImagewidth,
					(int) maxImageHeight, filter);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			newBitmap = realImage;
		}
		return newBitmap;
	}

	public void clearCache() {
		new clearCache().execute();
	}

	/**
	 * Deletes the cache folder's direct entries off the UI thread; a non-empty subfolder stays,
	 * because File.delete fails on it.
	 */
	public class clearCache extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			File[] files = cacheDir.listFiles();
			for (File f : files == null ? new File[0] : files) {
				f.delete();
			}
			return null;
		}
	}

	/**
	 * Makes two passes over the file: a bounds-only decode reads the dimensions, then a real
	 * decode applies the sample size; if the first open fails, the dimensions stay unread and, for
	 * a positive reqSize, the sample size stays 1.
	 */
	public static Bitmap decodeSampledBitmapFromStream(File f, short reqSize) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(f)) {
			BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
		}
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqSize);
		// Decode bitmap with inSampleSize set
		options.inTempStorage = new byte[16 * 1024];
		options.inJustDecodeBounds = false;
		try (FileInputStream in = new FileInputStream(f)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * The ratio uses the shorter side, rounded: for 1200x800 with reqsize 200, 800/200 gives 4;
	 * for 500x300, 300/200 = 1.5 rounds to 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			short reqsize) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqsize || width > reqsize) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqsize);
			} else {
				inSampleSize = Math.round((float) width / (float) reqsize);
			}
		}
		return inSampleSize;
	}

	/**
	 * Copies in 1 KB chunks until read returns -1; any exception ends the copy silently, and
	 * neither stream is closed here.
	 */
	public void CopyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;

			byte[] bytes = new byte[buffer_size];
			for (;;) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Synchronized and static, so its calls share the class lock with the stream variant and run
	 * one at a time.
	 */
	public synchronized static Bitmap decodeSampledBitmapFromFile(
			String pathName, int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(pathName, options);
	}

	public synchronized static Bitmap decodeSampledBitmapFromStream(
			InputStream is, int reqWidth, int reqHeight) {
		// Decode bitmap with inSampleSize set
		BufferedOutputStream os = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// The buffer is sized by is.available(), and the loop below reads until the buffer is
			// full or the stream ends.
			byte[] imgBuffer = new byte[is.available()];
			// Fill the buffer with the stream's bytes
			int offset = 0;
			int read;
			while (offset < imgBuffer.length
					&& (read = is.read(imgBuffer, offset, imgBuffer.length - offset)) != -1) {
				offset += read;
			}
			os = new BufferedOutputStream(new ByteArrayOutputStream(
					is.available()));
			os.write(imgBuffer);
			os.flush();

			// This first decode only fills options with the dimensions; the second decode uses the
			// same bytes with the sample size set.
			BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length,
					options);
			// Calculate inSampleSize
			options.inSampleSize = calculateInSampleSize(options, reqWidth,
					reqHeight);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			return BitmapFactory.decodeByteArray(imgBuffer, 0, imgBuffer.length, options);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Starts from the shorter side's ratio, then raises the sample until the decoded pixel count
	 * is at most twice the requested area. For example, a 2000x1000 image with reqWidth 100 and
	 * reqHeight 1000 gives 1000/1000 = 1, against a cap of 200,000 pixels; the loop then runs
	 * 2,000,000 → 500,000 (2) → 222,222 (3) → 125,000 (4) and stops at 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}

	/**
	 * Deletes every matching file, not only the first, and ignores each delete result.
	 */
	public void deleteVideoForThisContact(String contactID) {
		File[] list = videoDir.listFiles();
        for (File file : list == null ? new File[0] : list) {
                if (file.getName().replaceFirst("\\..*", "").trim().equalsIgnoreCase(contactID.trim())) {
                      file.delete();
                }
        }
}
}
