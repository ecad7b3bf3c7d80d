/*
 * Shows a full-screen popup with six grids of tags, each filled from a string array, and pre-marks
 * the tags found in the given selection. Each tap toggles one item's selected flag and redraws its
 * grid. Confirm reports every selected tag to the TagsCallback; cancel reports nothing. The
 * constructor loads the items, builds the views and binds the grid listeners. bindCallback must be
 * called before the confirm and cancel buttons respond, and show displays the popup.
 */
package net.zenvotro.wincrm.frame.membermgr.ba.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.ba.a.TagAdapter;
import net.zenvotro.wincrm.frame.membermgr.ba.b.TagItem;

public class TagSelectPopup {
	private LayoutInflater mInflater;
	private PopupWindow mPopup;
	/**
	 * Used only to decide which items start selected; taps change the TagItem flags, not this
	 * list.
	 */
	private List<String> mSelectedTags;
	private Activity mActivity;
	private GridView mBuyHabitGrid;
	private GridView mPriceGrid;
	private GridView mJobGrid;
	private GridView mFunctionGrid;
	private GridView mBrandGrid;
	private GridView mCareGrid;
	private Button mConfirmButton;
	private Button mCancelButton;
	private TagAdapter mBuyHabitAdapter;
	private TagAdapter mPriceAdapter;
	private TagAdapter mJobAdapter;
	private TagAdapter mFunctionAdapter;
	private TagAdapter mBrandAdapter;
	private TagAdapter mCareAdapter;
	private TitleBarView mTitleBar;

	/**
	 * These lists are filled in place and never replaced, so the instances passed to each
	 * TagAdapter in createViews stay the ones the click handlers and getSelectedTags read.
	 */
	private List<TagItem> mBuyHabitItems;
	private List<TagItem> mPriceItems;
	private List<TagItem> mJobItems;
	private List<TagItem> mFunctionItems;
	private List<TagItem> mBrandItems;
	private List<TagItem> mCareItems;

	/**
	 * done is false with null tags on cancel, and true with the selected contents on confirm.
	 */
	public interface TagsCallback {

		void onResult(boolean done, List<String> tags);

	}

	/**
	 * The lists must exist before loadAllTagItems, which runs before createViews so the adapters
	 * receive filled lists. bindListeners runs last because it attaches to the grids that
	 * createViews finds.
	 */
	public TagSelectPopup(Activity activity, List<String> selectedTags) {
		mInflater = LayoutInflater.from(activity);
		mActivity = activity;
		mSelectedTags = selectedTags;

		// initial local list and array
		mBuyHabitItems = new ArrayList<TagItem>();
		mPriceItems = new ArrayList<TagItem>();
		mJobItems = new ArrayList<TagItem>();
		mFunctionItems = new ArrayList<TagItem>();
		mBrandItems = new ArrayList<TagItem>();
		mCareItems = new ArrayList<TagItem>();

		loadAllTagItems();
		createViews();
		bindListeners();
	}

	/**
	 * Clears first so a reload does not duplicate items. Matching is by exact string; a null
	 * selection leaves all items unselected. Example: selection ["A"] and array ["A","B"] give A
	 * selected and B unselected.
	 */
	private void loadTagItems(List<TagItem> array, int resIdArrayId) {
		array.clear();
		String[] tags = mActivity.getResources().getStringArray(resIdArrayId);
		for (String tag : tags) {
			TagItem item = new TagItem();
			item.setContent(tag);
			if (mSelectedTags == null) {
				item.setSelected(false);

			} else if (mSelectedTags.contains(tag)) {
				item.setSelected(true);
			} else {
				item.setSelected(false);
			}

			array.add(item);
		}
	}

	private void loadAllTagItems() {
		loadTagItems(mBuyHabitItems, R.array.mmbr_loreal_ba_fc2500_tags_buyhabit);
		loadTagItems(mPriceItems, R.array.mmbr_loreal_ba_fc2500_tags_pricepreference);
		loadTagItems(mJobItems, R.array.mmbr_loreal_ba_fc2500_tags_jobconnect);
		loadTagItems(mFunctionItems, R.array.mmbr_loreal_ba_fc2500_tags_functionpreference);
		loadTagItems(mBrandItems, R.array.mmbr_loreal_ba_fc2500_tags_brandpreference);
		loadTagItems(mCareItems, R.array.mmbr_loreal_ba_fc2500_tags_carehabits);
	}

	/**
	 * Each grid's handler flips the flag of the item at the tapped position in that grid's own
	 * list, then notifies that grid's adapter so it redraws.
	 */
	private void bindListeners() {

		mBuyHabitGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						if (mBuyHabitItems.get(position).getSelected()) {
							mBuyHabitItems.get(position).setSelected(false);
						} else {
							mBuyHabitItems.get(position).setSelected(true);
						}
						mBuyHabitAdapter.notifyDataSetChanged();
					}
				});

		mPriceGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mPriceItems.get(position).getSelected()) {
							mPriceItems.get(position).setSelected(false);
						} else {
							mPriceItems.get(position).setSelected(true);
						}
						mPriceAdapter.notifyDataSetChanged();
					}
				});

		mJobGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mJobItems.get(position).getSelected()) {
					mJobItems.get(position).setSelected(false);
				} else {
					mJobItems.get(position).setSelected(true);
				}
				mJobAdapter.notifyDataSetChanged();
			}
		});

		mFunctionGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mFunctionItems.get(position).getSelected()) {
							mFunctionItems.get(position).setSelected(false);
						} else {
							mFunctionItems.get(position).setSelected(true);
						}
						mFunctionAdapter.notifyDataSetChanged();
					}
				});

		mBrandGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mBrandItems.get(position).getSelected()) {
							mBrandItems.get(position).setSelected(false);
						} else {
							mBrandItems.get(position).setSelected(true);
						}
						mBrandAdapter.notifyDataSetChanged();
					}
				});

		mCareGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mCareItems.get(position).getSelected()) {
					mCareItems.get(position).setSelected(false);
				} else {
					mCareItems.get(position).setSelected(true);
				}
				mCareAdapter.notifyDataSetChanged();
			}
		});

		mTitleBar.setTitle(mActivity
				.getString(R.string.mmbr_loreal_ba_tags_pop_title));
		// The back button dismisses without calling the TagsCallback, unlike cancel.
		mTitleBar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopup.dismiss();
			}
		});
	}

	/**
	 * The popup is anchored to the decor view, centered with no offset; its MATCH_PARENT size
	 * covers the window.
	 */
	public void show() {
		mPopup.showAtLocation(mActivity.getWindow().getDecorView(),
				Gravity.CENTER, 0, 0);
	}

	/**
	 * Rebuilds all six lists in place from the new tags, discarding unconfirmed taps, then
	 * notifies every adapter.
	 */
	public void updateSelectedTags(List<String> tags) {
		mSelectedTags = tags;
		loadAllTagItems();
		mBuyHabitAdapter.notifyDataSetChanged();
		mPriceAdapter.notifyDataSetChanged();
		mJobAdapter.notifyDataSetChanged();
		mFunctionAdapter.notifyDataSetChanged();
		mBrandAdapter.notifyDataSetChanged();
		mCareAdapter.notifyDataSetChanged();
	}

	/**
	 * Replaces any earlier listeners on both buttons. Each dismisses the popup before calling the
	 * callback.
	 */
	public void bindCallback(final TagsCallback callback) {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup.dismiss();
				callback.onResult(false, null);
			}
		});

		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopup.dismiss();
				callback.onResult(true, getSelectedTags());
			}
		});
	}

	/**
	 * The transparent background drawable, together with focusable and outside-touchable, lets
	 * outside touches and the back key dismiss the popup.
	 */
	void createViews() {
		View view = mInflater
				.inflate(R.layout.wincrm_acvt_lorealba_tags_dialog_layout,
						null);

		mPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		mPopup.setOutsideTouchable(true);
		mPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mPopup.setFocusable(true);

		mTitleBar = (TitleBarView) view.findViewById(R.id.title_bar);

		mBuyHabitGrid = (GridView) view.findViewById(R.id.seltags_buyhabit);
		mPriceGrid = (GridView) view.findViewById(R.id.seltags_pricepreference);
		mJobGrid = (GridView) view.findViewById(R.id.seltags_jobconnect);
		mFunctionGrid = (GridView) view
				.findViewById(R.id.seltags_functionpreference);
		mBrandGrid = (GridView) view.findViewById(R.id.seltags_brandpreference);
		mCareGrid = (GridView) view.findViewById(R.id.seltags_carehabit);

		mCancelButton = (Button) view.findViewById(R.id.seltags_cancle);
		mConfirmButton = (Button) view.findViewById(R.id.seltags_confirm);

		mBuyHabitAdapter = new TagAdapter(mActivity, mBuyHabitItems);
		mPriceAdapter = new TagAdapter(mActivity, mPriceItems);
		mJobAdapter = new TagAdapter(mActivity, mJobItems);
		mFunctionAdapter = new TagAdapter(mActivity, mFunctionItems);
		mBrandAdapter = new TagAdapter(mActivity, mBrandItems);
		mCareAdapter = new TagAdapter(mActivity, mCareItems);

		mBuyHabitGrid.setAdapter(mBuyHabitAdapter);
		mPriceGrid.setAdapter(mPriceAdapter);
		mJobGrid.setAdapter(mJobAdapter);
		mFunctionGrid.setAdapter(mFunctionAdapter);
		mBrandGrid.setAdapter(mBrandAdapter);
		mCareGrid.setAdapter(mCareAdapter);
	}

	/**
	 * Groups come out in a fixed order (buying habit, price, job, function, brand, care), each in
	 * its array order. A tag selected in two groups appears twice.
	 */
	public List<String> getSelectedTags() {
		List<String> list = new ArrayList<String>();
		List<TagItem> totalItems = new ArrayList<TagItem>();
		totalItems.addAll(mBuyHabitItems);
		totalItems.addAll(mPriceItems);
		totalItems.addAll(mJobItems);
		totalItems.addAll(mFunctionItems);
		totalItems.addAll(mBrandItems);
		totalItems.addAll(mCareItems);

		for (TagItem tag : totalItems) {
			if (tag.getSelected()) {
				list.add(tag.getContent());
			}
		}

		return list;
	}
}
