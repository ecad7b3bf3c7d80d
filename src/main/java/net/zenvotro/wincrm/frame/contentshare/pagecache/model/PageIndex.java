/*
 * Turns the "pages" JSON array text of a page index into an ordered list of PageItem, with each
 * item's optional questionnaire object parsed by Questionnaire; the numeric type comes from the
 * "type" string.
 */
package net.zenvotro.wincrm.frame.contentshare.pagecache.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageIndex implements Serializable {
    private static final String TAG = PageIndex.class.getSimpleName();

    private int type;
    private List<PageItem> pageItems = new ArrayList<>();

    public PageIndex(String type, String pages) {
        // Throws NumberFormatException when type is null or not an integer, so no PageIndex is
        // built; parseItems runs only after this succeeds.
        this.type = Integer.parseInt(type);
        parseItems(pages);
    }

    private void parseItems(String pageItems){
        try {
            // Items keep the array's order. On a JSON error the error is logged and the items
            // added before it stay, so the list may be partial or empty instead of the constructor
            // failing.
            this.pageItems.clear();
            JSONArray array = new JSONArray(pageItems);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);

                String name = null, title = null, sound = null;
                Questionnaire questionnaire = null;
                // A missing key leaves the matching PageItem field null.
                if(o.has("name")){
                    name = o.getString("name");
                }

                if(o.has("title")){
                    title = o.getString("title");
                }

                if(o.has("sound")){
                    sound = o.getString("sound");
                }

                if(o.has("questionnaire")){
                    String questionnaireJson = o.getString("questionnaire");
                    questionnaire = new Questionnaire(questionnaireJson);
                }

                PageItem items = new PageItem(name, title, sound, questionnaire);
                this.pageItems.add(items);
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        }
    }

    public List<PageItem> getPageItems() {
        return pageItems;
    }
}
