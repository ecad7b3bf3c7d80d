/*
 * Adapts the children of one TreeItem for a list widget. Each position maps to a child code, which
 * TreeItem.getOrLoad resolves to a full item for its name or its bitmap. Subclasses supply
 * getView. The two setters swap the list or the resource type and call notifyDataSetChanged so the
 * view redraws.
 */
package net.zenvotro.component.common;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import org.json.JSONException;

import net.zenvotro.component.resmgr.image.ImageLoader;
import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.component.resmgr.store.ContentDao.DaoException;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.winbase.log.Logger;

/**
 *
 *资源列表的基础类。这里建议重写getView方法
 */
public abstract class ResourceListAdapter extends BaseAdapter {
	private ImageLoader bitmapLoader;
	private ResourceDownloaderBaseActivity activity;

	/**
	 * Resource type handed to the loader when it picks a URL for an item; setConfig replaces it.
	 */
	private ResourceType resourceConfig;
	protected TreeItem resourceList;
	
	public ResourceListAdapter(TreeItem list, ImageLoader loader,ResourceType type) {
		bitmapLoader = loader;
		resourceList = list;
		resourceConfig = type;
	}
	
	/**
	 * 获得资源的bitmap对象
	 */
	public Bitmap loadBitmap(int position)
	{
	    Logger.timeTraceInMain();
		if(activity != null) {
			resourceConfig = activity.getResourceType();
		}
		if(resourceList!=null) {
			// Resolves the position to a child code, loads that item, then asks the loader for the
			// URL matching resourceConfig. DAO or JSON failures are logged and fall through to the
			// null return.
			String itemCode =  resourceList.getChildCode(position);
            try {
                TreeItem item = TreeItem.getOrLoad(itemCode);
                String resUrl = bitmapLoader.getResourceUrl(item,resourceConfig);
                Logger.timeTraceInMain(resUrl);
                return bitmapLoader.getBitmap(resUrl);
            } catch (DaoException e) {
                Logger.timeTraceInMain();
                Logger.timeTraceError(e);
            } catch (JSONException e) {
                Logger.timeTraceInMain();
                Logger.timeTraceError(e);
            }
		}
		Logger.timeTraceInMain();
		return null;
	}
	/**
	 * 设置资源的配置。使用后产生UI更新的动作
	 */
	public void setConfig(ResourceType configure) {
			resourceConfig = configure;
			notifyDataSetChanged();
	
	}
	/**
	 * 设置资源配置中的列表。使用后产生UI更新的动作
	 */
	public void setResourceList(TreeItem items) {
			resourceList = items;
			notifyDataSetChanged();		
	}

	/**
	 * 获得资源的名字
	 */
	protected String  getResourceName(int position) {
		String result = null;
		// A null list gives getCount 0, so any non-negative position returns null here too; only a
		// failed load reaches the empty string below.
		if(position>=getCount()) return result;
		if (resourceList != null) {
			String itemCode = resourceList.getChildCode(position);
			try {
				return TreeItem.getOrLoad(itemCode)
						.getConfig().getName();
			} catch (DaoException e) {
				Logger.timeTraceError(e);
			} catch (JSONException e) {
				Logger.timeTraceError(e);
			}
		}
		result = "";
		return result;
	}

	@Override
	public int getCount() {
		
		return resourceList!=null ? resourceList.getChildCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		if(resourceList==null) return null;
		TreeItem list = resourceList;
		// Yields the child code string itself, or null when there is no list or copyChildCodes
		// gives null.
		if(list.copyChildCodes()==null) return null;
		return list.getChildCode(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow positions and change when setResourceList
		// swaps the list.
		return position;
	}
}
