/*
 * Start screen. On creation it prepares the output folder and wires two buttons: one asks the
 * system for any video through ACTION_GET_CONTENT, and the other opens GalleryActivity. A picked
 * video's Uri is turned into a file path, stored in the static m_strVideo and followed by
 * WorkActivity; any other outcome leaves m_strVideo as it was.
 */
package com.CalmeTra.jabjab_gif_keyboard;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity {

	/**
	 * The request code that onActivityResult matches to recognise the picker's result.
	 */
	static final int REQUEST_VIDEO = 1;

	/**
	 * The chosen video's file path; "" until one is chosen.
	 */
	public static String m_strVideo = "";

	Button m_btnPick;
	Button m_btnGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// MainActivityTest expects this call to create Utils.OUT_FOLDER_PATH.
		Utils.initWorkspace();

		m_btnPick = (Button)findViewById(R.id.btn_pick);
		m_btnPick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("video/*");
				startActivityForResult(intent, REQUEST_VIDEO);
			}
		});
		m_btnGallery = (Button)findViewById(R.id.btn_gallery);
		m_btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, GalleryActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result returns before m_strVideo is touched.
		if (requestCode != REQUEST_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		String strPath = getVideoPath(data.getData());
		// A Uri that MediaStore cannot resolve keeps the previous video and opens nothing.
		if (strPath == null)
			return;
		m_strVideo = strPath;
		startActivity(new Intent(this, WorkActivity.class));
	}

	/**
	 * A file: Uri gives its path; a content: Uri gives MediaStore's DATA column.
	 */
	String getVideoPath(Uri uri)
	{
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String strPath = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null, null, null);
		// A null cursor, or a cursor with no rows, yields null.
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				strPath = cursor.getString(0);
			cursor.close();
		}
		return strPath;
	}
}
