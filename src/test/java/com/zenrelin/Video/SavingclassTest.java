/*
 * Runs Savingclass end to end on a real one-second clip that ffmpeg makes in a temporary folder,
 * then checks what is left in Video_Blur on external storage. Each render starts the activity with
 * the clip's path and the extras under test. It then alternates 100 ms of main-looper idling with
 * 100 ms of real sleep until VideoPlay is started. Output is read back with ffprobe and a
 * one-pixel ffmpeg crop. Failures are checked through the toast text and the absence of any
 * started activity.
 */
package com.zenrelin.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Renders with Debian's ffmpeg through LoadJNI, as the app does, on a one-second video. */
@RunWith(RobolectricTestRunner.class)
public class SavingclassTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File input;
	File folder;

	@Before
	public void makeVideo() throws Exception {
		input = new File(tmp.getRoot(), "in.mp4");
		// lavfi's testsrc generates a 320x240 pattern at 10 frames per second, so -t 1 keeps ten
		// frames.
		run("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1", "-pix_fmt", "yuv420p", input.getPath());
		// Only the path is built here. The rotation test counts exactly one entry in this folder,
		// which holds only if the folder starts each test empty.
		folder = new File(Environment.getExternalStorageDirectory(), "Video_Blur");
	}

	@Test
	public void blurRenderOpensVideoPlayOnASquareFile() throws Exception {
		File made = render(new Intent().putExtra("blurvalue", 8));
		assertEquals(folder, made.getParentFile());
		assertTrue(made.getName().startsWith("video"));
		// csv=p=0 prints bare values, so width and height come back as the single string
		// "1080,1080".
		assertEquals("1080,1080", probe(made, "v:0", "stream=width,height"));
		assertFalse(new File(folder, "temp.mp4").exists());
	}

	@Test
	public void colourRenderPutsTheVideoOnTheChosenColour() throws Exception {
		// assertTomato samples the top-left corner, which lies on the plain canvas rather than on
		// the video.
		assertTomato(render(new Intent().putExtra("blurboolean", false).putExtra("colorcheck", 5)));
	}

	@Test
	public void musicIsAddedAndCutAtTheVideosEnd() throws Exception {
		File music = new File(tmp.getRoot(), "music.wav");
		run("ffmpeg", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", music.getPath());
		// Without registered media info the shadow player rejects the source, and the failure test
		// relies on that for none.wav.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The shadow retriever knows only the metadata added here, so temp.mp4 is given the clip's
		// 1000 ms duration before it is written.
		ShadowMediaMetadataRetriever.addMetadata(new File(folder, "temp.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		File made = render(new Intent().putExtra("music", true).putExtra("audiopath", music.getPath()));
		assertEquals("audio", probe(made, "a:0", "stream=codec_type"));
		// format=duration is the container's length, audio included, so three seconds of uncut
		// music would push it near 3.
		assertTrue(Double.parseDouble(probe(made, "v:0", "format=duration")) < 1.5);
		assertFalse(new File(folder, "temp.mp4").exists());
	}

	@Test
	public void rotationOpensTheRotatedCopyAndDeletesTheOther() throws Exception {
		File made = render(new Intent().putExtra("blurboolean", false).putExtra("colorcheck", 5).putExtra("rotation", 90));
		// The capital V tells the rotated copy apart from a "video" file. With one entry left in
		// the folder, the other copy must have been deleted.
		assertTrue(made.getName().startsWith("Video"));
		assertEquals(1, folder.list().length);
		assertTomato(made);
	}

	@Test
	public void withoutAPathNothingIsRendered() throws Exception {
		Savingclass screen = Robolectric.setupActivity(Savingclass.class);
		// No pathvideo extra is set, so after idling the screen must have toasted, started nothing
		// and made no folder.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Cannot get the path of video!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(folder.exists());
	}

	@Test
	public void aFailedRenderSaysSoAndOpensNothing() throws Exception {
		// The music cannot be opened
		assertFails(new Intent().putExtra("music", true).putExtra("audiopath", new File(tmp.getRoot(), "none.wav").getPath()));
		// blurvalue 5 runs no command, so there is no video to add the music to
		File music = new File(tmp.getRoot(), "music.wav");
		// This time the music has media info, so the failure has to come from the missing video.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		assertFails(new Intent().putExtra("music", true).putExtra("audiopath", music.getPath()).putExtra("blurvalue", 5));
	}

	private void assertFails(Intent extras) throws Exception {
		// Without this reset, a toast from an earlier start in the same test would end the wait
		// below at once.
		ShadowToast.reset();
		Savingclass screen = start(extras);
		// Waits up to 100 rounds of idling and sleeping, and stops as soon as any toast appears.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		assertEquals("Cannot create the video!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	// Starts Savingclass on the input video as the app does.
	private Savingclass start(Intent extras) {
		// setClass makes the extras Intent explicit for Savingclass, and every start uses the same
		// generated clip.
		extras.setClass(RuntimeEnvironment.getApplication(), Savingclass.class).putExtra("pathvideo", input.getPath());
		return Robolectric.buildActivity(Savingclass.class, extras).setup().get();
	}

	// Starts Savingclass and waits for it to open VideoPlay; returns file_dir.
	private File render(Intent extras) throws Exception {
		Savingclass screen = start(extras);
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				assertEquals(VideoPlay.class.getName(), next.getComponent().getClassName());
				// Savingclass passes value 1, and VideoPlayTest shows that with 1, back deletes a
				// file that was not saved with done.
				assertEquals(1, next.getIntExtra("value", 0));
				File made = new File(next.getStringExtra("file_dir"));
				assertTrue(made.exists());
				return made;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("VideoPlay was not opened");
	}

	// The top left corner lies on the canvas, tomato being (255, 99, 71); black if rotated wrongly.
	private static void assertTomato(File video) throws Exception {
		// Crops the top-left 8x8 block of the first frame and scales it to one pixel, so the three
		// rgb24 bytes give roughly that block's colour.
		byte[] rgb = run("ffmpeg", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-vf", "crop=8:8:0:0,scale=1:1",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-");
		int[] tomato = { 255, 99, 71 };
		for (int c = 0; c < 3; c++) {
			// Java bytes are signed, so & 0xff turns -1 back into 255. The tolerance of 12 allows
			// for loss in the YUV encoding.
			assertEquals(tomato[c], rgb[c] & 0xff, 12);
		}
	}

	private static String probe(File video, String stream, String entries) throws Exception {
		return new String(run("ffprobe", "-v", "error", "-select_streams", stream, "-show_entries", entries, "-of", "csv=p=0",
				video.getPath())).trim();
	}

	private static byte[] run(String... command) throws Exception {
		// stderr is discarded, so a tool that writes a lot there cannot fill that pipe and stall;
		// only stdout is read.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// ffmpeg gets an empty stdin, so a question about overwriting or a key read cannot block
		// it.
		process.getOutputStream().close();
		byte[] out = process.getInputStream().readAllBytes();
		// A nonzero exit fails the test here, so probe and assertTomato never parse the output of
		// a failed run.
		assertEquals(0, process.waitFor());
		return out;
	}
}
