/*
 * Shows a blurred copy of a playing video's current frame as this view's background. startDrawBg
 * starts a worker thread that, while the player reports playing, posts drawCurrent to the
 * handler's thread every 100 ms. drawCurrent grabs the TextureView frame, scales it, blurs it
 * through Blur1 with strength mBlur, sets it as the background and requests a redraw. onDraw then
 * paints the same bitmap stretched over mBgDst. setBlur changes the strength and redraws at once.
 */
package com.zenrelin.Video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.ImageView;

@SuppressLint("NewApi")
public class VideoBlurBgImageView extends ImageView {

	private final Rect mBgDst = new Rect();
	private Bitmap mBluredBackground;// 模糊背景位图
	private int mBlur = 18;// 模糊系数
	private Matrix matrix;
	/**
	 * Created without a looper argument, so it posts to the thread that constructs the view, and
	 * drawCurrent runs there.
	 */
	private Handler mHandler = new Handler();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Matrix blurMatrix;
	int width,height;
	public VideoBlurBgImageView(Context context,Activity act) {
		super(context);
		init();
	}

	public VideoBlurBgImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoBlurBgImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VideoBlurBgImageView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	/**
	 * Size comes from static fields of FirstPage, read once at construction; width is also used as
	 * the height of the scaled frame.
	 */
	private void init() {
		
		height=FirstPage.height;
		width=FirstPage.width;
		
	}

	public void drawCurrent(final MediaPlayer mediaPlayer, final TextureView textureView) {


		// 模糊背景数据处理
		Bitmap original = textureView.getBitmap();
		// getBitmap gives null when the texture has no frame yet, and then that tick only requests
		// a redraw.
		if(original!=null)
   		 {	
			// 目标大小
			if (mBgDst.isEmpty()) {
				// Set only once; if the view is not measured yet the rect stays empty and is set
				// again on the next frame.
				mBgDst.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
			}
			
				// Scaled to a width-by-width square before blurring; for example, a width of 720
				// gives a 720x720 bitmap whatever the video's aspect.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, width, width, true);
				
				// 模糊处理	
				mBluredBackground = Blur1.blur(getContext(),scaledBitmap, mBlur);
			
				
				 setBackground(new BitmapDrawable(getResources(),mBluredBackground));
				if (blurMatrix == null) {
					blurMatrix = getBitmapCenterFillMatrix(mBluredBackground, mBgDst, 0);
				}
			}
						
			postInvalidate();
		

	}

	/**
	 * Scales, then centres, then rotates about the mapped bitmap centre. The ratios are int
	 * divisions: a 1080x1920 rect over a 540x540 bitmap gives 2 and 3, so scale is 3 and the
	 * translation is (-270, 150).
	 */
	public Matrix getBitmapCenterFillMatrix(Bitmap b, Rect vRect, float rotation) {
		float bw = b.getWidth();
		float bh = b.getHeight();
		float[] xy = { bw / 2, bh / 2 };
		float[] rxy = xy.clone();
		float scale = 0f;
		if (vRect.width() / b.getWidth() > vRect.height() / b.getHeight()) {
			scale = vRect.width() / b.getWidth();
		} else {
			scale = vRect.height() / b.getHeight();
		}
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postTranslate((vRect.width() - bw * scale) / 2f, (vRect.height() - bh * scale) / 2f);
		m.mapPoints(rxy, xy);
		m.postRotate(rotation, rxy[0], rxy[1]);
		return m;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBluredBackground != null) {
			// A null source rect draws the whole blurred bitmap scaled into mBgDst.
			canvas.drawBitmap(mBluredBackground, null, mBgDst, mPaint);
		}
		if (matrix != null) {
			canvas.drawBitmap(mBluredBackground, matrix, mPaint);
		}
	}

	// 设置模糊系数
	public void setBlur(int blur, MediaPlayer mediaPlayer, TextureView textureView) {
		mBlur = blur;
		drawCurrent(mediaPlayer, textureView);
	}

	// 开启背景渲染线程
	public void startDrawBg(final MediaPlayer mediaPlayer, final TextureView textureView) {
		new Thread(new Runnable() {
			public void run() {
				// While the video plays, the current frame is drawn on the UI thread ten times a
				// second; the thread ends when playback stops.
				while (mediaPlayer.isPlaying()) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							drawCurrent(mediaPlayer, textureView);
						}
					});
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}

}
