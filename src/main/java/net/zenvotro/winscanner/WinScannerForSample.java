/*
 * Runs a barcode scanning activity. onCreate reads the layout, accepted formats and
 * finishOnSuccess from the intent extras, then sets up the decoder, camera manager, surface
 * callback and a receiver for the start broadcast. The camera is opened by the dispatcher's
 * onReady after 'resume' and 'surface' signals, or directly by surfaceChanged or a start
 * broadcast. Each requested frame is decoded in a ThreadUtils task, whose onPostExecute either
 * passes the result to handleResult or requests the next frame. When certain formats are accepted,
 * the task switches binarizers from one frame to the next.
 */
package net.zenvotro.winscanner;

import net.zenvotro.winbase.ScannerConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.ThreadUtils;
import net.zenvotro.winbase.util.ThreadUtils.TaskCallback;
import net.zenvotro.winscanner.ScanEventDispatcher.ScanListener;
import net.zenvotro.winscanner.old.CameraManager;
import net.zenvotro.winscanner.old.CameraManager.CameraPreviewCallback;
import net.zenvotro.winscanner.old.ResultPointRecorder;
import net.zenvotro.winscanner.ViewfinderView;

public class WinScannerForSample extends Activity implements
		SurfaceHolder.Callback {

	static final String TAG = WinScannerForSample.class.getSimpleName();

	private SurfaceView surfacePreview;
	CameraManager cameraManager;
	MultiFormatReader decoder;
	private Activity activity;
	private ScanEventDispatcher lifecycleHelper;
	private ViewfinderView viewfinderView;
	/**
	 * Stays false only without extras; otherwise onCreate reads "scan.finishOnSuccess" with a
	 * default of true.
	 */
	private boolean finishOnSuccess = false;
	/**
	 * Set by the first accepted result so handleResult acts once; cleared whenever the camera is
	 * opened or scanning resumes.
	 */
	private volatile boolean resultHandled = false;
	private boolean scanning = false;
	private View scanLineView;
	/**
	 * Accepted formats; an empty set accepts any decoded format and never turns on binarizer
	 * switching.
	 */
	Set<BarcodeFormat> scanFormats = EnumSet.noneOf(BarcodeFormat.class);
	private int lastViewWidth = 0;

	/**
	 * Lets onResume signal 'surface' for a surface that was ready before the resume.
	 */
	private volatile boolean surfaceReady = false;
	private boolean resumed = false;
	/**
	 * Created and registered in onCreate only when extras exist; onDestroy unregisters it under
	 * the same condition.
	 */
	private BroadcastReceiver scanStartReceiver;

	/**
	 * Returns at once if the camera is already open. Otherwise it installs the frame callback,
	 * opens the driver on the preview surface, and starts the line animation and the frame loop. A
	 * -1 from openDriver reports missing autofocus support and finishes with RESULT_CANCELED.
	 */
	private void openCamera(boolean autoFocus) throws IOException {
		resultHandled = false;
		if (cameraManager.isOpen()) {
			return;
		}

		cameraManager.setPreviewCallback(previewCallback);
		viewfinderView.clearResultBitmap();
		if (cameraManager.openDriver(autoFocus, surfacePreview) == -1) {
			ToastHelper.showMessage(this, R.string.winscanner_camera_not_support_autofocus);
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		resumeScanning();
		scanning = true;
		resultHandled = false;
		startLineAnimation();
		if (cameraManager != null && cameraManager.isOpen()) {
			cameraManager.requestPreviewFrame();
		}

		Logger.debugObjects("", "open camera");
	}

	/**
	 * Stops the line and closes the camera after a result, so no further frames are decoded.
	 */
	private void resetScanner() {
		scanLineView.clearAnimation();
		stopScanning();
	}

	/**
	 * Restarts the loaded animation each time it ends, only while both resumed and scanning are
	 * true.
	 */
	private void startLineAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.winscanner_line_move);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (resumed == true && scanning == true) {
					scanLineView.startAnimation(animation);
				}
			}
		});
		scanLineView.startAnimation(animation);
	}

	private void showCameraError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.winscanner_app_name));
		builder.setMessage(getString(R.string.winscanner_msg_camera_framework_bug));
		builder.setPositiveButton(R.string.winscanner_camera_result_ok, new FinishListener(this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	/**
	 * Clears resultHandled so the next accepted decode is reported, restarts the line and requests
	 * one frame if the camera is open.
	 */
	public void resumeScanning() {
		Logger.debugObjects("", "resumeScanning");
		scanning = true;
		resultHandled = false;
		startLineAnimation();
		if (cameraManager != null && cameraManager.isOpen()) {
			cameraManager.requestPreviewFrame();
		}
	}

	/**
	 * Drops every call after the first until scanning is re-armed. The first call closes the
	 * camera and broadcasts the text and JPEG bytes to this package only. With finishOnSuccess it
	 * also returns them as RESULT_OK and finishes.
	 */
	void handleResult(String content, byte[] output) {
		Logger.debugObjects(TAG, "Scan Result: " + content);
		if (!resultHandled) {
			resultHandled = true;
			scanning = false;
			resetScanner();

            Intent broadcast = new Intent("net.zenvotro.scan.result");
            broadcast.setPackage(getPackageName());
            broadcast.putExtra("content", content);
            broadcast.putExtra("bitmap", output);

			sendBroadcast(broadcast);
			if (finishOnSuccess) {
				Intent data = new Intent();
                data.putExtra("content", content);
                data.putExtra("bitmap", output);
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	public void startScan(boolean autoFocus) {
		stopScanning();
		try {
			openCamera(autoFocus);
		} catch (Exception e) {
			Logger.timeTraceArgs(TAG, e.getMessage());
			showCameraError();
		}
	}

	/**
	 * Requires cameraManager, which onCreate creates only when extras exist; the callback is
	 * detached before the driver closes.
	 */
	public void stopScanning() {
		cameraManager.setPreviewCallback(null);
		cameraManager.closeDriver();
	}

	final private CameraPreviewCallback previewCallback = new CameraPreviewCallback() {
		// Shared by the tasks of all frames and flipped after each frame that uses switching, so
		// such frames take the two binarizers in turn.
		private boolean alternate = true;

		@Override
		public void onPreviewFrame(final int width, final int height, final byte[] data) {

			TaskCallback task = new TaskCallback() {
				public String resultText;
				public byte[] resultBitmap;
				private boolean hasResult = false;

				@Override
				public void onPostExecute() {
					if (hasResult) {
						handleResult(resultText, resultBitmap);
					} else {
						if (cameraManager != null
								&& cameraManager.isOpen()) {
							cameraManager.requestPreviewFrame();
						}
					}

				}

				@Override
				public void doInBackground() {
					// A null source skips decoding, and the frame counts as a miss.
					PlanarYUVLuminanceSource source = cameraManager
							.buildLuminanceSource(data, width, height);
					Result result = null;
					BinaryBitmap binaryBitmap = null;
					if (source != null) {
						boolean useHybridBinarizer = false; 
						// Set when any accepted format is listed in
						// ScannerConfig.ALTERNATE_BINARIZER_FORMATS; otherwise every frame uses
						// HybridBinarizer.
						for(BarcodeFormat f : ScannerConfig.ALTERNATE_BINARIZER_FORMATS) {
							if (scanFormats.contains(f)) {
								useHybridBinarizer = true;
								break;
							}
						}
						
						// for these formats, switch the binarizer on every frame
						if (useHybridBinarizer) {
							// Example: frames 1, 3 and 5 use com.google.zxing.common.HybridBinarizer, and frames 2 and 4 use
							// com.google.zxing.common.GlobalHistogramBinarizer.
							if (alternate) 
								binaryBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
										source));
							else
								binaryBitmap = new BinaryBitmap(new com.google.zxing.common.GlobalHistogramBinarizer(
										source));
							alternate = !alternate;
						} else {
							binaryBitmap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(
									source));
						}
						
						try {
							result = decoder.decodeWithState(binaryBitmap);
						} catch (ReaderException e) {
							Logger.timeTraceArgs(TAG, e.getMessage());
						} finally {
							// Reset after every attempt, success or not, so reader state does not
							// carry over; decodeWithState reuses the readers set by setHints.
							decoder.reset();
						}
					}

					// Worked example: with formats {QR_CODE} a decoded EAN_13 leaves found false
					// and the frame counts as a miss, so onPostExecute requests another frame.
					boolean found = (scanFormats.size() == 0);
					hasResult = false;
					if (result != null) {
						BarcodeFormat resultFormat = result.getBarcodeFormat();
						for (BarcodeFormat format : scanFormats) {
							found = found || format.equals(resultFormat);
						}
						if (found) {
							resultText = result.getText();
							// The thumbnail from the same source is made into a bitmap and
							// compressed as JPEG at quality 50 for the result extras.
							int[] pixels = source.renderThumbnail();
							int imgWidth = source.getThumbnailWidth();
							int imgHeight = source.getThumbnailHeight();
							Bitmap orginal = Bitmap.createBitmap(pixels, 0,
									imgWidth, imgWidth, imgHeight,
									Bitmap.Config.ARGB_8888);
							// Get Image byte Array from Bitmap
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							orginal.compress(Bitmap.CompressFormat.JPEG, 50,
									stream);
							resultBitmap = stream.toByteArray();
							hasResult = true;
						}
					}
				}
			};
			ThreadUtils.runAsync(task);
		}
	};

	/**
	 * Without extras only the window flags are set, and onPause, onResume and onDestroy skip their
	 * work because the dispatcher stays null.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestFeature has to run before setContentView.
		window.requestFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The default layout applies only when the key is absent.
			int layoutResId = bundle.getInt("scanner_layout_id", R.layout.winscanner_capture_sample);
			setContentView(layoutResId);

			activity = this;

			@SuppressWarnings("unchecked")
			ArrayList<String> formats = (ArrayList<String>) bundle
					.getSerializable("SCAN_FORMATS");
			finishOnSuccess = bundle.getBoolean("scan.finishOnSuccess", true);
			if (formats == null) {
				formats = new ArrayList<String>();
			}
			// Unknown names are logged and skipped, so ["QR_CODE", "FOO"] yields {QR_CODE}.
			for (String format : formats) {
				try {
					scanFormats.add(BarcodeFormat.valueOf(format));
				} catch (IllegalArgumentException e) {
					Logger.timeTraceArgs(TAG, e.getMessage());
				}
			}

			viewfinderView = (ViewfinderView) findViewById(R.id.sample_viewfinder_view);
			// Runs until a layout gives a nonzero, new width, then removes itself and passes the
			// viewfinder size in dp to the camera manager, which is assigned by then.
			viewfinderView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							int width = viewfinderView.getWidth();
							int height = viewfinderView.getHeight();
							if (width > 0 && lastViewWidth != width) {
								lastViewWidth = width;
								viewfinderView
										.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);

								cameraManager.setPreviewArea(
										ScreenUtils.pxToDp(activity, width),
										ScreenUtils.pxToDp(activity, height));
							}
						}
					});

			surfacePreview = (SurfaceView) findViewById(R.id.sample_preview_view);
			scanLineView = findViewById(R.id.sample_winscan_line);

			// onResume and surfaceChanged signal this dispatcher; its onReady opens the camera
			// unless it is already open.
			lifecycleHelper = new ScanEventDispatcher();
			lifecycleHelper.expect("resume", "surface");
			lifecycleHelper.setListener(new ScanListener() {

				@Override
				public void onReady(ScanEventDispatcher dispatcher) {
					if (cameraManager.isOpen()) {
						return;
					}
					try {
						openCamera(false);
					} catch (Exception e) {
						Logger.timeTraceArgs(TAG, e.getMessage());
						showCameraError();
					}
				}
			});

			decoder = new MultiFormatReader();
			
			ResultPointRecorder resultPointRecorder = new ResultPointRecorder(this.viewfinderView);
    		Map<DecodeHintType,Object> hints = new EnumMap<DecodeHintType,Object>(DecodeHintType.class);
    		// This local list shadows the field and fills the POSSIBLE_FORMATS hint; it is empty
    		// when no formats were accepted.
    		List<BarcodeFormat> scanFormats = new ArrayList<BarcodeFormat>();
    		if (this.scanFormats.size()>0) {
    			scanFormats.addAll(this.scanFormats);
    		}
    		hints.put(DecodeHintType.POSSIBLE_FORMATS, scanFormats);
    		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointRecorder);
            decoder.setHints(hints);

			cameraManager = new CameraManager(this);
			viewfinderView.setCameraManager(cameraManager);

			SurfaceHolder surfaceHolder = surfacePreview.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Only the start action is handled: it closes and reopens the camera, for example to
            // scan again after a result.
            this.scanStartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("net.zenvotro.scan.start".equals(intent.getAction())){
                        startScan(false);
                    }
                }
            };

            IntentFilter filter = new IntentFilter("net.zenvotro.scan.start");
            registerReceiver(this.scanStartReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null dispatcher means no receiver was registered.
		if (lifecycleHelper == null) {
			return;
		}
        unregisterReceiver(this.scanStartReceiver);
	}

	@Override
	protected void onPause() {
        this.resumed = false;
		// Without a dispatcher there is no camera manager, so stopScanning is called only inside
		// this check.
		if (lifecycleHelper != null) {
			lifecycleHelper.reset();
			stopScanning();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
        this.resumed = true;
		super.onResume();
		if (lifecycleHelper == null) {
			return;
		}
		lifecycleHelper.signal("resume");
		// Covers a surface that became ready before this resume.
		if (surfaceReady) {
			lifecycleHelper.signal("surface");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		surfaceReady = true;
		// Once the camera manager is initialized, a surface change restarts the camera directly;
		// before that it only signals the dispatcher.
		if (cameraManager.isInitialized()) {
			startScan(false);
		} else {
			lifecycleHelper.signal("surface");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Only marks the surface ready; the camera starts from surfaceChanged or the dispatcher.
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		stopScanning();
	}
}
