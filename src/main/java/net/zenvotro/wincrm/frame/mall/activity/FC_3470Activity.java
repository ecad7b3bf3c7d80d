/*
 * Shows the current customer's saved product list and lets the user select items to delete or to
 * send to the shopping cart. onCreate either opens login, and onActivityResult resumes after a
 * successful login, or calls initListAndLoad, which fetches the list through MallApi and hands the
 * JSON to parseProducts through loadCallback. Row images come from bitmapCache keyed by
 * ApkInfoUtils.toKey(url). On a miss the loader fetches the image, and imageListener caches it and
 * posts an ImageRefreshTask that finds the row's ImageView by that tag. Selection lives in each
 * item's cartCount, where 1 means selected. Edit mode, toggled from the title bar, shows the
 * selection icons and the bottom action bar.
 */
package net.zenvotro.wincrm.frame.mall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.common.ResourceDownloaderBaseActivity;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.protocol.datamodle.ProdDetail2;
import net.zenvotro.component.protocol.datamodle.ProdInfo;
import net.zenvotro.component.protocol.p7xx.model.ProductSummary;
import net.zenvotro.component.resmgr.BaseListAdapter;
import net.zenvotro.component.resmgr.tree.PageLayout;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserManager;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.winbase.callback2.ResultCallback;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.event.MsgCenter;
import net.zenvotro.winbase.event.MsgType;
import net.zenvotro.winbase.stat.WinStatUtils;
import net.zenvotro.winbase.task.ForegroundTask;
import net.zenvotro.toast.ToastHelper;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.mall.api.MallApi;
import net.zenvotro.winbase.util.BitmapUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FC_3470Activity extends ResourceDownloaderBaseActivity implements OnClickListener, OnItemClickListener, OnCheckedChangeListener {

    private static final String TAG = FC_3470Activity.class.getSimpleName();

	/**
	 * A string resource id is reused as the request code, and onActivityResult matches on the same
	 * value.
	 */
	private static final int loginRequestCode = R.string.login;

	private ListView listView;
	private ImageView emptyView;
	private RelativeLayout bottomLayout;
	private Handler handler;
	private ImageLoader imageLoader;
	/**
	 * Memory cache of row images keyed by ApkInfoUtils.toKey(url), filled by imageListener and
	 * read by the adapter and by showCachedImage.
	 */
	private LruCache<String, Bitmap> bitmapCache;
	private Activity activity;
	private CheckBox selectAllCheck;
	/**
	 * When true, rows show their selection icons; only the title-bar button flips it.
	 */
	private boolean editMode = false;
	private CustomerInfo user;
	private ProdListAdapter adapter;
	private List<ProdInfo> prodList;

	/**
	 * Holds the activity weakly so a delayed post does not keep a finished activity reachable; if
	 * the activity is gone, run does nothing, and onDestroy also removes pending tasks.
	 */
	static class ImageRefreshTask implements Runnable {
	    
	    private String imageKey;
	    private WeakReference<FC_3470Activity> activityRef;
	    
	    public ImageRefreshTask(String imageKey, FC_3470Activity activity) {
	        
	        this.imageKey = imageKey;
	        this.activityRef = new WeakReference<FC_3470Activity>(activity);
	    }

        @Override
        public void run() {
            
            FC_3470Activity activity = activityRef.get();
            if (activity != null) {
                
                activity.showCachedImage(imageKey);
            }
        }
	}
	
	/**
	 * Finds the row view whose tag equals the key. A recycled row that now shows another product
	 * carries a different tag, so it is not found; if the cache has already evicted the key, the
	 * view gets a null bitmap.
	 */
	private void showCachedImage(String imageKey) {
	    
	    View view = listView.findViewWithTag(imageKey);
        if (view != null) {
            ImageView imageView = (ImageView) view;
            Bitmap bitmap = bitmapCache.get(imageKey);
            imageView.setImageBitmap(bitmap);
        }
	}
	
	/**
	 * Only completion is handled; cancelled or failed loads leave the row unchanged.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
        
        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
        
        @Override
        public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
        }
        
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            
            if (bitmap != null && !TextUtils.isEmpty(imageUri)) {
                
                // The key is derived exactly as getView derives the row tag, which is what lets
                // findViewWithTag match later.
                String imageKey = ApkInfoUtils.toKey(imageUri);
                bitmapCache.put(imageKey, bitmap);
                ImageRefreshTask task = new ImageRefreshTask(imageKey, FC_3470Activity.this);
                // The view update runs on the activity's handler 500 ms later rather than inside
                // this callback.
                handler.postDelayed(task, 500);
            }
        }
        
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }
    };
        
    /**
     * Expects an object whose "result" value is a string holding a JSON array, with each element
     * parsed by ProdInfo.parseJson and appended to prodList. A missing "result" leaves the list as
     * it was. A JSONException is logged and skips the empty-view and adapter steps, while items
     * parsed before the error stay in prodList.
     */
    private void parseProducts(String json) {
        
        try {
            
            JSONObject obj = new JSONObject(json);
            if (obj.has("result")) {
                JSONArray array = new JSONArray(obj.getString("result"));
                for (int i = 0; i < array.length(); i++) {
                    ProdInfo prod = new ProdInfo();
                    prod.parseJson(array.getString(i));
                    prodList.add(prod);
                }
            }
            // An empty list shows the empty image; otherwise the edit button is enabled.
            if (prodList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                setupEditButton();
            }
            adapter.setItems(prodList);
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG,e.getMessage());
        } 
    }
    
    /**
     * Both branches close the loading dialog first, then do their view work inside a
     * ForegroundTask's onForeground.
     */
    private ResultCallback<Integer> loadCallback = new ResultCallback<Integer>() {
        
        @Override
        public void onSuccess(Integer code, final String json) {
            
            dismissLoading();
            
            new ForegroundTask() {
                @Override
                public void onForeground() {
                    
                    parseProducts(json);
                }
            }.start();
        }
        
        @Override
        public void onError(int code, String desc, String json) {
            
            dismissLoading();
            
            new ForegroundTask() {
                
                @Override
                public void onForeground() {
                    
                    // The empty image is shown on error only when nothing has been loaded yet.
                    if (prodList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    ToastHelper.showMessage(activity, R.string.mall_request_error);
                }
            }.start();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wincrm_acvt_mall_fc_3470_willlist);

		activity = this;
		handler = new Handler();
		
		titleBar = (TitleBarView) findViewById(R.id.title_bar);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		emptyView = (ImageView) findViewById(R.id.willListOver);
		selectAllCheck = (CheckBox) findViewById(R.id.willlist_all_check);
		selectAllCheck.setOnCheckedChangeListener(this);

        imageLoader = ImageLoader.getInstance();
        // maxMemory is in bytes, so this gives kilobytes and an eighth of that goes to the cache;
        // for example, a 256 MB heap gives 262144 KB and a cache size of 32768.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        bitmapCache = BitmapUtils.kilobyteCache(cacheSize);
		
		user = UserManager.getInstance(this).getCurrentUser();
		// Without a user, the list, adapter and listView stay unset until onActivityResult
		// receives a successful login.
		if (user == null) {
			
			NaviEngine.doJumpToLogin(this, loginRequestCode);
		} else {
			
			initListAndLoad();
		}
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();

		if (handler != null) {
			
			// Drops pending ImageRefreshTasks so none runs after destruction.
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	/**
	 * Needs a non-null user for the customer id. Each call builds a fresh prodList and adapter, so
	 * a reload after login starts from an empty list.
	 */
	private void initListAndLoad() {
        
	    listView = (ListView) findViewById(R.id.willListView);
	    
	    prodList = new ArrayList<ProdInfo>();
	    adapter = new ProdListAdapter(prodList);
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(this);
	    
	    showWaitingDialog();
	    MallApi.queryOrderStatus(activity, user.getCustomerId(), loadCallback);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The click position indexes prodList directly; products without a code do not open
		// details.
		String pcode = prodList.get(position).getProdCode();
		
		if (!TextUtils.isEmpty(pcode)) {
			
			Intent intent = new Intent(activity, MallProdDetailActivity.class);
			intent.putExtra("extra_prod_code", pcode);
			NaviEngine.doJumpForward(activity, intent);
		}
	}

	@Override
	protected void applyPage(PageLayout pageLayout) {

		super.applyPage(pageLayout);
	}

	@Override
	protected void onContentReady() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any other result, including a cancelled login, goes to super, and the list stays
		// unloaded.
		if (resultCode == Activity.RESULT_OK && requestCode == loginRequestCode) {

			user = UserManager.getInstance(this).getCurrentUser();
			initListAndLoad();
		} else {
			
		    super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sends every item with cartCount 1 as a ProdDetail2 whose unit is the product code, with
	 * fixed price and stock strings, under a ProductSummary footed with the customer id. On
	 * success it shows a toast and, when the reply has "prodCount", posts that number as
	 * SHOPPING_CART_COUNT.
	 */
	private void addSelectedToCart() {
        
	    showWaitingDialog();
	    
	    ProductSummary info = new ProductSummary();
	    info.setTag("1");
	    info.setSubtitle("2");
	    info.setFooter(user.getCustomerId());
	    
	    List<ProdDetail2> subList = new ArrayList<ProdDetail2>();
	    for (ProdInfo prod : prodList) {
	        
	        if (prod.getCartCount() == 1) {
	            ProdDetail2 detail = new ProdDetail2();
	            detail.setUnit(prod.getProdCode());
	            detail.setPrice("1");
	            detail.setStock("1");
	            subList.add(detail);
	        }
	    }
	    
	    info.setItems(subList);
	    
	    MallApi.submitOrder(this, info, new ResultCallback<Integer>() {
            
            @Override
            public void onSuccess(Integer code, final String result) {
                
                dismissLoading();
                
                new ForegroundTask() {
                    
                    @Override
                    public void onForeground() {
                        
                        ToastHelper.showMessage(activity, R.string.mall_add_to_car_succ);
                        try {

                            JSONObject json = new JSONObject(result);
                            if (json.has("prodCount")) {
                							
                                int count = Integer.parseInt(json.getString("prodCount"));
                                MsgCenter.post(MsgType.SHOPPING_CART_COUNT, count);
                            }
                        } catch (JSONException e) {
                            Logger.timeTraceArgs(TAG,e.getMessage());
                        }
                    }
                }.start();
            }
            
            @Override
            public void onError(int code, String desc, String json) {
                
                dismissLoading();
                
                new ForegroundTask() {
                    
                    @Override
                    public void onForeground() {
                        
                        ToastHelper.showMessage(activity, R.string.mall_request_error);
                    }
                }.start();
            }
        });
	}
	
	/**
	 * Walks backwards so each removal only shifts entries already visited; for example, with [A
	 * selected, B selected], i=1 removes B and then i=0 removes A. Emptying the list hides the
	 * edit button and the bottom bar.
	 */
	private void removeSelected() {
	    
	    for (int i = prodList.size() - 1; i > -1; i--) {
	        ProdInfo prod = prodList.get(i);
	        if (prod.getCartCount() == 1) {
	            prodList.remove(prod);
	        }
	    }
	    
	    if (prodList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            titleBar.setRightBtnVisiable(View.INVISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
	    
	    adapter.setItems(prodList);
	}

	/**
	 * Local removal happens only after the server reports success, so a failed request keeps the
	 * list and its selections intact.
	 */
	private void deleteSelected() {
	    
	    showWaitingDialog();
        MallApi.submitRequest(activity, "del", getSelectedCodes(), user.getCustomerId(), new ResultCallback<Integer>() {
            
            @Override
            public void onSuccess(Integer code, String json) {
                
                dismissLoading();
                
                new ForegroundTask() {
                    
                    @Override
                    public void onForeground() {
                        
                        ToastHelper.showMessage(activity, R.string.product_del_success);
                        removeSelected();
                    }
                }.start();
            }
            
            @Override
            public void onError(int code, String desc, String json) {
                
                dismissLoading();
                
                new ForegroundTask() {
                    
                    @Override
                    public void onForeground() {
                        
                        ToastHelper.showMessage(activity, R.string.mall_request_error);
                    }
                }.start();
            }
        });
	}
	
	/**
	 * Joins the codes of the selected items with commas; for example, selected codes A1 and B2
	 * give "A1,B2", and no selection gives "". Callers use the empty result to reject an action.
	 */
	private String getSelectedCodes() {
	    
	    StringBuilder sb = new StringBuilder();
	    
        for (ProdInfo prod : prodList) {
            if (prod.getCartCount() == 1) {
                
                sb.append(prod.getProdCode());
                sb.append(",");
            }
        }
        
        String codes = sb.toString();
        if (!TextUtils.isEmpty(codes)) {
            // Drops the comma left after the last code.
            codes = codes.substring(0, codes.length() - 1);
        }
        
        return codes;
	}
	
	/**
	 * Each action records its stat event first, even when nothing is selected and only the toast
	 * follows.
	 */
	@Override
	public void onClick(View view) {
		
		int id = view.getId();
		if (id == R.id.willListDel_btn) {
			
			WinStatUtils.addEvent(this, "FC_3470_DELETE", getString(R.string.fc_3470_delete));
			if (!TextUtils.isEmpty(getSelectedCodes())) {
			    deleteSelected();
			} else {
			    ToastHelper.showMessage(activity, R.string.shopping_product_no_choice);
			}
		} else if (id == R.id.addToShoppingCart_btn) {
			
			WinStatUtils.addEvent(this, "FC_3470_ADD3460", getString(R.string.fc_3470_add3460));
            if (!TextUtils.isEmpty(getSelectedCodes())) {
                addSelectedToCart();
            } else {
                ToastHelper.showMessage(activity, R.string.shopping_product_no_choice);
            }
		}
	}

	/**
	 * Reads bitmapCache, imageLoader, editMode and the activity's adapter field directly, so it is
	 * only usable inside this activity.
	 */
	class ProdListAdapter extends BaseListAdapter<ProdInfo> {

		public ProdListAdapter(List<ProdInfo> list) {

			super(list);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
			    
				convertView = FC_3470Activity.this.layoutInflater.inflate(R.layout.wincrm_item_mall_will_list_layout, null);
			}

			ImageView checkIv = (ImageView) findViewCached(convertView, R.id.checkItem_iv);
			ImageView pictureIv = (ImageView) findViewCached(convertView, R.id.pictureProd_iv);
			TextView introduceTv = (TextView) findViewCached(convertView, R.id.prodIntroduce_tv);
			TextView referenceTv = (TextView) findViewCached(convertView, R.id.referencePrice_tv);
			TextView priceTv = (TextView) findViewCached(convertView, R.id.price_tv);

			// cartCount 1 shows the checked icon; any other value shows the unchecked one.
			if (items.get(position).getCartCount() == 1) {
				
				checkIv.setImageResource(R.drawable.wincrm_checkbox_students_register_checked);
			} else {
				
				checkIv.setImageResource(R.drawable.wincrm_checkbox_students_register_unchecked);
			}
			
			String image = items.get(position).getProductImage();
			// The tag is set before any load so that the later ImageRefreshTask can find this
			// view; a recycled row has its old tag overwritten here.
			pictureIv.setTag(ApkInfoUtils.toKey(image));
			Bitmap bitmap = bitmapCache.get(ApkInfoUtils.toKey(image));
			if (bitmap == null) {
			    
			    // Requests a width of one fifth of the screen width with a height of 0; for
			    // example, a 1080-wide screen asks for 216.
			    com.nostra13.universalimageloader.core.assist.ImageSize targetSize = new com.nostra13.universalimageloader.core.assist.ImageSize(getScreenWidth() / 5, 0);
			    imageLoader.loadImage(image, targetSize, FC_3470Activity.this.imageListener);
			} else {
			    pictureIv.setImageBitmap(bitmap);
			}
			
			if (editMode) {
			    
			    checkIv.setVisibility(View.VISIBLE);
			} else {
			    checkIv.setVisibility(View.GONE);
			}

			introduceTv.setText(items.get(position).getProdName());
			referenceTv.setText(getString(R.string.shopping_reference_price)+items.get(position).getMarketPrice());
			priceTv.setText(getString(R.string.component)+items.get(position).getMemberPrice());
			
			// A value of 0 becomes 1 and anything else becomes 0; the notify redraws the icon.
			checkIv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					
					if (items.get(position).getCartCount() == 0) {
						
						items.get(position).setCartCount(1);
					} else {
						
						items.get(position).setCartCount(0);
					}
					
					adapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	/**
	 * Writes the given 0 or 1 into every product's cartCount without refreshing the view; callers
	 * refresh it afterwards.
	 */
	private void setAllChecked(int isChecked) {
		
		for (ProdInfo item : prodList) {
		    
			item.setCartCount(isChecked);
		}
	}

    /**
     * Leaving edit mode unchecks select-all, which, if it was checked, fires onCheckedChanged and
     * clears every selection. The final setItems redraws the rows so the icons appear or hide.
     */
    private void setupEditButton() {
        
        titleBar.setRightBtnVisiable(View.VISIBLE);
        titleBar.setRightBtnTitle(getString(R.string.edit));
        titleBar.setRightBtnListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                
                if (editMode) {
                    
                    titleBar.setRightBtnTitle(getString(R.string.edit));
                    bottomLayout.setVisibility(View.GONE);
                    selectAllCheck.setChecked(false);
                    editMode = false;
                } else {
                    
                    titleBar.setRightBtnTitle(getString(R.string.cancel));
                    bottomLayout.setVisibility(View.VISIBLE);
                    editMode = true;
                }
                adapter.setItems(prodList);
            }
        });
    }

	@Override
	public void onSuccess() {

	}

	/**
	 * Fires only on a real state change, so calling setChecked with the current state leaves the
	 * selections alone.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    
	    if (isChecked) {
	        
            setAllChecked(1);
		} else {
		    
            setAllChecked(0);
		}
	    
	    adapter.setItems(prodList);
	}
}
