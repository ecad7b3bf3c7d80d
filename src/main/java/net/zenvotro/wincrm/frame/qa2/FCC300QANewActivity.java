/*
 * Lets a user write and submit a new question. submitQuestion checks both trimmed fields, shows a
 * loading indicator, disables the submit button and sends a ContentSubmit request. On the result
 * it toasts success and goes back, or toasts failure, and always re-enables the button. From the
 * ResourceDownloaderBaseActivity side, onContentReady applies the resource's descriptions as input
 * hints and starts rendering when the resource has children. onSuccess then shows the first
 * child's bitmap as a tappable bottom image that runs that child's navi action.
 */
package net.zenvotro.wincrm.frame.qa2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import net.zenvotro.component.ChannelChecks;
import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.award.ContentSubmit;
import net.zenvotro.component.protocol.datamodle.ToggleState;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.ResourceFormat;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.CityManager;

import org.json.JSONException;

public class FCC300QANewActivity extends ResourceDownloaderBaseActivity {

	private EditText titleInput;
	private EditText detailInput;
	private Button submitButton;
	
	private ImageView bottomImage;

	private void submitQuestion() {
		String contentTitle = titleInput.getText().toString().trim();
		String content = detailInput.getText().toString().trim();
		// Either field being empty after trimming stops the submit with a toast; nothing is sent.
		if (TextUtils.isEmpty(contentTitle) || TextUtils.isEmpty(content)) {
			ToastHelper.showMessage(this, R.string.qa_input_full);
			return;
		}

		showLoading(this, getString(R.string.qa_subminting));
		// Keeping the button disabled while the request is in flight blocks duplicate submissions.
		// The result callback enables it again on both success and failure.
		submitButton.setEnabled(false);

		WinStatUtils.addEvent(this, "FC_C300_SUBMIT", contentTitle);
		City city = null;
		// A city goes with the question only on the city selection channel; otherwise null is
		// passed.
		if (ChannelChecks.isCitySelectionChannel()) {
			city = CityManager.getInstance().getSelectedCity();
		}
		final ContentSubmit request = new ContentSubmit(contentTitle, content, city, UserManager.getUserInfo(this).getUserId());
		request.setListener(new ProtocolListener() {

			@Override
			public void onProtocolResult(int requestId, ResponseParser result,
					String rawJsonResult) {
				// Success is decided only by the request's ToggleState.enabled, not by
				// result.error.
				final ToggleState state = request.getResult();
				
				new ForegroundTask() {

					@Override
					public void onForeground() {
						dismissLoading();
						if (state.enabled) {
							ToastHelper.showMessage(FCC300QANewActivity.this, R.string.qa_submit_succ);
							NaviEngine.doJumpBack(FCC300QANewActivity.this);
						} else {
							ToastHelper.showMessage(FCC300QANewActivity.this, R.string.qa_submit_fail);
						}
						submitButton.setEnabled(true);
					}
					
				}.start();
			}
		});
		request.send(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wincrm_acvt_qa2_new_question_layout);

		titleInput = (EditText) findViewById(R.id.inputTitle);
		detailInput = (EditText) findViewById(R.id.inputDetail);
		submitButton = (Button) findViewById(R.id.buttonSubmit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitQuestion();
			}
			
		});

		bottomImage = (ImageView) findViewById(R.id.acvt_qa2_new_qst_btm_img);
	}
	
	@Override
	protected void onContentReady() {
		// Loading is dismissed first, so the indicator closes even when there is no resource to
		// apply.
		dismissLoading();
		
		if (currentResource == null) {
			return;
		}
		
		if (!TextUtils.isEmpty(currentResource.getConfig().getDesc())) {
			titleInput.setHint(currentResource.getConfig().getDesc());
		}
		
		if (!TextUtils.isEmpty(currentResource.getConfig().getLongDesc())) {
			detailInput.setHint(currentResource.getConfig().getLongDesc());
		}
		
		// Rendering starts only when the resource has at least one child and a ResourceFormat. The
		// image width is set to the screen width and the type comes from the format.
		if (currentResource.getChildCount() > 0) {
			final ResourceFormat format = currentResource.getParam();
			if (format == null) {
				return;
			}
			setImageWidth(screenWidth);
			setResourceType(format.getImageResourceType());
			
			renderBackground();
		}
	}
	
	@Override
	public void onSuccess() {
		// Only the first child is used, so a resource with no children leaves the bottom image
		// untouched.
		if (currentResource == null || currentResource.getChildCount() <= 0) {
			return;
		}

		try {
			// If loading the child or its bitmap throws, the error is logged and the image stays
			// unset.
			final TreeItem child = TreeItem.getOrLoad(currentResource.getChildCode(0));
			Bitmap bitmap = getActionBitmap(child, getResourceType());
			
			// With a null bitmap, neither the image nor its click listener is set.
			if (bitmap != null) {
				bottomImage.setImageBitmap(bitmap);
				bottomImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						new NaviEngine(currentResource, child, FCC300QANewActivity.this).doAction();
					}
				});
			}
		} catch (DaoException e) {
			Logger.timeTraceError(e);
		} catch (JSONException e) {
			Logger.timeTraceError(e);
		}
	}
}
