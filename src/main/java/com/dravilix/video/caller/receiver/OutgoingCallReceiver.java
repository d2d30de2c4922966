/*
 * Shows a full-screen overlay with video and call controls during an outgoing call. When an
 * outgoing-call broadcast carries extras, the receiver stores the dialled number, waits 900 ms on
 * a background thread, then posts a message to its handler. The handler registers a call-state
 * listener, inflates and adds the overlay window, looks up the contact's name and id for the
 * number, and plays that contact's video (or the default one) silently on a loop. The overlay is
 * taken down when the call goes idle, when the dial, reject or end button is pressed, or at once
 * if no video file exists. The context, window manager, overlay view and listener are kept in
 * fields so the handler, click listeners and state listener can share them, and they are only set
 * once the handler has run.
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

public class OutgoingCallReceiver extends BroadcastReceiver {

	public static final String CALL_ACTION_OUTCOMING = "com.km.fullcallerutil.OUTCOMING";
	private static final String TAG ="KM";
	
	private VideoView mVideoView;

	String phonenumber;
	Context context;
	RelativeLayout displayView;
	private WindowManager windowManager;
	TelephonyManager manager;

	PhoneReceiver phoneReceiver;
	Message msg = null;
	
	/**
	 * These mirror the current microphone-mute and speakerphone toggles and are reset to false on
	 * each broadcast, so every new overlay starts with both off.
	 */
	private Boolean mute = false;
	private Boolean sound = false;

	private File cacheDir;

	private ITelephony telephonyService;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		//Get mobile number:
		Bundle bundle = intent.getExtras();
		// Kept in a field because the handler, click listeners and contact lookup all use it after
		// onReceive returns.
		this.context =context;

		if (bundle != null) {
			mute = false;
			sound = false;
			// A fresh Message is made for each broadcast; the timer thread fills it in and sends
			// it.
			msg  = new Message();
			
			phonenumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

			// show the overlay shortly after the call starts
			Thread delayTimer = new Thread() {

				public void run() {

					try {
						// The finally block sends the message even if the sleep is interrupted, so
						// the overlay is still shown.
						sleep(900);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// The handler only acts on messages whose arg1 is 990, so any other
						// message is ignored.
						msg.arg1= 990;
						handler.sendMessage(msg);
					}

				}
			};

			delayTimer.start();

		}
	}


	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this receiver, so all
	 * window and view work in handleMessage runs there rather than on the timer thread.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if(msg.arg1== 990){
				// Fetched once per receiver instance and then reused by every path that removes
				// the overlay.
				if (windowManager == null) {
					windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				}


				// The listener is registered before the overlay is added, so an idle state can
				// tear it down.
				phoneReceiver= new PhoneReceiver(context);
				manager = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE));
				// register phonestatelistener
				manager.listen(phoneReceiver,
						PhoneStateListener.LISTEN_CALL_STATE);


				RelativeLayout group = new RelativeLayout(context);
				// With a non-null root, inflate attaches the layout to it and returns that root,
				// so displayView is the new RelativeLayout holding the layout.
				displayView= (RelativeLayout) RelativeLayout.inflate(context,
						R.layout.activity_fullcaller, group);

				Log.v(TAG,"View Class:" + displayView);
				
				mVideoView = (VideoView) displayView.findViewById(R.id.videoView);
				
				MediaController mc = new MediaController(context);
				mc.setAnchorView(mVideoView);
				
				final ImageView displayContact = (ImageView) displayView
						.findViewById(R.id.contact_image_view);
				
				Log.v(TAG,"Display Contact :" + displayContact);

				TextView mtxtContactname = (TextView) displayView.findViewById(R.id.contact_name_call_screen);
				TextView mtxtContactNumber = (TextView) displayView.findViewById(R.id.txtview_contact_number);

				final ImageButton speakerButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_loudspeaker);

				final ImageButton muteButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_mute);
				ImageButton dialButton = (ImageButton) displayView
						.findViewById(R.id.imgbtn_dialpad);

				// The icon is chosen from the old state before it flips: with sound false, the
				// speaker-on icon is set, sound becomes true and the speakerphone is turned on.
				speakerButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if(sound){
							speakerButton.setBackgroundResource(R.drawable.ic_action_speakeroff);
						}else{
							speakerButton.setBackgroundResource(R.drawable.ic_action_speakeron);
						}
						
						sound = !sound;
						setSpeakerPhone(sound);
					}
				});

				// Same flip pattern: with mute false, the sound-off icon is set, mute becomes true
				// and the microphone is muted.
				muteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mute){
							muteButton.setBackgroundResource(R.drawable.ic_action_soundon);
						}else{
							muteButton.setBackgroundResource(R.drawable.ic_action_soundoff);
						}
						
						mute = !mute;
						setMute(mute);
					}
				});

				// Only stops listening and hides the overlay; the call itself goes on.
				dialButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unregistering first means no later state change acts on a view that has
						// already been removed.
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);

						try {
							// removeView throws if the view is no longer attached, for example
							// after another path removed it; the error is logged and the view is
							// still hidden.
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				/*--For incoming call---*/
				ImageButton acceptBtn = (ImageButton) displayView.findViewById(R.id.button_accept);
				
				ImageButton rejectBtn = (ImageButton) displayView.findViewById(R.id.button_reject);
				ImageButton endBtn = (ImageButton) displayView.findViewById(R.id.button_endcall);

				acceptBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Answering is handed to AutoAnswerIntentService; the incoming panel is
						// then swapped for the outgoing one and the mute button hidden.
						context.startService(new Intent(context,AutoAnswerIntentService.class));
						muteButton.setVisibility(View.INVISIBLE);
						displayView.findViewById(R.id.linearLayout_incomingcall).setVisibility(View.GONE);
						displayView.findViewById(R.id.linearLayout_outgoingcall).setVisibility(View.VISIBLE);
					}
				});
				Log.v(TAG, "rejectBtn = " + rejectBtn);
				// Ends the call by calling the non-public getITelephony method of TelephonyManager
				// through reflection and then endCall; NoSuchMethodError is caught as well because
				// it is an Error rather than an Exception, and on any failure the overlay is still
				// torn down.
				rejectBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/*-- end the call and stop listening to PhoneReceiver --*/
						Log.v(TAG, "Onclick of Reject");
						TelephonyManager telephony = (TelephonyManager) 
								context.getSystemService(Context.TELEPHONY_SERVICE); 
						try { 
							Class<?> c = Class.forName(telephony.getClass().getName()); 
							Method m = c.getDeclaredMethod("getITelephony"); 
							m.setAccessible(true); 
							telephonyService = (ITelephony) m.invoke(telephony); 
							telephonyService.endCall(); 

						} catch (Exception | NoSuchMethodError e) { 
							Log.v(TAG, "Error Rejecting call",e);
						}
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);

						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});

				// Follows the same steps as the reject button.
				endBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						/*-- end the call and stop listening to PhoneReceiver --*/
						Log.v(TAG, "Onclick of Reject");
						TelephonyManager telephony = (TelephonyManager) 
								context.getSystemService(Context.TELEPHONY_SERVICE); 
						try { 
							Class<?> c = Class.forName(telephony.getClass().getName()); 
							Method m = c.getDeclaredMethod("getITelephony"); 
							m.setAccessible(true); 
							telephonyService = (ITelephony) m.invoke(telephony); 
							telephonyService.endCall(); 

						} catch (Exception | NoSuchMethodError e) { 
							Log.v(TAG, "Error Rejecting call",e);
						}
						manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);

						try {
							windowManager.removeView(displayView);
						} catch (Exception e) {
							Log.v(TAG, "Error Removing View", e);
						}
						displayView.setVisibility(View.INVISIBLE);
					}
				});


				// A full-screen TYPE_PHONE window sits above other apps; FLAG_NOT_FOCUSABLE passes
				// key input to the windows behind while touches on the overlay's buttons still
				// reach it.
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_PHONE,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
						PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				params.x = 0;
				params.y = 0;

				// Must come before loadImageVideo, which removes displayView when no video file
				// exists.
				windowManager.addView(displayView, params);

				String contactname = phonenumber;
				String id = "";

				// The detail has the form "name;id", e.g. "Home;42" gives contactname "Home" and
				// id "42"; an empty result keeps the number as the name and leaves id empty.
				String detail = loadCallerDetail();
				if (!TextUtils.isEmpty(detail)) {
					contactname = detail.split(";")[0];
					id = detail.split(";")[1];
				}

				
				loadImageVideo(id, displayContact);

				// This screen is for an outgoing call, so the mute control is shown and the
				// incoming-call panel hidden.
				muteButton.setVisibility(View.VISIBLE);
				displayView.findViewById(R.id.linearLayout_incomingcall).setVisibility(View.GONE);
				displayView.findViewById(R.id.linearLayout_outgoingcall).setVisibility(View.VISIBLE);
				
				// For the example above, the label reads "Home Calling".
				mtxtContactname.setText(contactname + " Calling");
				mtxtContactNumber.setText(phonenumber);
			}
		}
	};

	/**
	 * Queries PhoneLookup with the encoded number and builds "name;id" from each row; if several
	 * rows match, the last one wins, a blank name becomes "Unknown", and a null cursor or no match
	 * returns an empty string.
	 */
	private String loadCallerDetail()
	{
		String details = "";
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,	Uri.encode(phonenumber));

		String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID };

		Cursor cursor = contentResolver.query(uri, projection, null, null,null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				if (TextUtils.isEmpty(contactName))
					contactName = "Unknown";

				String contactId= cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				details = contactName + ";" + contactId;
			}
			cursor.close();
		}
		
		return details;
	}


	/**
	 * The AudioManager is fetched again on each call from the stored context.
	 */
	private void setSpeakerPhone(boolean on) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(on);
	}

	private void setMute(boolean mute) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Muting here mutes the call's microphone.
		audioManager.setMicrophoneMute(mute);
	}


	/**
	 * Reacts only to CALL_STATE_IDLE; other states are just logged.
	 */
	class PhoneReceiver extends android.telephony.PhoneStateListener {
		Context context;

		PhoneReceiver(Context context) {
			this.context = context;
		}

		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			
			Log.v(TAG, "State Changed Receiver :"+ state +", Date :" + new Date());
			// idle: call ended, remove the overlay
			if(state == TelephonyManager.CALL_STATE_IDLE){
				// Uses the outer fields, so it acts on the most recent overlay and listener this
				// receiver created.
				manager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);

				try {
					windowManager.removeView(displayView);
				} catch (Exception e) {
					Log.v(TAG, "Error Removing View", e);
				}
				displayView.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Once the video is prepared it loops and both channels are set to volume 0, so it plays
	 * silently.
	 */
	MediaPlayer.OnPreparedListener mListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
        	mp.setLooping(true);
	    	mp.setVolume(0, 0);	    		
        }
	};
	
	/**
	 * When the default-video preference is set, the contact id is replaced by "default", so every
	 * call shows the same video; if the path the loader returns has no file, the overlay is
	 * removed at once.
	 */
	private void loadImageVideo(String id, final ImageView displayContact) {
		boolean isDefaultVideoSet = PreferencesManager.isDefaultVideoSet(context);
		cacheDir=new File(Constants.VIDEO_PATH);
		
		if(isDefaultVideoSet){
			id = "default";
		}


		NewThumbnailLoader mloader = new NewThumbnailLoader(context, 100, 100);
		
		Display display = windowManager.getDefaultDisplay();
		
	    Point point = getDisplaySize(display);
	    int x = point.x;
	    int y = point.y;
	    
	    
	    
		String videoPath = mloader.getVideo(id);
		
		File video = new File(videoPath);
		// The video only starts when the file exists; otherwise nothing plays.
		if(video.exists()){
			mVideoView.setVideoURI(Uri.parse(video.getAbsolutePath()));
			
			mVideoView.setOnPreparedListener(mListener);
			
			mVideoView.requestFocus();
			mVideoView.start();
		}else{
			try {
				windowManager.removeView(displayView);
			} catch (Exception e) {
				Log.v(TAG, "Error Removing View", e);
			}
			displayView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Display.getSize arrived in API level 13; on older devices it throws NoSuchMethodError and
	 * the deprecated getWidth and getHeight are used instead.
	 */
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
}
