/*
 * Shows the clips in CLIPS by their resource entry names and turns a tap into the chosen raw
 * resource id, which is either handed back to the caller or passed on to the default-video screen.
 */
package com.dravilix.video.caller.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dravilix.video.caller.R;

/**
 * Lists the built-in clips. A tapped clip goes back as the "rawid" extra when this screen was
 * started for a result; from the launcher it opens the default video screen with that clip.
 */
public class GalleryActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * List positions index this array directly, so its order is both the order shown and the id
	 * each position returns.
	 */
	private static final int[] CLIPS = { R.raw.clip_blue, R.raw.clip_green };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		String[] names = new String[CLIPS.length];
		for (int i = 0; i < CLIPS.length; i++) {
			names[i] = getResources().getResourceEntryName(CLIPS[i]);
		}
		ListView list = (ListView) findViewById(R.id.list_clips);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.putExtra("rawid", CLIPS[position]);
		// Only a caller that used startActivityForResult is set here; MainActivity starts this
		// screen with plain startActivity, so its taps open DetailActivity with the default flag.
		if (getCallingActivity() != null) {
			setResult(RESULT_OK, intent);
		} else {
			intent.setClass(this, DetailActivity.class);
			intent.putExtra("default", true);
			startActivity(intent);
		}
		finish();
	}
}
