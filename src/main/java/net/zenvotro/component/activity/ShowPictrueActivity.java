/*
 * Displays one image named by the "filePath" extra, loaded through ImageLoader. onCreate registers
 * loadListener and then starts a load whose only parameter is that path. On each state change the
 * listener runs a ForegroundTask that reads the bitmap back from the loader by the same path and
 * sets it on the ImageView. onImageLoaded does nothing, so onStateChanged is the only place the
 * view is updated.
 */
package net.zenvotro.component.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;

import net.zenvotro.component.R;
import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.winbase.task.ForegroundTask;

public class ShowPictrueActivity extends Activity {
	public static final String TAG = ShowPictrueActivity.class.getSimpleName();
	private ImageView imageView;
	/**
	 * Empty by default, so the load parameter is a non-null string when the intent carries no
	 * extras.
	 */
	private String filePath = "";
	private ImageLoader loader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_show_pictrue);
		imageView = (ImageView)findViewById(R.id.imageView);
		
		if (getIntent().getExtras() != null){
			filePath = getIntent().getStringExtra("filePath");
		}
		loader = new ImageLoader(this);
		ArrayList<String> params = new ArrayList<String>();
		params.add(filePath);
		// The listener is set before loadImages is called, so any callback raised by the load
		// reaches it.
		loader.setListener(loadListener);
		loader.loadImages(params, null, null);
	}
	
	ImageLoader.LoadListener loadListener = new ImageLoader.LoadListener(){

		@Override
		public void onStateChanged(final int state) {
			// The state value is not checked. Every state change fetches the bitmap for filePath
			// again and sets it on the view.
			new ForegroundTask() {
				@Override
				public void onForeground() {
					imageView.setImageBitmap(loader.getBitmap(filePath));
				}
			}.start();
		}

		@Override
		public void onImageLoaded(int state, String url, Bitmap bitmap) {}
	};
}
