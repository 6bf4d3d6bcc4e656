/*
 * Drives FirstPage under Robolectric. One test checks the display size copied into the static
 * fields and the launch of VideoFolder. The other follows a pick through a cancelled result and
 * then a successful one. For the successful result, the shadow content resolver is given a one-row
 * cursor for a media URI so the path lookup has a row to return.
 */
package com.zenrelin.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirstPageTest {

	@Test
	public void startsWithTheDisplaySizeAndOpensMyVideos() {
		FirstPage page = Robolectric.buildActivity(FirstPage.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		DisplayMetrics metrics = page.getResources().getDisplayMetrics();
		// The activity read these metrics through the window manager, and here they must match the
		// resources' metrics.
		assertEquals(metrics.widthPixels, FirstPage.width);
		assertEquals(metrics.heightPixels, FirstPage.height);

		page.findViewById(R.id.myvideos).performClick();
		assertEquals(VideoFolder.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aPickedVideoStartsSavingclassWithItsPath() {
		FirstPage page = Robolectric.setupActivity(FirstPage.class);
		ShadowActivity shadow = shadowOf(page);
		page.findViewById(R.id.select).performClick();
		Intent pick = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// A cancelled result with null data must start nothing, so no next activity is queued.
		shadow.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());

		Uri video = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "7");
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Arrays.asList(MediaStore.Video.Media.DATA));
		row.setResults(new Object[][] { { "/sdcard/DCIM/clip.mp4" } });
		// The cursor is registered for exactly the URI that is set as the result data below, so
		// the activity's query finds this row.
		shadowOf(page.getContentResolver()).setCursor(video, row);
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		Intent started = shadow.getNextStartedActivity();
		assertEquals(Savingclass.class.getName(), started.getComponent().getClassName());
		// The path comes from the cursor's first column, not from the URI.
		assertEquals("/sdcard/DCIM/clip.mp4", started.getStringExtra("pathvideo"));
	}
}
