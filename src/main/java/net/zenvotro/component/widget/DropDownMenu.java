/*
 * A drop-down popup menu, 120dp wide, is anchored under a given view. It lists MenuItem2 entries
 * as either text or a remote image. A row tap is first passed to the caller's listener and then
 * closes the popup. The adapter reads the outer items list at draw time, so setItems only has to
 * swap that list and notify the adapter.
 */
package net.zenvotro.component.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.util.ScreenUtils;

public class DropDownMenu {
    
    private Context context;
    
    private PopupWindow popupWindow;
    
    private LayoutInflater inflater;
    
    private View contentView;
    
    private ListView listView;
    
    /**
     * Starts empty, so the menu shows no rows until setItems is called.
     */
    private List<MenuItem2> items = new ArrayList<MenuItem2>();
    
    private MenuAdapter adapter;
        
    public DropDownMenu(Context context) {
        
        this.context = context;
        
        this.inflater = LayoutInflater.from(this.context);
                
        initViews();
        
    }
    
    private void initViews() {
        
        contentView = inflater.inflate(R.layout.component_wgt_widget_menu_dropdown_layout, null);
               
        listView = (ListView) contentView.findViewById(R.id.listview);
        listView.setOnItemClickListener(internalItemClickListener);
        
        adapter = new MenuAdapter(this.context);
        
        listView.setAdapter(adapter);
        
        // Width is 120dp converted to pixels, and height wraps the list. Focusable and
        // outside-touchable let a tap outside close it.
        popupWindow = new PopupWindow(contentView, ScreenUtils.dpToPx(this.context, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.component_bg_title_bar));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
                
    }   
    
    /**
     * Set by the caller. It may be null, in which case a tap only closes the menu.
     */
    private AdapterView.OnItemClickListener userItemClickListener;
    
    private AdapterView.OnItemClickListener internalItemClickListener = 
        new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            
            // The caller's listener runs before dismiss, while the popup is still showing.
            if (userItemClickListener != null)
            {
                userItemClickListener.onItemClick(arg0, view, position, id);
            }
            
            if (isShowing())
            {
                dismiss();
            }
        }  
    };

    public void show(View view){
        
        popupWindow.showAsDropDown(view, 0, 0);
        
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        
        userItemClickListener = listener;
    }
    
    public void setItems(List<MenuItem2> items)
    {
        // Stores the caller's list itself rather than a copy. Changes the caller makes later
        // appear on the next redraw.
        this.items = items;
        
        this.adapter.notifyDataSetChanged();
    }

    /**
     * A menu entry with a non-null text is shown as text; otherwise imageUrl is loaded and shown
     * instead.
     */
    public static class MenuItem2 
    {
        public int id;
        
        public String text;
        
        public String imageUrl;
    }
    
    class MenuAdapter extends BaseAdapter {
        
        private Context context;

        private LayoutInflater inflater;
        
        public MenuAdapter(Context context) {
            
            this.context = context;
            
            this.inflater = LayoutInflater.from(this.context);
        }
        
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled via the tag holder. Both branches set the visibility of both
            // views, so a recycled row never keeps the other mode's view.
            MenuViewHolder holder = null;
            if (convertView == null) {

                convertView = this.inflater.inflate(R.layout.component_item_widget_menu_dropdown_layout, null);
                holder = new MenuViewHolder();

                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageview);

                convertView.setTag(holder);
                
            } else {
                holder = (MenuViewHolder) convertView.getTag();
            }
                
            MenuItem2 item = items.get(position);
            if (item.text != null)
            {
                holder.textView.setVisibility(View.VISIBLE);
    
               
                holder.textView.setText(items.get(position).text);
    
                holder.imageView.setVisibility(View.GONE);
            }
            else
            {
                holder.textView.setVisibility(View.GONE);
                
                holder.imageView.setVisibility(View.VISIBLE);
                
                // Uses the shared Universal Image Loader instance to load imageUrl into the row's
                // image view.
                ImageLoader.getInstance().displayImage(item.imageUrl, holder.imageView);
            }

            return convertView;
        }
        
        class MenuViewHolder {
            TextView textView;
            ImageView imageView;
        }

    }
    
    public boolean isShowing()
    {
        // A null popupWindow counts as not showing, because dismiss clears the field.
        return popupWindow == null ? false : popupWindow.isShowing();
    }

    /**
     * Closes the popup and drops the reference. isShowing then reports false.
     */
    public void dismiss() {
    	popupWindow.dismiss();
    	popupWindow = null;
	}
}
