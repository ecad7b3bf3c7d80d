/*
 * Records a video while the shoot button is held down. Pressing starts recording with a finish
 * listener. On release, a clip whose time count is over 3 is finished, and a shorter one is
 * stopped, deleted and reported with a toast. Finishing is queued through handler. finishPending
 * stops the release and the recorder callback from queuing it twice, and onSuccess returns the
 * file path in the launching intent with RESULT_OK. saveEnabled is cleared in onSaveInstanceState
 * and set again in onResume, so a finish that arrives while state is being saved returns nothing.
 */
package net.zenvotro.component.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import net.zenvotro.component.R;
import net.zenvotro.component.widget.MovieRecorderView;
import net.zenvotro.winbase.stat.WinStatBaseActivity;

/**
 * 视频录制
 */
public class WinMovieRecorderActivity extends WinStatBaseActivity {
	
	private Button shootButton;//按住拍button
	private MovieRecorderView recorderView;
	/**
	 * When false, onSuccess only clears finishPending and neither stops the recorder nor returns a
	 * result.
	 */
	private boolean saveEnabled = true;
	/**
	 * True while a finish message is queued and not yet handled.
	 */
	private boolean finishPending = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the flag was cleared, for example by
			// onSaveInstanceState or a too-short release, is ignored.
			if (finishPending){
				onSuccess();
			}
		}
	};
	
	private void onSuccess(){
		if (saveEnabled){
			recorderView.stop();
			Intent intent = getIntent();
			setResult(RESULT_OK, intent);
			intent.putExtra("file", recorderView.getmVecordFile().toString());  
			finish();
		}
		// Cleared even when saving is disabled, so a later release can queue a finish again.
		finishPending = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_movie_recorder);
		
		recorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		shootButton = (Button) findViewById(R.id.shoot_button);
		shootButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					shootButton.setBackgroundResource(R.drawable.bg_movie_add_shoot_select);
					recorderView.record(new MovieRecorderView.OnRecordFinishListener(){
						@Override
						public void onRecordFinish(){
							// The recorder's own finish queues a save only when the time count is
							// under 10 and no finish is already queued.
							if (!finishPending && recorderView.getTimeCount() < 10){
								finishPending = true;
								handler.sendEmptyMessage(1);
							}
						}
					});
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					shootButton.setBackgroundResource(R.drawable.bg_movie_add_shoot);
					// Example: release at count 5 queues a finish, while release at count 3 or
					// less deletes the partial file and shows a toast.
					if (recorderView.getTimeCount() > 3) {
						if (!finishPending){
							finishPending = true;
							handler.sendEmptyMessage(1);
						}
					} else {
						finishPending = false;
						if (recorderView.getmVecordFile() != null){
							recorderView.getmVecordFile().delete();
						}
						recorderView.stop();
						Toast.makeText(WinMovieRecorderActivity.this, "视频录制时间太短", Toast.LENGTH_SHORT).show();
					}
				}
				// Consuming the down event is what lets the button receive the matching up event.
				return true;
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
		
	}

	@Override
	public void onResume() {
		super.onResume();
		saveEnabled = true;
		// Each resume deletes any file left by an earlier recording.
		if (recorderView.getmVecordFile() != null){
			recorderView.getmVecordFile().delete();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With saving disabled and the pending flag cleared, a finish message handled after this
		// point neither stops the recorder again nor returns a result.
		saveEnabled = false;
		finishPending = false;
		recorderView.stop();
	}
	
}
