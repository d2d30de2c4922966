/*
 * Starts the app's launcher activity the way a phone's launcher resolves it. It then checks the
 * contact list, the two preference check boxes, and the default-video path that runs from the
 * launcher through GalleryActivity into DetailActivity. RowsProvider serves the contacts, and
 * rawBytes, shared with DetailTest, gives the bytes a stored copy of a clip must equal.
 */
package com.dravilix.video.caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dravilix.video.caller.ui.DetailActivity;
import com.dravilix.video.caller.ui.GalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Clears rows left by an earlier test, since the row list is static.
		RowsProvider.register("com.android.contacts");
	}

	/** Starts the launcher activity that the manifest names, as a phone's launcher would. */
	private Activity launch() throws Exception {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Whatever class the manifest names must be an Activity, or asSubclass throws
		// ClassCastException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	static byte[] rawBytes(Context context, int rawid) throws Exception {
		try (InputStream in = context.getResources().openRawResource(rawid)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void listsContactsAndTapOpensTheirDetail() throws Exception {
		RowsProvider.addContact("42", "Ann", "5550142");
		RowsProvider.addContact("43", "Bob", "5550143");
		Activity launcher = launch();
		ListView list = launcher.findViewById(R.id.list_contacts);
		assertEquals(2, list.getCount());
		// Index 2 is DISPLAY_NAME in MainActivity's projection; rows come back in the order added,
		// Ann before Bob, because RowsProvider ignores the sort order.
		assertEquals("Ann", ((Cursor) list.getItemAtPosition(0)).getString(2));
		assertEquals("Bob", ((Cursor) list.getItemAtPosition(1)).getString(2));

		// Position 1 selects Bob; the view argument may be null since onItemClick reads only the
		// position.
		list.performItemClick(null, 1, 43);
		Intent detail = shadowOf(launcher).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("43", detail.getStringExtra("_ID"));
		// key43 is the lookup value addContact builds from "key" plus the id.
		assertEquals("key43", detail.getStringExtra("_KEY"));
		assertEquals("Bob", detail.getStringExtra("_NAME"));
	}

	@Test
	public void checkBoxesShowAndSetBothFlags() throws Exception {
		PreferencesManager.setDefaultVideo(context, true);
		PreferencesManager.setPlayDefaultRingtone(context, false);
		// The flags are stored before launch, so the boxes must pick them up on resume.
		Activity launcher = launch();
		CheckBox video = launcher.findViewById(R.id.chk_default_video);
		CheckBox ringtone = launcher.findViewById(R.id.chk_default_ringtone);
		assertTrue(video.isChecked());
		assertFalse(ringtone.isChecked());

		video.performClick();
		ringtone.performClick();
		assertFalse(PreferencesManager.isDefaultVideoSet(context));
		assertTrue(PreferencesManager.isDefaultRingtoneSet(context));
	}

	@Test
	public void defaultEntryCopiesChosenClipAndSetTurnsDefaultOn() throws Exception {
		Activity launcher = launch();
		launcher.findViewById(R.id.btn_default_video).performClick();
		Intent gallery = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());

		Activity galleryScreen = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		ListView clips = galleryScreen.findViewById(R.id.list_clips);
		// Position 1 is clip_green; the gallery was started plainly, so it has no calling activity
		// and opens the detail screen instead of returning a result.
		clips.performItemClick(null, 1, 1);
		assertTrue(galleryScreen.isFinishing());
		Intent detail = shadowOf(galleryScreen).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("default", false));
		assertEquals(R.raw.clip_green, detail.getIntExtra("rawid", 0));

		Activity detailScreen = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		// Opening the default screen with a rawid copies that clip to video/default.mp4 at once.
		File stored = new File(context.getCacheDir(), "video/default.mp4");
		assertArrayEquals(rawBytes(context, R.raw.clip_green), Files.readAllBytes(stored.toPath()));
		detailScreen.findViewById(R.id.imgbtn_custom_video).performClick();
		shadowOf(detailScreen).receiveResult(shadowOf(detailScreen).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra("rawid", R.raw.clip_blue));
		assertArrayEquals(rawBytes(context, R.raw.clip_blue), Files.readAllBytes(stored.toPath()));

		detailScreen.findViewById(R.id.imgbtn_set_video_details_activity).performClick();
		assertTrue(detailScreen.isFinishing());
		// Unlike Set on a contact's screen, Set here turns the default flag on.
		assertTrue(PreferencesManager.isDefaultVideoSet(context));
	}
}
