/*
 * Turns a text view into a scratch card. An opaque mask bitmap covers the text; it is filled with
 * a stretched drawable on the first draw. Finger strokes erase the mask along a path. A worker
 * thread started in the constructor wakes every 100 ms, and after each finished stroke it counts
 * fully transparent mask pixels. It posts the wiped percentage through a handler to the listener.
 * The touch methods, onDraw and the worker share the path, the mask bitmap, the size fields and
 * the two flags.
 */
package net.zenvotro.component.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class RubberView extends TextView {
	
	private Paint strokePaint;
	private Path path;
	private float lastX;
	private float lastY;
	/**
	 * Set from the measure spec sizes in onMeasure, not from the final layout size; both the mask
	 * bitmap and the worker's pixel scan use them.
	 */
	private int width,height;
	private Bitmap maskBitmap;
	private Paint bitmapPaint;
	private Canvas maskCanvas;
	private int maskColor;
	/**
	 * Set when a stroke ends; cleared when a stroke starts or moves, and by the worker just before
	 * it scans.
	 */
	private boolean needsRefresh;
	private int[] pixels;
	private boolean firstDraw = true;
	private boolean running;
	private int strokeWidth;
	private Thread worker;
	private WipeListener wipeListener;
	private Handler handler;
	// Background task: counts cleared (transparent) pixels and reports the wiped percentage
	private Runnable pixelCounter = new Runnable() {
		@Override
		public void run() {
			while (running) {
				SystemClock.sleep(100);
				if (!needsRefresh) {
					continue;
				}
				needsRefresh = false;
				float pixel = 0;
				int width = RubberView.this.width;
				int height = RubberView.this.height;
				float pixels_total = (float)(width * height);
				Bitmap bmp = maskBitmap;
				if (pixels == null) {
					pixels = new int[width * height];
				}
				bmp.getPixels(pixels, 0, width, 0, 0, width, height);
				for (int i=0; i<width; i++) {
					for (int j=0; j<height; j++) {
						// A cleared pixel has ARGB value 0, which is what the CLEAR stroke leaves
						// behind.
						if (pixels[i+j*width] == 0) {
							pixel++;
						}
					}
				}

				if (pixel > 0 && pixels_total > 0) {
					Message msg = handler.obtainMessage();
					msg.what = 1;
					// For a 200 by 100 mask with 5000 cleared pixels, 5000 * 100 / 20000 gives 25
					// percent.
					msg.arg1 = (int)((pixel*100)/pixels_total);
					handler.sendMessage(msg);
				}
			}
		}
	};
	
	public RubberView(Context context) {
		super(context);
		init(context);
	}
	
	public RubberView(Context context,AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private final void init(Context context) {
		handler = new WipeHandler(this);
		
		maskColor = 0xFFD6D6D6;
		strokeWidth = 50;
		path = new Path();
		bitmapPaint = new Paint();
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		
		running = true;
		worker = new Thread(pixelCounter);
		worker.start();
		
		setGravity(Gravity.CENTER);
	}
	
	private void startStroke(MotionEvent event) {
		needsRefresh = false;
		// Only the path restarts; pixels erased by earlier strokes stay cleared in the bitmap.
		path.reset();
		float x = event.getX();
		float y = event.getY();
		lastX = x;
		lastY = y;
		path.moveTo(x, y);
	}
	
	private boolean continueStroke(MotionEvent event) {
		boolean dirty = false;
		needsRefresh= false;
		
		float x = event.getX();
		float y = event.getY();
		float dx = Math.abs(x-lastX);
		float dy = Math.abs(y-lastY);
		// Moves of under one pixel on both axes are skipped: going from (10, 10) to (10.5, 10.8)
		// adds nothing and returns false, so no redraw happens.
		if (dx >= 1 || dy >= 1) {
			float cX = (x+lastX)/2;
			float cY = (y+lastY)/2;
			path.quadTo(cX, cY, x, y);
			lastX = x;
			lastY = y;
			//磨灰色部分
			dirty = true;
		}
		
		return dirty;
	}
	
	private void endStroke(MotionEvent event) {
		needsRefresh = true;
		running = true;
	}
	
	public void resetMask() {
		path.reset();
		// The CLEAR paint empties the bitmap before the solid color refills it, so the drawable is
		// not restored; maskCanvas exists only after the first onDraw.
		maskCanvas.drawPaint(strokePaint);
		maskCanvas.drawColor(maskColor);
		
		invalidate();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		running = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The mask is built once, at the size stored by onMeasure, and the drawable is stretched
		// to the view's current size.
		if (firstDraw) {
			maskBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
			maskCanvas = new Canvas(maskBitmap);
			
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.component_img_scrape_award_up);// 获取原图  
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			
			int newWidth = getWidth();// 获取新的大小  
			int newHeight = getHeight();
			
			// A 300 by 150 image in a 600 by 300 view gives scales of 2 and 2.
			float scaleWidth = ((float) newWidth) / w;// 计算缩放比例  
			float scaleHeight = ((float) newHeight) / h;
			
			Matrix matrix = new Matrix();// 取得想要缩放的matrix参数  
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);// 得到新的图片  
			
			maskCanvas.drawBitmap(newbm, 0.0f, 0.0f, bitmapPaint);
			
			firstDraw = false;
		}
		
		// The path is erased into the mask on every draw, and then the mask is drawn over the text
		// that super drew.
		maskCanvas.drawPath(path, strokePaint);
		canvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		
		if (w <= 0 || h <= 0) {
			return;
		}
		
		width = w;
		height = h;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		boolean dirty = false;
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startStroke(event);
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			dirty = continueStroke(event);
			consumed = true;
			break;
		case MotionEvent.ACTION_UP:
			endStroke(event);
			consumed = true;
			break;
		default:
			break;
		}
		
		if (dirty) {
			invalidate();
		}
		
		// Down, move and up are always consumed, so the view keeps receiving the rest of the
		// gesture.
		return consumed ? consumed : super.onTouchEvent(event);
	}
	
	public void setMaskColor(int color) {
		maskColor = color;
		resetMask();
	}
	
	public void setOnWipeListener(WipeListener listener) {
		wipeListener = listener;
	}
	
	public void setStrokeWidth(int width) {
		strokeWidth = width;
		strokePaint.setStrokeWidth(strokeWidth);
	}

	public interface WipeListener {
		void onWipeProgress(int percent);
	}
	
	private static class WipeHandler extends Handler {
		
		private WeakReference<RubberView> viewRef;
		
		public WipeHandler(RubberView view) {
			viewRef = new WeakReference<RubberView>(view);
		}
		
		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the view be collected while messages wait in the queue; the
			// message code is not checked, and arg1 is passed on as the percent.
			RubberView view = viewRef.get();
			if (view != null && view.wipeListener != null) {
				int percent = msg.arg1;
				view.wipeListener.onWipeProgress(percent);
			}
		}
	}
}
