/*
 * Shows an image in a full-screen page with no title bar, decoded from the bytes passed in the
 * launching intent's "bitmap" extra, and closes the page on any touch that reaches the activity.
 */
package net.zenvotro.component.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import net.zenvotro.component.R;
import net.zenvotro.winbase.stat.WinStatBaseActivity;

public class ShowImagePage extends WinStatBaseActivity {

	private ImageView imageView;
	private Bitmap bitmap;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView because window features must be requested before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.component_acvt_retatil_saler_show_img);
        imageView = (ImageView) findViewById(R.id.imageBtn);
        Intent intent = getIntent();
		if (intent != null) {
			byte []bImage = intent.getByteArrayExtra("bitmap");  
			// The bytes are decoded as one whole compressed image. decodeByteArray returns null
			// when they are not a decodable image, and the view is then left empty.
			bitmap = BitmapFactory.decodeByteArray(bImage, 0, bImage.length);
		}
		imageView.setImageBitmap(bitmap);
		
    }
    @Override
    public boolean onTouchEvent (MotionEvent event) {
		// The first touch, usually the down event, finishes the page. Returning true marks the
		// event consumed.
		this.finish();
    	return true;
    }
}
