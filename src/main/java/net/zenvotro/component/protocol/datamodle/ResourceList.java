/*
 * Parses a response whose items array holds resource entries, each becoming a ResourceItem read
 * from the keys resuburl, resname and treecode. The list starts empty and is never replaced, so
 * getItems returns an empty list rather than null when the key is missing or parsing fails. A
 * JSONException partway through keeps the items already added.
 */
package net.zenvotro.component.protocol.datamodle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.zenvotro.winbase.log.Logger;

public class ResourceList
{
    private static final String TAG = ResourceList.class.getSimpleName();

    private ArrayList<ResourceItem> items = new ArrayList<ResourceItem>();

    public ResourceList(String content)
    {
        try
        {
            JSONObject content_obj = new JSONObject(content);
            if (content_obj.has("items"))
            {
                JSONArray array = content_obj.getJSONArray("items");

                for (int i = 0; i < array.length(); i++)
                {
                    // The cast expects every element to be a JSON object; any other element throws
                    // ClassCastException, which the JSONException handler does not catch.
                    items.add(new ResourceItem((JSONObject) array.get(i)));
                }
            }
        }
        catch (JSONException e)
        {
            Logger.timeTraceArgs(new String[] { TAG, e.getMessage() });
        }
    }

    public ArrayList<ResourceItem> getItems()
    {
        return items;
    }

    public static class ResourceItem
    {
        private String resUrl;
        private String resName;
        private String treeCode;

        /**
         * Keys that are absent leave the matching field null.
         */
        public ResourceItem(JSONObject obj)
        {
            try
            {
                if (obj.has("resuburl"))
                {
                    resUrl = obj.getString("resuburl");
                }

                if (obj.has("resname"))
                {
                    resName = obj.getString("resname");
                }

                if (obj.has("treecode"))
                {
                    treeCode = obj.getString("treecode");
                }
            }
            catch (JSONException e)
            {
                Logger.timeTraceError(e);
            }
        }

        public String getResName()
        {
            return resName;
        }

        public String getResUrl()
        {
            return resUrl;
        }

        public String getTreeCode()
        {
            return treeCode;
        }
    }
}
