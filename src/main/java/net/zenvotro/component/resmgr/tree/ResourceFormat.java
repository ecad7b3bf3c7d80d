/*
 * Parses a display format, a JSON object whose "format" array lists field descriptions, into
 * FormatItem entries that each keep a fixed set of string keys. Two formats are equal when their
 * item lists hold the same items in any order and their formatKey values match. listsEqual does
 * the list part of that test. getImageResourceType scans the items to choose which URL column,
 * resurl or ressuburl, supplies a row's image.
 */
package net.zenvotro.component.resmgr.tree;

import android.content.Context;

import net.zenvotro.component.resmgr.image.ResourcePaths.ResourceType;
import net.zenvotro.winbase.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResourceFormat extends ResourceBase
{
    /**
     * Filled in JSON order by the constructor, and left partial if parsing failed part way.
     */
    public ArrayList<FormatItem> items = new ArrayList<FormatItem>();
    public String formatKey;

    public ResourceFormat(JSONObject format, Context context)
    {
        super(context);

        // Any failure, such as a missing "format" array or an entry that is not an object, is
        // logged and ends the loop. The items already added are kept, so parse errors do not
        // escape the constructor.
        try
        {
            JSONArray formatList = format.getJSONArray("format");

            for (int i = 0; i < formatList.length(); i++)
            {
                JSONObject item = (JSONObject) formatList.get(i);
                items.add(new FormatItem(item));
            }
        }
        catch (Exception e)
        {
            Logger.timeTraceError(e);
        }

    }

    /**
     * Order-insensitive: after the identity, null and size checks, each item of one must occur in
     * another by FormatItem.equals. Counts are not matched, so at equal sizes [A, A, B] and [A, B,
     * B] compare equal, as do [A, B] and [B, A].
     */
    public static boolean listsEqual(ArrayList<FormatItem> one, ArrayList<FormatItem> another)
    {
        Logger.timeTraceInMain();
        if(one == another)
        {
            Logger.timeTraceInMain();
            return true;
        }

        if(one == null || another == null)
        {
            Logger.timeTraceInMain();
            return false;
        }

        if(one.size() != another.size())
        {
            Logger.timeTraceInMain();
            return false;
        }

        if(one.size() == 0)
        {
            Logger.timeTraceInMain();
            return true;
        }

        Iterator<FormatItem> iterator = one.iterator();
        while (iterator.hasNext())
        {
            if(!another.contains(iterator.next()))
            {
                Logger.timeTraceInMain();
                return false;
            }
        }
        Logger.timeTraceInMain();
        return true;
    }

    public ResourceType getImageResourceType()
    {
        for (int i = 0; i < items.size(); i++)
        {
            FormatItem item = items.get(i);
            String type = item.getType();
            String data = item.getData();
            if (type.equals("I"))
            {
                if (data.equals("resurl"))
                {
                    return ResourceType.res;
                }
                else if (data.equals("ressuburl"))
                {
                    return ResourceType.ressub;
                }
            }
        }
        return ResourceType.res;
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        ResourceFormat that = (ResourceFormat) o;

        if(!listsEqual(items, that.items))
            return false;
        if(formatKey != null ? !formatKey.equals(that.formatKey) : that.formatKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines the list hash and formatKey's hash with the usual 31 multiplier; a null part
        // counts as 0.
        int result = items != null ? items.hashCode() : 0;
        result = 31 * result + (formatKey != null ? formatKey.hashCode() : 0);
        return result;
    }

    /**
     * One field description: a map from up to seven known keys (item, type, width, max, min, data,
     * color) to the string values read from JSON. Any other key is dropped.
     */
    public static class FormatItem
    {
        public HashMap<String, String> values = new HashMap<String, String>();

        public FormatItem(JSONObject item)
        {
            // Keys are read in a fixed order, and a failure is only logged. The keys read before
            // the failure stay and the later ones are missing; for example, a failure on width
            // leaves item and type but no max, min, data or color.
            try
            {
                if (item.has("item"))
                {
                    values.put("item", item.getString("item"));
                }
                if (item.has("type"))
                {
                    values.put("type", item.getString("type"));
                }
                if (item.has("width"))
                {
                    values.put("width", item.getString("width"));
                }
                if (item.has("max"))
                {
                    values.put("max", item.getString("max"));
                }
                if (item.has("min"))
                {
                    values.put("min", item.getString("min"));
                }
                if (item.has("data"))
                {
                    String data = item.getString("data");
                    // "memo9" is stored as "guide", the column name that ResourceNode reads
                    // through getGuide.
                    if ("memo9".equals(data))
                    {
                        values.put("data", "guide");
                    }
                    else
                    {
                        values.put("data", data);
                    }
                }
                if (item.has("color"))
                {
                    values.put("color", item.getString("color"));
                }
            }
            catch (Exception e)
            {
                Logger.timeTraceError(e);
            }
        }

        /**
         * Null when the key was absent from the JSON or is not one of the copied keys.
         */
        public String getValue(String key)
        {
            return values.get(key);
        }

        public String getType()
        {
            return getValue("type");
        }

        public String getData()
        {
            return getValue("data");
        }

        public String getColor()
        {
            return getValue("color");
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o)
                return true;
            if(o == null || getClass() != o.getClass())
                return false;

            FormatItem that = (FormatItem) o;

            // Items are equal exactly when their maps hold the same keys and values. Because the
            // constructor rewrites memo9 to guide, an item written with memo9 equals one written
            // with guide.
            if(values != null ? !values.equals(that.values) : that.values != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return values != null ? values.hashCode() : 0;
        }
    }

}
