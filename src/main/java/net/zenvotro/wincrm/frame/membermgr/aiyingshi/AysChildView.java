/*
 * Builds one row view for a child record: the constructor inflates the layout, looks up the name,
 * birthday and gender text views and fills them from the child. A tap on the edit button logs a
 * stat event and opens the add-child screen with that same child attached.
 */
package net.zenvotro.wincrm.frame.membermgr.aiyingshi;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.usermgr.UserAccount2;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.wincrm.R;

public class AysChildView implements View.OnClickListener{
	private Activity context;
	private View rootView;
	private UserAccount2.ChildItem child;
	
	private TextView nameView;
	private TextView birthView;
	private TextView genderView;

	/**
	 * The child may be null; the row is then still inflated, but its text views keep their layout
	 * defaults.
	 */
	public AysChildView(Activity context, UserAccount2.ChildItem child) {
		this.context = context;
		this.child = child;
		initView();
	}
	
	private void initView(){
		// Inflated with a null parent, so the caller must add the result of getView() to a
		// container itself.
		rootView = LayoutInflater.from(context).inflate(R.layout.wincrm_item_ays_child_layout, null);
		nameView = (TextView) rootView.findViewById(R.id.item_ays_child_name_v);
		birthView =	(TextView) rootView.findViewById(R.id.item_ays_child_brith_v);
		genderView = (TextView) rootView.findViewById(R.id.item_ays_child_gender_v);
		rootView.findViewById(R.id.item_ays_child_edit_btn).setOnClickListener(this);
		bindData();
	}
	
	private void bindData(){
		if(child != null){
			nameView.setText(child.getName());
			// Only the code "1" maps to male; any other value, including null, shows the female
			// label.
			if("1".equals(child.getSex()))
				genderView.setText(R.string.calender_baby_gender_male);
			else
				genderView.setText(R.string.calender_baby_gender_female);
			
			String birthday = child.getBirthday();
			// Keeps the first ten characters, so a 19-character date-time value is cut to its date
			// part; values of ten characters or fewer pass through unchanged.
			if(!TextUtils.isEmpty(birthday) && (birthday.length() > 10)){
				birthday = birthday.substring(0, 10);
			}
            birthView.setText(context.getString(R.string.calender_baby_birthday)+birthday);
		}
	}
	
	public View getView(){
		return rootView;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
        if(id == R.id.item_ays_child_edit_btn){
        	//埋点
			WinStatUtils.addEvent(context, "FC_PERSONAL_INFO_EDIT_BABY_INFO", context.getString(R.string.fc_personal_info_edit_baby_info));
        	Intent intent = new Intent(context, FC_AYS_AddChildActivity.class);
			// Hands the edited child to the add-child screen under the key "extra_child_info".
			intent.putExtra("extra_child_info", child);
			NaviEngine.doJumpForward(context, intent);
        }
	}

}
