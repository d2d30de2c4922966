/*
 * Shows a full-screen caller overlay for a ringing call and keeps it in step with the call until
 * the call ends. onReceive reacts only to the ringing state: it stores the number and, after a 900
 * ms pause on a worker thread, posts message 991 to handler. handler builds the overlay, wires its
 * buttons, adds it to the WindowManager and starts a PhoneReceiver listening for call-state
 * changes. loadCallerDetail supplies the contact name and id, and loadImageVideo plays the
 * matching video or drops the overlay if no file exists. setMute and restoreRingerMode save and
 * put back the user's ringer mode through the shared ringerMode field. The dial, reject and end
 * buttons and the idle state all close the overlay the same way: they stop listening, restore the
 * ringer mode, then remove and hide the view.
 */
package com.dravilix.video.caller.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.internal.telephony.ITelephony;
import com.dravilix.video.caller.Constants;
import com.dravilix.video.caller.NewThumbnailLoader;
import com.dravilix.video.caller.PreferencesManager;
import com.dravilix.video.caller.R;
import com.dravilix.video.caller.service.AutoAnswerIntentService;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Date;

public class IncomingCallReceiver extends BroadcastReceiver {

	public static final String CALL_ACTION_INCOMING = "com.km.fullcallerutil.INCOMING";

	private static final String TAG = "KM";
	private VideoView mVideoView;
	/**
	 * A new one is created for each ringing broadcast and sent once by the delay thread; handler
	 * acts only when arg1 is 991.
	 */
	Message msg = null;
	protected MediaPlayer mVideomp;
	PhoneReceiver phoneReceiver;
	RelativeLayout displayView;
	Context context;
	TelephonyManager manager;
	private ITelephony telephonyService;
	private WindowManager windowManager;
	protected boolean isDefaultRingtone;

	private File cacheDir;

	String phonenumber;
	/**
	 * Microphone-mute and speakerphone toggles, both reset to false at each ringing broadcast so
	 * the buttons start from off.
	 */
	private Boolean mute = false;
	private Boolean sound = false;
	/** The user's ringer mode before setMute first changed it, or -1. */
	private int ringerMode = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the intent has no extras, nothing happens.
		Bundle bundle = intent.getExtras();
		this.context = context;
		if (null != bundle) {
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			// Only ringing starts the overlay; offhook and idle are handled later by PhoneReceiver
			// once it is listening.
			if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
				mute = false;
				sound = false;
				msg = new Message();

				phonenumber = bundle
						.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				Thread delayTimer = new Thread() {
					public Handler mHandler;

					public void run() {
						// If the sleep is interrupted, the catch returns, but the finally block
						// still runs, so the message is sent either way.
						try {
							sleep(900);
						} catch (InterruptedException e) {
							return;
						} finally {
							// show the caller overlay on the main thread after the delay
							msg.arg1 = 991;
							handler.sendMessage(msg);
						}
					}
				};
				delayTimer.start();
			}
		}
	}

	/**
	 * Created without a Looper argument, so handleMessage runs on the Looper of the thread that
	 * constructs this receiver, where the views are built.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.arg1 == 991) {
				if (null == windowManager) {
					windowManager = (WindowManager) context
							.getSystemService(Context.WINDOW_SERVICE);
				}

				// Only ever set to true here; loadImageVideo uses it to choose between a silent
				// video and a silenced ringer.
				if (PreferencesManager.isDefaultRingtoneSet(context)) {
					isDefaultRingtone = true;
				}

				phoneReceiver = new PhoneReceiver(context);
				manager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Only onCallStateChanged is delivered.
				manager.listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);

				RelativeLayout group = new RelativeLayout(context);

				// With a non-null root the layout is attached to group and group itself is
				// returned, so displayView is the wrapper that holds the inflated screen.
				displayView = (RelativeLayout) RelativeLayout.inflate(context,
						R.layout.activity_fullcaller, group);
				Log.v(TAG, "View Class:" + displayView);
				mVideoView = (VideoView) displayView
						.findViewById(R.id.videoView);
				final MediaController controller = new MediaController(context);
				controller.setAnchorView(mVideoView);
				final ImageView displayContact = (ImageView) displayView
						.findViewById(R.id.contact_image_view);
				Log.v(TAG, "Display Contact :" + displayContact);
				TextView mtxtContactname = (TextView) displayView
						.findViewById(R.id.contact_name_call_screen);
				TextView mtxtContactNumber = (TextView) displayView
						.findViewById(R.id.txtview_contact_number);
				final ImageButton speakerButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_loudspeaker);
				final ImageButton muteButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_mute);
				ImageButton dialButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_dialpad);
				speakerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reads the old state to pick the icon, then flips it: from off, the icon
						// becomes speaker-on and setSpeakerPhone(true) runs.
						if (sound) {
							speakerButton
									.setBackgroundResource(R.drawable.ic_action_speakeroff);
						} else {
							speakerButton
									.setBackgroundResource(R.drawable.ic_action_speakeron);
						}
						sound = !(sound);
						setSpeakerPhone(sound);

					}
				});

				muteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mute) {
							muteButton
									.setBackgroundResource(R.drawable.ic_action_soundon);
						} else {
							muteButton
									.setBackgroundResource(R.drawable.ic_action_soundoff);
						}
						// This mutes the microphone, not the ringer; setMute is the one that
						// changes the ringer mode.
						mute = !(mute);
						((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
								.setMicrophoneMute(mute);
					}
				});

				dialButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes the overlay without ending the call, so the call goes on
						// underneath.
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						restoreRingerMode();
						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				ImageButton acceptBtn = (ImageButton) displayView
						.findViewById(R.id.button_accept);

				ImageButton rejectBtn = (ImageButton) displayView
						.findViewById(R.id.button_reject);
				ImageButton endBtn = (ImageButton) displayView
						.findViewById(R.id.button_endcall);
				acceptBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Log.v(TAG, "accept click with Video=" + mVideomp);
						LinearLayout layout = (LinearLayout) displayView
								.findViewById(R.id.linearLayout_incomingcall);
						layout.setVisibility(View.GONE);

						// The answering is left to AutoAnswerIntentService; the overlay switches
						// to the in-call layout at once rather than waiting for the offhook state.
						Intent serviceIntent = new Intent(context,
								AutoAnswerIntentService.class);
						context.startService(serviceIntent);

						layout = (LinearLayout) displayView
								.findViewById(R.id.linearLayout_outgoingcall);
						layout.setVisibility(View.VISIBLE);

						Log.v(TAG, "REceived Call with Video=" + mVideomp);
						try {
							// mVideomp stays null until the video is prepared, so accepting early
							// skips the volume change.
							if (null != mVideomp) {
								mVideomp.setVolume(0, 0);
							}
						} catch (Exception e) {
							Log.v(TAG, "Error when call is accepted mute", e);
						}

					}
				});

				Log.v(TAG, "rejectBtn = " + rejectBtn);
				rejectBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.v(TAG, "Onclick of Reject");
						TelephonyManager telephony = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						Class<?> c;
						try {
							// Finds the hidden getITelephony method on the runtime class of the
							// TelephonyManager, makes it callable, and asks the interface it
							// returns to end the call.
							c = Class.forName(telephony.getClass().getName());
							Method m = c.getDeclaredMethod("getITelephony");
							m.setAccessible(true);
							telephonyService = (ITelephony) m.invoke(telephony);
							telephonyService.endCall();
						} catch (Exception | NoSuchMethodError e) {
							Log.v(TAG, "Error Rejecting call", e);
						}

						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						restoreRingerMode();
						try {
							// removeView throws when the view is not attached to the window
							// manager; the error is only logged and the view is hidden anyway.
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				// Same steps as the reject button, wired to the end button on the in-call layout.
				endBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.v(TAG, "Onclick of Reject");
						TelephonyManager telephony = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						Class<?> c;
						try {
							c = Class.forName(telephony.getClass().getName());
							Method m = c.getDeclaredMethod("getITelephony");
							m.setAccessible(true);
							telephonyService = (ITelephony) m.invoke(telephony);
							telephonyService.endCall();
						} catch (Exception | NoSuchMethodError e) {
							Log.v(TAG, "Error Rejecting call", e);
						}

						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
						restoreRingerMode();
						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				// A full-screen phone-type window that never takes key focus, so key input goes to
				// the window behind it while the overlay covers the screen.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_FULLSCREEN,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = 0;
				params.y = 0;
				// Added before the caller details and video are loaded, so loadImageVideo can
				// remove it again when no video file exists.
				windowManager.addView(displayView, params);

				String contactname = phonenumber;
				String id = "";
				// A detail of "Home;42" gives the name "Home" and the id "42"; an empty detail
				// leaves the raw number as the name and the id empty.
				String detail = loadCallerDetail();
				if (!TextUtils.isEmpty(detail)) {
					contactname = detail.split(";")[0];
					id = detail.split(";")[1];
				}

				loadImageVideo(id, displayContact);

				muteButton.setVisibility(View.VISIBLE);

				// in ringing
				LinearLayout layout = (LinearLayout) displayView
						.findViewById(R.id.linearLayout_incomingcall);
				// The overlay starts in ringing mode: the incoming layout is shown and the in-call
				// layout is hidden until accept or offhook swaps them.
				layout.setVisibility(View.VISIBLE);
				layout = (LinearLayout) displayView
						.findViewById(R.id.linearLayout_outgoingcall);
				layout.setVisibility(View.GONE);

				// Now Set callerName

				mtxtContactname.setText(contactname + " Calling");
				mtxtContactNumber.setText(phonenumber);
			}
		}
	};

	/**
	 * Looks the number up through PhoneLookup and returns "name;id", or an empty string when the
	 * cursor is null or has no rows. With several matching contacts each row overwrites details,
	 * so the last row wins; a blank name becomes "Unknown".
	 */
	private String loadCallerDetail() {

		String details = "";

		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phonenumber));
		String[] projection = { ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.Contacts._ID };

		Cursor c = contentResolver.query(uri, projection, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {

				String name = c.getString(c
						.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME));
				if (TextUtils.isEmpty(name)) {
					name = "Unknown";
				}

				String id = c.getString(c
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				details = name + ";" + id;
			}
			c.close();
		}
		return details;
	}

	private void setSpeakerPhone(boolean on) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
	}

	private void setMute(boolean silent) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// This mutes the ringer, not the microphone. The user's own mode is kept for
		// restoreRingerMode.
		if (ringerMode < 0)
			ringerMode = audioManager.getRingerMode();
		// True sets silent and false forces normal, even if the saved mode was vibrate;
		// restoreRingerMode later puts back the saved value.
		if (silent)
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		else
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	/** Puts back the ringer mode that setMute changed, once the overlay is gone. */
	private void restoreRingerMode() {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// -1 means setMute has not run since the last restore, so the mode is left alone; the
		// reset lets the next call save a fresh mode.
		if (ringerMode >= 0)
			audioManager.setRingerMode(ringerMode);
		ringerMode = -1;
	}

	/**
	 * Uses the key "default" when the default-video preference is on, or else the contact id,
	 * which is empty for a number with no contact. For example, id "42" with the preference off
	 * asks the loader for the video stored under "42".
	 */
	private void loadImageVideo(String id, ImageView displayContact) {
		boolean isDefaultVideoSet = PreferencesManager.isDefaultVideoSet(context);
		cacheDir = new File(Constants.VIDEO_PATH);
		String videoKey = id;
		if (isDefaultVideoSet) {
			videoKey = "default";
		}
		NewThumbnailLoader mloader = new NewThumbnailLoader(context, 100, 100);

		Display display = windowManager.getDefaultDisplay();

		Point point = getDisplaySize(display);
		int x = point.x;
		int y = point.y;
		String videoPath = mloader.getVideo(videoKey);
		File video = new File(videoPath);
		// When there is no video file the overlay is removed and hidden at once, while
		// PhoneReceiver keeps listening for the call state.
		if (video.exists()) {
			// With the default ringtone chosen the ringer is set to normal and the video is made
			// silent; otherwise the ringer is silenced and the video's own sound is heard.
			if (isDefaultRingtone) {
				if (mVideomp != null) {
					mVideomp.setVolume(0, 0);
				}
				setMute(false);
			} else {
				setMute(true);
			}
			mVideoView.setVideoURI(Uri.parse(video.getAbsolutePath()));
			// Looping and volume are set only in mListener, once the player behind the VideoView
			// exists.
			mVideoView.setOnPreparedListener(mListener);
			mVideoView.requestFocus();
			mVideoView.start();
		} else {
			try {
				windowManager.removeView(displayView);
			} catch (Exception e) {
				Log.v(TAG, "Error Removing View", e);
			}
			displayView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Keeps the prepared player in mVideomp so the accept button can silence it, and makes the
	 * video loop for as long as the call rings.
	 */
	MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {

			mVideomp = mp;
			// The preference is read again here rather than taken from isDefaultRingtone, and its
			// branch sets volume 0 so that only the ringtone is heard.
			if (PreferencesManager.isDefaultRingtoneSet(context)) {

				try {
					if (mp.isPlaying()) {
						mp.stop();
						mp.release();
						mp = new MediaPlayer();
					}
					mp.setVolume(0, 0);
					mp.setLooping(true);
					mp.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				mp.setLooping(true);
			}
		}
	};

	@SuppressLint("NewApi")
	private static Point getDisplaySize(Display d) {
		Point size = new Point();
		try {
			d.getSize(size);
		} catch (java.lang.NoSuchMethodError e) {
			size.x = d.getWidth();
			size.y = d.getHeight();
		}
		return size;
	}

	/**
	 * Keeps its own context but works on the outer receiver's manager, windowManager and
	 * displayView fields.
	 */
	class PhoneReceiver extends PhoneStateListener {
		Context context;

		PhoneReceiver(Context context) {
			this.context = context;
		}

		public void onCallStateChanged(int state, String incomingNumber) {

			super.onCallStateChanged(state, incomingNumber);
			Date now = new Date();
			Log.v(TAG, "State Changed Receiver :" + state + ", Date :" + now);
			// Idle means the call has ended or been missed, so listening stops and the overlay is
			// torn down in the same way as the reject button does it.
			if (state == TelephonyManager.CALL_STATE_IDLE) {
				manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
				restoreRingerMode();
				try {
					windowManager.removeView(displayView);
				} catch (Exception e) {
					Log.v(TAG, "Error Removing View", e);
				}
				displayView.setVisibility(View.INVISIBLE);
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// In Call now toggle image again
				LinearLayout layout = (LinearLayout) displayView
						.findViewById(R.id.linearLayout_incomingcall);
				// Offhook means the call is live, so the layouts swap just as the accept button
				// swaps them, which covers calls answered outside the overlay.
				layout.setVisibility(View.GONE);

				layout = (LinearLayout) displayView
						.findViewById(R.id.linearLayout_outgoingcall);
				layout.setVisibility(View.VISIBLE);
			}
		}

	}
}
