/*
 * Tests VideoFolder against Video_Blur on Robolectric's external storage. The cases cover listing
 * files by name, the hint toast for a missing or empty folder, and opening VideoPlay on a tap.
 * They also cover deleting on a long press only after the dialog's positive button, and removing a
 * whole folder tree. Files are created empty before the activity is set up, so they are there when
 * the screen builds its list.
 */
package com.zenrelin.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoFolderTest {

	File folder;

	@Before
	public void setUp() {
		folder = new File(Environment.getExternalStorageDirectory(), "Video_Blur");
	}

	private VideoFolder withFiles(String... names) throws Exception {
		// The folder is made even when no names are given, so the empty case differs from the
		// missing one.
		folder.mkdirs();
		for (String name : names) {
			new File(folder, name).createNewFile();
		}
		return Robolectric.setupActivity(VideoFolder.class);
	}

	private String rowText(VideoFolder screen, int position) {
		// A fresh row from the adapter gives the text that the list would show at that position.
		View row = screen.adapter.getView(position, null, screen.listView);
		return ((TextView) row.findViewById(R.id.textslide)).getText().toString();
	}

	@Test
	public void listsEachFileByName() throws Exception {
		VideoFolder screen = withFiles("video1.mp4");
		assertEquals(1, screen.listView.getAdapter().getCount());
		assertEquals("video1.mp4", rowText(screen, 0));
	}

	@Test
	public void aMissingOrEmptyFolderShowsTheHint() throws Exception {
		String hint = RuntimeEnvironment.getApplication().getString(R.string.firstly_create);
		// Nothing has created the folder yet, so this is the missing case. The same hint is then
		// expected for an existing empty folder.
		assertEquals(0, Robolectric.setupActivity(VideoFolder.class).listView.getAdapter().getCount());
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		// The reset keeps the second check from passing on the first toast.
		ShadowToast.reset();
		assertEquals(0, withFiles().listView.getAdapter().getCount());
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapPlaysTheFileAsSaved() throws Exception {
		VideoFolder screen = withFiles("video1.mp4");
		// The clicked view is null, so the listener has to work from the position alone.
		screen.listView.performItemClick(null, 0, 0);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(VideoPlay.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(folder, "video1.mp4").getPath(), play.getStringExtra("file_dir"));
		// VideoPlayTest shows that with value 2 VideoPlay hides done and keeps the file on back.
		assertEquals(2, play.getIntExtra("value", 0));
	}

	@Test
	public void aLongPressDeletesOnlyOnOk() throws Exception {
		VideoFolder screen = withFiles("video1.mp4");
		View row = screen.adapter.getView(0, null, screen.listView);
		// The listener is called directly with a row built by the adapter, and each press opens a
		// new dialog.
		screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, row, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.deleted), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs whatever the button click posted before the file and count are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(folder, "video1.mp4").exists());
		assertEquals(1, screen.listView.getAdapter().getCount());

		screen.listView.getOnItemLongClickListener().onItemLongClick(screen.listView, row, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(folder, "video1.mp4").exists());
		// The count drops to 0, so the list is refreshed as well as the file deleted.
		assertEquals(0, screen.listView.getAdapter().getCount());
	}

	@Test
	public void deleteFolderRemovesItsFilesAndSubfolders() throws Exception {
		// A nested folder holding its own file checks that deletion reaches subfolders before the
		// top folder is removed.
		File inner = new File(folder, "inner");
		inner.mkdirs();
		new File(inner, "a.mp4").createNewFile();
		new File(folder, "b.mp4").createNewFile();
		VideoFolder.deleteFolder(folder);
		assertFalse(folder.exists());
	}
}
