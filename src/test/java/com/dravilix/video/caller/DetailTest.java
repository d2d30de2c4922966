/*
 * Exercises DetailActivity for contact 42 and the screens it calls for a result: GalleryActivity,
 * the system picker and PreviewActivity. Each is started with the intent the detail screen asked
 * for, and its result is handed back through receiveResult. Videos are files in the cache's video
 * folder named by contact id, and tests check them by reading their bytes. RowsProvider serves the
 * media row that turns a picked URI into a file path.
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
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravilix.video.caller.ui.DetailActivity;
import com.dravilix.video.caller.ui.GalleryActivity;
import com.dravilix.video.caller.ui.PreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	private Context context;
	private File videos;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Made before each test, since write does not create parent folders.
		videos = new File(context.getCacheDir(), "video");
		videos.mkdirs();
	}

	private File write(File file, byte... bytes) throws Exception {
		Files.write(file.toPath(), bytes);
		return file;
	}

	private Activity openAnn() {
		// These are the same three extras MainActivity sends for a tapped contact.
		Intent intent = new Intent(context, DetailActivity.class).putExtra("_ID", "42")
				.putExtra("_KEY", "key42").putExtra("_NAME", "Ann");
		// setup runs create, start and resume, so the screen has already checked for a video by
		// the time it is returned.
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private IntentForResult click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		// Returns null when the click started nothing for a result.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void assertHasVideoLayout(Activity detail) {
		assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_had_video).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.layout_no_video).getVisibility());
	}

	@Test
	public void showsNoVideoTextOrThumbnailThatPlaysOnTouch() throws Exception {
		Activity detail = openAnn();
		assertEquals("Ann", ((TextView) detail.findViewById(R.id.contact_name)).getText().toString());
		TextView noVideo = detail.findViewById(R.id.hdimageavailable);
		assertEquals(View.VISIBLE, noVideo.getVisibility());
		assertEquals(context.getString(R.string.no_video_available), noVideo.getText().toString());

		File video = write(new File(videos, "42.mp4"), (byte) 1);
		// A new screen is opened because the first one settled on the no-video view when it
		// started.
		detail = openAnn();
		View touchToPlay = detail.findViewById(R.id.imageViewVideoScreenTouchPlay1);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imageViewVideoScreenShot1).getVisibility());
		assertEquals(View.VISIBLE, touchToPlay.getVisibility());
		// The arguments are downTime, eventTime, action, x, y and metaState; a plain press at the
		// origin is enough to start playback.
		touchToPlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowVideoView player = shadowOf((VideoView) detail.findViewById(R.id.videoView1));
		assertEquals(video.getAbsolutePath(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	@Test
	public void customVideoCopiesTheTappedClipOverTheOldVideo() throws Exception {
		File video = write(new File(videos, "42.mp4"), (byte) 1);
		Activity detail = openAnn();
		IntentForResult gallery = click(detail, R.id.imgbtn_custom_video);
		assertEquals(GalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());

		Activity galleryScreen = Robolectric.buildActivity(GalleryActivity.class, gallery.intent).setup().get();
		// Without a calling activity, GalleryActivity would open a detail screen instead of
		// returning a result.
		shadowOf(galleryScreen).setCallingActivity(detail.getComponentName());
		((ListView) galleryScreen.findViewById(R.id.list_clips)).performItemClick(null, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(galleryScreen).getResultCode());
		Intent result = shadowOf(galleryScreen).getResultIntent();
		assertEquals(R.raw.clip_blue, result.getIntExtra("rawid", 0));

		shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, result);
		// The clip's raw bytes replace the old one-byte file under the same name, 42.mp4.
		assertArrayEquals(LauncherTest.rawBytes(context, R.raw.clip_blue), Files.readAllBytes(video.toPath()));
		assertHasVideoLayout(detail);
	}

	@Test
	public void chooseVideoCopiesThePickedFileAndCancelChangesNothing() throws Exception {
		File old = write(new File(videos, "42.mp4"), (byte) 1);
		File picked = write(new File(context.getFilesDir(), "clip.3gp"), (byte) 9, (byte) 8);
		RowsProvider.register("media");
		RowsProvider.add("_data", picked.getAbsolutePath());
		Activity detail = openAnn();
		IntentForResult pick = click(detail, R.id.imgbtn_choose_video);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("video/*", pick.intent.getType());

		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertTrue(old.exists());
		assertEquals(1, videos.list().length);

		// The media row's _data column gives the picked file's path; the copy takes that file's
		// extension, so 42.mp4 is deleted and 42.3gp holds bytes 9, 8.
		shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/5")));
		assertFalse(old.exists());
		assertArrayEquals(new byte[] { 9, 8 }, Files.readAllBytes(new File(videos, "42.3gp").toPath()));
		assertHasVideoLayout(detail);
	}

	@Test
	public void pickedUriWithoutCursorOrPathKeepsTheOldVideo() throws Exception {
		File old = write(new File(videos, "42.mp4"), (byte) 1);
		RowsProvider.register("media");
		// A row whose _data is null gives no path.
		RowsProvider.add("_data", null);
		Activity detail = openAnn();
		IntentForResult pick = click(detail, R.id.imgbtn_choose_video);
		// The first URI reaches the row with no path; the second has no registered provider, so
		// the lookup finds no cursor. Both leave the old single byte untouched.
		for (String uri : new String[] { "content://media/external/video/media/5", "content://nowhere/5" }) {
			shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
			assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(old.toPath()));
		}
	}

	@Test
	public void previewPlaysAndSetClosesBothWhileCancelAndBackReturn() throws Exception {
		File video = write(new File(videos, "42.mp4"), (byte) 1);
		Activity detail = openAnn();
		IntentForResult preview = click(detail, R.id.imgbtn_preview_video);
		assertEquals(PreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
		// The preview gets the stored file's absolute path as the videouri extra.
		assertEquals(video.getAbsolutePath(), preview.intent.getStringExtra("videouri"));

		Activity previewScreen = Robolectric.buildActivity(PreviewActivity.class, preview.intent).setup().get();
		ShadowVideoView player = shadowOf((VideoView) previewScreen.findViewById(R.id.videoView1));
		assertEquals(video.getAbsolutePath(), player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		previewScreen.findViewById(R.id.imgbtn_Cancel_preview).performClick();
		assertTrue(previewScreen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(previewScreen).getResultCode());

		previewScreen = Robolectric.buildActivity(PreviewActivity.class, preview.intent).setup().get();
		previewScreen.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(previewScreen).getResultCode());
		// A canceled preview leaves the detail screen open for another choice.
		shadowOf(detail).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		assertFalse(detail.isFinishing());

		previewScreen = Robolectric.buildActivity(PreviewActivity.class, preview.intent).setup().get();
		previewScreen.findViewById(R.id.imgbtn_set_preview).performClick();
		assertTrue(previewScreen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(previewScreen).getResultCode());
		// Only RESULT_OK from the preview closes the detail screen.
		shadowOf(detail).receiveResult(preview.intent, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
	}

	@Test
	public void setOnAContactScreenClosesItAndLeavesTheDefaultOff() {
		Activity detail = openAnn();
		detail.findViewById(R.id.imgbtn_set_video_details_activity).performClick();
		assertTrue(detail.isFinishing());
		// Set turns the default flag on only on the default-video screen, which is started with
		// the default extra; LauncherTest checks that case.
		assertFalse(PreferencesManager.isDefaultVideoSet(context));
	}
}
