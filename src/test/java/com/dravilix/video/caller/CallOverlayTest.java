/*
 * Drives the call overlay end to end under Robolectric: a phone-state or outgoing-call broadcast
 * is sent, the receiver's timer is waited out, and the newest view in the window manager is
 * inspected as the overlay. Contacts come from RowsProvider, and videos are files in the cache's
 * video folder named by contact id or default, so each test writes only the files it needs. Later
 * call-state changes go through the telephony shadow, which reaches the listener the overlay
 * registered, and zero event flags show that listener was removed.
 */
package com.dravilix.video.caller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.dravilix.video.caller.service.AutoAnswerIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallOverlayTest.RecordingTelecomManager.class)
public class CallOverlayTest {

	/** Counts the calls answered, which Robolectric's own shadow leaves undone. */
	@Implements(TelecomManager.class)
	public static class RecordingTelecomManager extends ShadowTelecomManager {
		/**
		 * The count is static and survives from one test to the next, so the accept test zeroes it
		 * before running the service.
		 */
		static int accepted;

		@Implementation
		protected void acceptRingingCall() {
			accepted++;
		}
	}

	/**
	 * Ann's number in the test contacts; ringing any other number finds no contact, because
	 * RowsProvider's phone lookup matches the number exactly.
	 */
	private static final String ANN = "5550142";
	private Context context;
	private TelephonyManager telephony;
	private AudioManager audio;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// register clears the shared rows first, so the contact added next is the only one in
		// every test.
		RowsProvider.register("com.android.contacts");
		RowsProvider.addContact("42", "Ann", ANN);
	}

	private File video(String name) throws Exception {
		// The receiver looks for videos in this folder; the three bytes are never decoded, since
		// the video shadow only records the path.
		File file = new File(context.getCacheDir(), "video/" + name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		return file;
	}

	/** Lets the receiver's 0.9 s timer run out and the overlay be built on the main thread. */
	private void afterTimer() throws Exception {
		// The first idle delivers the broadcast so the receiver starts its timer; 1100 ms gives
		// the 0.9 s timer 200 ms of slack in real time; the second idle runs the work it queued on
		// the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void ring(String number) throws Exception {
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		afterTimer();
	}

	private View overlay() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
				context.getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The newest added view is taken as the current overlay; an empty list, because every
		// overlay was removed or none was shown, gives null.
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	private String text(int id) {
		return ((TextView) overlay().findViewById(id)).getText().toString();
	}

	private void assertInCall(boolean inCall) {
		assertEquals(inCall ? View.GONE : View.VISIBLE,
				overlay().findViewById(R.id.linearLayout_incomingcall).getVisibility());
		assertEquals(inCall ? View.VISIBLE : View.GONE,
				overlay().findViewById(R.id.linearLayout_outgoingcall).getVisibility());
	}

	private ShadowVideoView videoOf(View overlay) {
		return shadowOf((VideoView) overlay.findViewById(R.id.videoView));
	}

	@Test
	public void ringShowsTheCallersVideoNameAndNumber() throws Exception {
		File file = video("42.mp4");
		ring(ANN);
		assertNotNull(overlay());
		// Contact 42's video is 42.mp4, handed to the VideoView as a URI whose string is the plain
		// absolute path.
		assertEquals(file.getAbsolutePath(), videoOf(overlay()).getVideoURIString());
		assertEquals(ShadowVideoView.START, videoOf(overlay()).getCurrentVideoState());
		assertEquals("Ann Calling", text(R.id.contact_name_call_screen));
		assertEquals(ANN, text(R.id.txtview_contact_number));
		assertInCall(false);
	}

	@Test
	public void defaultVideoPlaysForAnyCallerAndNoVideoShowsNoOverlay() throws Exception {
		// Ann has no 42.* file and the default flag is off, so no overlay is built.
		ring(ANN);
		assertNull(overlay());

		File file = video("default.mp4");
		PreferencesManager.setDefaultVideo(context, true);
		ring("5559999");
		assertEquals(file.getAbsolutePath(), videoOf(overlay()).getVideoURIString());
		// An unknown caller has no name, so the number takes its place before Calling.
		assertEquals("5559999 Calling", text(R.id.contact_name_call_screen));
	}

	@Test
	public void ringtoneFlagPicksRingerOrVideoSound() throws Exception {
		video("42.mp4");
		// With the flag off, ringing turns the ringer silent, leaving only the video's sound; with
		// it on, the ringer stays normal.
		PreferencesManager.setPlayDefaultRingtone(context, false);
		ring(ANN);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

		PreferencesManager.setPlayDefaultRingtone(context, true);
		ring(ANN);
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	/**
	 * Compares constant states, since each getDrawable call gives a new Drawable object and
	 * comparing the objects themselves would fail.
	 */
	private void assertBackground(int drawable, View button) {
		assertEquals(context.getDrawable(drawable).getConstantState(),
				button.getBackground().getConstantState());
	}

	@Test
	public void speakerAndMuteToggleAndDialPadHidesTheOverlay() throws Exception {
		video("42.mp4");
		ring(ANN);
		View speaker = overlay().findViewById(R.id.imgbtn_loudspeaker);
		View mute = overlay().findViewById(R.id.imgbtn_mute);
		speaker.performClick();
		mute.performClick();
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(audio.isMicrophoneMute());
		assertBackground(R.drawable.ic_action_speakeron, speaker);
		assertBackground(R.drawable.ic_action_soundoff, mute);
		speaker.performClick();
		mute.performClick();
		assertEquals(false, audio.isSpeakerphoneOn());
		assertEquals(false, audio.isMicrophoneMute());
		assertBackground(R.drawable.ic_action_speakeroff, speaker);
		assertBackground(R.drawable.ic_action_soundon, mute);

		// The dial pad removes the overlay; event flags of 0 show that its call-state listener was
		// unregistered.
		overlay().findViewById(R.id.imgbtn_dialpad).performClick();
		assertNull(overlay());
		assertEquals(0, shadowOf(telephony).getEventFlags());
	}

	@Test
	public void acceptShowsInCallControlsAndAnswersTheCall() throws Exception {
		video("42.mp4");
		ring(ANN);
		overlay().findViewById(R.id.button_accept).performClick();
		assertInCall(true);
		// The accept click only starts the service; the test runs it by hand, since Robolectric
		// records started services without running them.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(AutoAnswerIntentService.class.getName(), service.getComponent().getClassName());

		RecordingTelecomManager.accepted = 0;
		Robolectric.buildService(AutoAnswerIntentService.class, service).create().startCommand(0, 1);
		// onHandleIntent runs on the IntentService worker thread, so this polls up to 50 × 20 ms,
		// about one second, for the count to change.
		for (int i = 0; i < 50 && RecordingTelecomManager.accepted == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, RecordingTelecomManager.accepted);
	}

	@Test
	public void rejectAndEndRemoveTheOverlayAndLogTheHiddenCallsFailure() throws Exception {
		video("42.mp4");
		// With the flag off, ring silences the ringer; setting VIBRATE beforehand lets the
		// assertion below show that the earlier mode is put back rather than a fixed normal.
		PreferencesManager.setPlayDefaultRingtone(context, false);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		for (int button : new int[] { R.id.button_reject, R.id.button_endcall }) {
			ShadowLog.clear();
			ring(ANN);
			overlay().findViewById(button).performClick();
			assertNull(overlay());
			assertEquals(0, shadowOf(telephony).getEventFlags());
			assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
			// The hidden-interface call that ends the call fails under Robolectric; the logged
			// throwable shows the failure was caught, since the overlay is still removed.
			assertTrue(ShadowLog.getLogsForTag("KM").stream()
					.anyMatch(log -> log.msg.equals("Error Rejecting call") && log.throwable != null));
		}
	}

	@Test
	public void callStateOffHookSwitchesControlsAndIdleRemovesTheOverlay() throws Exception {
		video("42.mp4");
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring(ANN);
		// The shadow passes the new state straight to the overlay's listener, so no broadcast is
		// needed.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertInCall(true);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(overlay());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void dotlessVideoNameMatchesAndUnlistableFolderShowsNoOverlay() throws Exception {
		// A file named just 42, with no extension, still counts as contact 42's video.
		File dotless = video("42");
		ring(ANN);
		assertEquals(dotless.getAbsolutePath(), videoOf(overlay()).getVideoURIString());
		overlay().findViewById(R.id.button_reject).performClick();

		// Replacing the folder with a plain file makes File.list return null, and then no overlay
		// is shown.
		File folder = dotless.getParentFile();
		dotless.delete();
		folder.delete();
		folder.createNewFile();
		ring(ANN);
		assertNull(overlay());
	}

	@Test
	public void outgoingCallShowsMutedLoopingVideoAndInCallControls() throws Exception {
		File file = video("42.mp4");
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		context.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, ANN));
		afterTimer();
		assertEquals(file.getAbsolutePath(), videoOf(overlay()).getVideoURIString());
		MediaPlayer player = new MediaPlayer();
		// The overlay's prepared listener is called with a fresh player to see what it sets:
		// looping on and left volume 0, so the outgoing video repeats without sound.
		videoOf(overlay()).getOnPreparedListener().onPrepared(player);
		assertTrue(player.isLooping());
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals("Ann Calling", text(R.id.contact_name_call_screen));
		assertInCall(true);

		overlay().findViewById(R.id.imgbtn_mute).performClick();
		assertTrue(audio.isMicrophoneMute());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertNotNull(overlay());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(overlay());
	}
}
