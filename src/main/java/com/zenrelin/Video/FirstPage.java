/*
 * Starts the app by recording the display size in static fields that other screens read. The
 * select button opens the system video picker, and the my-videos button opens VideoFolder. When
 * the picker returns, the chosen content URI is resolved through the media store to a file path,
 * and Savingclass is started with that path under "pathvideo".
 */
package com.zenrelin.Video;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The launcher. Keeps the display size for the other screens, picks a video to render and opens
 * the list of rendered videos.
 */
public class FirstPage extends Activity {

	/**
	 * These are static, so they hold the size measured by the latest onCreate and stay 0 until a
	 * FirstPage has been created.
	 */
	public static int width,height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstpage);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		findViewById(R.id.select).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), 1);
			}
		});
		findViewById(R.id.myvideos).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstPage.this, VideoFolder.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick comes back with RESULT_CANCELED or null data, and then nothing is
		// started.
		if (resultCode == RESULT_OK && data != null)
		{
			// The query asks only for the DATA column, so cursor.getString(0) below is that file
			// path.
			Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Video.Media.DATA }, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					Intent i = new Intent(this, Savingclass.class);
					i.putExtra("pathvideo", cursor.getString(0));
					startActivity(i);
				}
				cursor.close();
			}
		}
	}
}
