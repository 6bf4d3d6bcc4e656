/*
 * Tests VideoPlay on an empty video1.mp4 in Video_Blur, opened with the value extra that
 * Savingclass (1) or VideoFolder (2) passes. With 1, done inserts a media-store row and back then
 * keeps the file, while back without done deletes it. With 2, done is hidden and back keeps the
 * file. Sharing goes through a FileProvider content URI. The app buttons send only to a package
 * that the shadow package manager reports as installed.
 */
package com.zenrelin.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

	File file;

	@Before
	public void makeFile() throws Exception {
		// FileProvider keeps each authority's roots for good, while each test has storage of its own.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		File folder = new File(Environment.getExternalStorageDirectory(), "Video_Blur");
		folder.mkdirs();
		file = new File(folder, "video1.mp4");
		// Empty content is enough, because ShadowVideoView does not decode it and the tests look
		// only at paths, rows and whether the file exists.
		file.createNewFile();
	}

	private VideoPlay open(int value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlay.class)
				.putExtra("file_dir", file.getPath()).putExtra("value", value);
		return Robolectric.buildActivity(VideoPlay.class, intent).setup().get();
	}

	@Test
	public void playsTheFileAndRestartsOnPlay() {
		VideoPlay screen = open(1);
		ShadowVideoView video = shadowOf(screen.video);
		// ShadowVideoView records the path and a state constant instead of playing.
		assertEquals(file.getPath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		screen.video.pause();
		screen.play.performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		assertNull(screen.media);
		// media stays null until the prepared listener runs, and it is set even when the listener
		// is handed a null player.
		video.getOnPreparedListener().onPrepared(null);
		assertNotNull(screen.media);
	}

	@Test
	public void doneSavesToMediaStoreAndBackKeepsASavedFile() {
		VideoPlay screen = open(1);
		screen.done.performClick();
		// Reads the first insert that the shadow resolver recorded. It carries the file path, with
		// the file's lastModified time as DATE_TAKEN.
		ContentValues row = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(file.getPath(), row.getAsString(MediaStore.Video.Media.DATA));
		assertEquals(file.lastModified(), (long) row.getAsLong(MediaStore.Video.Media.DATE_TAKEN));
		assertEquals("Save", ShadowToast.getTextOfLatestToast());
		// After done, back finishes the screen without deleting the file.
		screen.back.performClick();
		assertTrue(screen.isFinishing());
		assertTrue(file.exists());
	}

	@Test
	public void backDeletesOnlyAnUnsavedFile() {
		VideoPlay saved = open(2);
		assertEquals(View.INVISIBLE, saved.done.getVisibility());
		saved.onBackPressed();
		assertTrue(file.exists());

		// A new screen on the same file with value 1 and no done deletes the file through back.
		open(1).back.performClick();
		assertFalse(file.exists());
	}

	@Test
	public void shareSendsTheFilesContentUri() {
		VideoPlay screen = open(1);
		screen.share.performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		// The authority com.zenrelin.Video.myfileprovider and the root name Video_Blur map the
		// file to this content URI.
		assertEquals(contentUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The read grant lets the receiving app open the content URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The hashtag text goes along as EXTRA_TEXT.
		assertEquals("#PhotoSlideGram", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void appButtonsSendOnlyToAnInstalledApp() {
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Only this one package is installed, so the other two app buttons must start nothing.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
		VideoPlay screen = open(1);
		assertIcon(R.drawable.facebook, screen.facebook);
		assertIcon(R.drawable.instagram1, screen.instagram);
		assertIcon(R.drawable.twitter1, screen.twitter);

		screen.instagram.performClick();
		screen.twitter.performClick();
		// peek leaves the queue as it is, so the send from the next click is the one read below.
		assertNull(shadowOf(screen).peekNextStartedActivity());
		screen.facebook.performClick();
		Intent send = shadowOf(screen).getNextStartedActivity();
		// The send is aimed at the installed package directly, not wrapped in a chooser, and it
		// carries the same content URI.
		assertEquals("com.facebook.katana", send.getPackage());
		assertEquals(contentUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	private Uri contentUri() {
		return Uri.parse("content://com.zenrelin.Video.myfileprovider/Video_Blur/video1.mp4");
	}

	private static void assertIcon(int id, ImageButton button) {
		// getCreatedFromResId gives the drawable resource id that the shadow recorded when the
		// icon was loaded.
		assertEquals(id, shadowOf(button.getDrawable()).getCreatedFromResId());
	}
}
