/*
 * Lists recorded videos from the database and hands the paths to AlbumAdapter, after first
 * deleting rows whose files no longer exist. Leaving by the toolbar arrow or the back button sends
 * SHOW to FloatingViewService, so the floating controls come back.
 */
package com.example.screenrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import perekam.video.android.R;

public class AlbumActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.album);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		initView();
	}

	private void initView() {
		ListView mListView = (ListView) findViewById(R.id.list_album);

		DatabaseHelper mDatabaseHelper = new DatabaseHelper(this);

		ArrayList<String> listPath = mDatabaseHelper.getVideo();

		// Remove if video doesn't exist
		for (int i = 0; i < listPath.size(); i++) {
			File file = new File(listPath.get(i));
			if (!file.exists())
				mDatabaseHelper.delete(listPath.get(i));
		}
		// The loop above only deletes database rows and leaves listPath unchanged, so the list is
		// read again to drop those paths.
		listPath = mDatabaseHelper.getVideo();

		// With no saved videos no adapter is set, and the list stays blank.
		if (listPath.size() > 0)
			mListView.setAdapter(new AlbumAdapter(this, listPath));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent(this, FloatingViewService.class);
		intent.setAction("SHOW");
		startService(intent);
	}
}
