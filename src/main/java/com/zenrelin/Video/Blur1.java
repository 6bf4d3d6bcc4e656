package com.zenrelin.Video;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur in plain Java: each pixel becomes the average of its neighbours within radius, taken
 * along the rows and then along the columns.
 */
public class Blur1 {

	public static Bitmap blur(Context context, Bitmap image, int radius) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		pixels = average(average(pixels, w, h, radius, 1, 0), w, h, radius, 0, 1);
		Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		blurred.setPixels(pixels, 0, w, 0, 0, w, h);
		return blurred;
	}

	// Averages each pixel with the ones up to radius steps away in the direction (dx, dy) and
	// against it, leaving out those beyond the edge.
	private static int[] average(int[] src, int w, int h, int radius, int dx, int dy) {
		int[] out = new int[src.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, r = 0, g = 0, b = 0, n = 0;
				for (int k = -radius; k <= radius; k++) {
					int xx = x + k * dx, yy = y + k * dy;
					if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
						int p = src[yy * w + xx];
						a += p >>> 24;
						r += (p >> 16) & 0xff;
						g += (p >> 8) & 0xff;
						b += p & 0xff;
						n++;
					}
				}
				out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}
}
