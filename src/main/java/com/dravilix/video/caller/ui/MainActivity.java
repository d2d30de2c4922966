/*
 * Lists the phone's contacts sorted by display name and opens DetailActivity for a tapped one,
 * passing its id, lookup key and name as extras. A button opens the clip gallery for the default
 * video, and two check boxes mirror and write the PreferencesManager flags. The boxes are
 * refreshed from the preferences in every onResume, so changes made on other screens show on
 * return.
 */
package com.dravilix.video.caller.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.dravilix.video.caller.PreferencesManager;
import com.dravilix.video.caller.R;

/**
 * The launcher screen: the phone's contacts, the entry for the default video for all contacts,
 * and the two flags kept by PreferencesManager.
 */
public class MainActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	private CheckBox mDefaultVideo;
	private CheckBox mDefaultRingtone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mDefaultVideo = (CheckBox) findViewById(R.id.chk_default_video);
		mDefaultRingtone = (CheckBox) findViewById(R.id.chk_default_ringtone);
		mDefaultVideo.setOnCheckedChangeListener(this);
		mDefaultRingtone.setOnCheckedChangeListener(this);

		// Column order matters: onItemClick reads each row by index 0, 1 and 2.
		String[] projection = { Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME };
		Cursor cursor = managedQuery(Contacts.CONTENT_URI, projection, null, null,
				Contacts.DISPLAY_NAME);
		ListView list = (ListView) findViewById(R.id.list_contacts);
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
				cursor, new String[] { Contacts.DISPLAY_NAME },
				new int[] { android.R.id.text1 }, 0));
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on return, since the default screen's Set turns the default video on.
		mDefaultVideo.setChecked(PreferencesManager.isDefaultVideoSet(this));
		// setChecked fires onCheckedChanged when the state differs, which only writes back the
		// value just read.
		mDefaultRingtone.setChecked(PreferencesManager.isDefaultRingtoneSet(this));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mDefaultVideo) {
			PreferencesManager.setDefaultVideo(this, isChecked);
		} else {
			PreferencesManager.setPlayDefaultRingtone(this, isChecked);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the default-video button is handled; any other click does nothing.
		if (v.getId() == R.id.btn_default_video) {
			startActivity(new Intent(this, GalleryActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor) parent.getItemAtPosition(position);
		Intent intent = new Intent(this, DetailActivity.class);
		intent.putExtra("_ID", cursor.getString(0));
		intent.putExtra("_KEY", cursor.getString(1));
		intent.putExtra("_NAME", cursor.getString(2));
		startActivity(intent);
	}
}
