/*
 * Base for the form's item widgets, typed by the item model. The constructor calls the subclass's
 * buildView, which is expected to set contentView, and only then binds the activity. So buildView
 * runs before subclass constructors, before subclass field initializers and before the activity
 * field is set. When the item is a DocumentItem, binding adds a tap that jumps by its action code
 * and applies its background colour and padding.
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import net.zenvotro.component.naviengine.NaviTreecodeJump;
import net.zenvotro.winbase.util.ScreenUtils;

import org.json.JSONObject;

/**
 * Description: 用户问题视图基类。
 */
public abstract class DocumentItemView<T> extends LinearLayout {

	protected View contentView;
	protected LayoutInflater inflater;
	protected Activity activity;
	protected T item;
	protected int verticalPadding = 10;
	private int horizontalPadding = 20;

	public DocumentItemView(Activity activity, T item) {
		super(activity);
		this.item = item;
		buildView();
		bindActivity(activity);
	}

	private void bindActivity(Activity activity) {
		this.activity = activity;
		// Items that are not DocumentItems get no click, colour or padding.
		if (item instanceof DocumentItem) {
			DocumentItem documentItem = (DocumentItem)item;
			final String treecode = documentItem.getActionCode();
			if (!TextUtils.isEmpty(treecode)) {
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						NaviTreecodeJump.jumpByTreecode(DocumentItemView.this.activity, treecode);
					}
				});
			}

			int backgroundColor = documentItem.getBackgroundColor();

			// Without a contentView from buildView, colour and padding are skipped, though the
			// click listener is still set.
			if (contentView != null) {
				contentView.setBackgroundColor(backgroundColor);
				int horizontal = ScreenUtils.dpToPxTruncated(getContext(), horizontalPadding);
				int vertical = ScreenUtils.dpToPxTruncated(getContext(), verticalPadding);
				// 1: label item, 4: image item
				switch (documentItem.getItemType()) {
					// Label items get 20 dp sides and 10 dp on top with none below. Image items
					// get no padding from this code. Every other type gets 20 dp sides and 10 dp
					// at the bottom only.
					case 1:
						setPadding(horizontal, vertical,
								horizontal, 0);
						break;
                    case 4:
                        break;
					default:
						setPadding(horizontal, 0, horizontal,
								vertical);
				}
			}
		}
	}

	/**
	 * Description:构建视图
	 */
	protected abstract void buildView();

	/**
	 * Description:检查视图是否必填
	 */
	protected abstract boolean isRequired();

	public int getDocumentType() {
		// -1 for other item types, which matches none of the type cases in DocumentContainer.
		return item instanceof DocumentItem ?
				((DocumentItem) item).getItemType() : -1;
	}

	/**
	 * Description:获取问题描述
	 */
	protected abstract String getQuestionLable();

	/**
	 * Description:获取用户选择答案
	 */
	protected abstract JSONObject getValue();

	/**
	 * Description:设置已保存的用户答案
	 */
	protected abstract void setValue(JSONObject jsonObject);
}
