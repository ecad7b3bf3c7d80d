/*
 * Implements a rating document item with a label and one RatingBar. Every rating change stores the
 * rating as text in the item, with zero stored as null. getValue reports that text, and setValue
 * restores a saved rating from "itemvalue".
 */
package net.zenvotro.wincrm.frame.document;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.wincrm.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RatingWidget extends DocumentItemView<DocumentItem>{
    
    private static final String TAG = RatingWidget.class.getSimpleName();
    
    /** 标签 名称 */
    private  TextView labelName;
    
    private RatingBar ratingBar;
    
    protected SparseArray<RatingBar> bars;
    
    public RatingWidget(Activity activity, DocumentItem item) {
        super(activity, item);
    }

    @Override
    protected void buildView() {
        
        this.inflater = LayoutInflater.from(getContext());
        this.contentView = inflater.inflate(
                R.layout.component_wgt_dcmt_rating_bar_layout, this);

        this.labelName = (TextView) this.contentView.findViewById(R.id.labelNameTV);
        this.ratingBar = (RatingBar) this.contentView.findViewById(R.id.ratingbarId);

        this.labelName.setText(this.item.getItemName());
        
        this.ratingBar.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
            
            @Override
          public void onRatingChanged(RatingBar ratingBar, float rating,
              boolean fromUser) {
              ratingBar.setRating(rating);
              
              // A rating of 3.5 is stored as "3.5". Zero becomes null, so a cleared bar counts as
              // empty in the required check.
              String selectValue = rating == 0.0f ? null : rating + "";
              item.setItemValue(selectValue);
          }
      });
    }

    @Override
    protected boolean isRequired() {
        return this.item.isRequired();
    }

    @Override
    protected String getQuestionLable() {
        return this.labelName.getText().toString();
    }

    @Override
    protected JSONObject getValue() {
        JSONObject json = new JSONObject();
        
        try {
            String itemValue = this.item.getItemValue();
            // A required item with no rating reports null.
            if (this.isRequired() && TextUtils.isEmpty(itemValue)) 
                return null;
                
            json.put("itemkey", this.item.getItemKey());
            // JSONObject.put with a null value removes the key, so an unrated optional item has no
            // "itemvalue".
            json.put("itemvalue", itemValue);
            json.put("itemname", this.item.getItemName());
            json.put("itemtype", this.item.getTypeCode(this.item.getItemType()));
            json.put("itemdatatype", this.item.getDataTypeCode((this.item.getDataType())));
            
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
        
        return json;
    }

    @Override
    protected void setValue(JSONObject item) {
        
        // When "itemoptions" is present only bars is searched, and a null bars makes the loop run
        // zero times.
        if (item.has("itemoptions")) {
            
            JSONArray jsonInnerArray = item.optJSONArray("itemoptions");
            if(jsonInnerArray == null || jsonInnerArray.length() <=0)
                return;
            
              try {
                JSONObject jsonSub = jsonInnerArray.getJSONObject(0);
                if(jsonSub==null)
                  return;
                
                String itemValue = jsonSub.optString("itemvalue");
                
                for (int i = 0,pos = this.bars == null ? 0 : this.bars.size(); i < pos; i++) {

                    RatingBar rb = this.bars.get(i);                    
                    if (((String) rb.getTag()).equals(itemValue)) {
                        rb.setIsIndicator(true);
                        return;
                    }
                }
            } catch (JSONException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        } else if (!TextUtils.isEmpty(item.optString("itemvalue"))) {
            try {
                // setRating calls the change listener, which writes the restored value back into
                // the item.
                this.ratingBar.setRating(Float.parseFloat(item.optString("itemvalue")));
            } catch (NumberFormatException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
            }
        }
    }

}
