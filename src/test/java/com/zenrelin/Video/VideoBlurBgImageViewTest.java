/*
 * Tests VideoBlurBgImageView against a TextureView subclass whose getBitmap returns a square frame
 * built in setUp, black on the left half and white on the right. The blur test reads how grey the
 * background becomes just past that edge. The matrix test reads scale and translation values. The
 * drawing-loop test counts getBitmap calls while the shadow player is started and then paused.
 */
package com.zenrelin.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoBlurBgImageViewTest {

	// Stands in for the device's renderer: returns a frame made here, and counts the calls.
	static class Frames extends TextureView {
		/**
		 * When this is null, getBitmap returns nothing, which the first test uses to check that no
		 * background is set.
		 */
		Bitmap frame;
		/**
		 * Counts the calls, so the test can see the redraw loop run and then stop.
		 */
		int taken;

		Frames(Context context) {
			super(context);
		}

		@Override
		public Bitmap getBitmap() {
			taken++;
			return frame;
		}
	}

	VideoBlurBgImageView view;
	Frames texture;

	@Before
	public void setUp() {
		// FirstPage is set up first because its onCreate fills FirstPage.width, which sizes the
		// frame here.
		FirstPage page = Robolectric.setupActivity(FirstPage.class);
		view = new VideoBlurBgImageView(page, (AttributeSet) null);
		texture = new Frames(page);
		// Black on the left half, white on the right: a sharp edge down the middle.
		int w = FirstPage.width;
		texture.frame = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		texture.frame.eraseColor(Color.WHITE);
		for (int y = 0; y < w; y++) {
			for (int x = 0; x < w / 2; x++) {
				texture.frame.setPixel(x, y, Color.BLACK);
			}
		}
	}

	// Brightness of the background just right of the edge.
	private int nearEdge() {
		Bitmap bg = ((BitmapDrawable) view.getBackground()).getBitmap();
		// Samples eight pixels right of the edge at mid-height. Without blur this pixel would be
		// pure white, 255.
		return Color.red(bg.getPixel(FirstPage.width / 2 + 8, FirstPage.width / 2));
	}

	@Test
	public void drawCurrentSetsABlurredBackgroundAndSetBlurSoftensMore() {
		Bitmap frame = texture.frame;
		texture.frame = null;
		view.drawCurrent(null, texture);
		assertNull(view.getBackground());

		texture.frame = frame;
		view.drawCurrent(null, texture);
		int blur18 = nearEdge();
		assertTrue(blur18 > 0 && blur18 < 255);
		view.setBlur(40, null, texture);
		// A blur of 40 pulls more black across the edge, so the same sample comes out darker.
		assertTrue(nearEdge() < blur18);
	}

	@Test
	public void centerFillMatrixScalesByWholeRatioAndCentres() {
		// A 100x100 bitmap goes into a 250x250 rect. The ratio 2.5 is kept as the whole number 2,
		// and the scaled 200 px width leaves (250 - 200) / 2 = 25 on each side.
		Matrix m = view.getBitmapCenterFillMatrix(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), new Rect(0, 0, 250, 250), 0);
		float[] values = new float[9];
		m.getValues(values);
		assertEquals(2f, values[Matrix.MSCALE_X], 0f);
		assertEquals(25f, values[Matrix.MTRANS_X], 0f);
	}

	@Test
	public void startDrawBgRedrawsWhilePlayingAndStopsAfter() throws Exception {
		MediaPlayer player = new MediaPlayer();
		shadowOf(player).setState(ShadowMediaPlayer.State.STARTED);
		view.startDrawBg(player, texture);
		// Redraws need both real time and main-looper idling here, so the test alternates them
		// until three frames are taken or about five seconds pass.
		for (int i = 0; i < 100 && texture.taken < 3; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(texture.taken >= 3);
		shadowOf(player).setState(ShadowMediaPlayer.State.PAUSED);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// After the pause has had 300 ms to settle, the count must not move over a further 300 ms.
		int taken = texture.taken;
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(taken, texture.taken);
	}
}
