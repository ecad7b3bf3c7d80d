/*
 * Looks up products by barcode under protocol type 439. buildBody sends the barcode alone. On a
 * zero response error, onResult hands the content to the inner ItemListParser, which turns each
 * entry of an "items" array into a ProductItem. getItems returns that list, which stays the
 * initial empty list until a successful response arrives.
 */
package net.zenvotro.component.protocol.award;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProductItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.navi.model.TypedBase;
import net.zenvotro.winbase.request.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeItemQuery extends BaseRequest {
  /**
   * Starts empty so getItems does not return null before a response, and a successful response
   * replaces the reference with the parser's list.
   */
  private List<ProductItem> mItems = new ArrayList<ProductItem>();

  private String mBarcode;

  public BarcodeItemQuery(Context context, String barcode) {
    super(context);

    mBarcode = barcode;
    this.protocolType = 439;
  }

  @Override
  public void onResult(int errorCode, ResponseParser response, String msg) {
    if (response.error == 0) {
      ItemListParser parser = new ItemListParser();

      // The parser is given the same type number the request was built with, 439.
      parser.parseMatchingType(response.content, 439);

      // parser.getItems creates an empty list when the content had no "items" key, so mItems is
      // then replaced by an empty list rather than kept.
      mItems = parser.getItems();
    }
  }

  @Override
  public int getType() {
    return TYPE_DIRECT;
  }

  @Override
  public String buildBody() {
    JSONObject node = new JSONObject();
    try {
      node.put("barcode", mBarcode);
    }catch(JSONException e){
      Logger.timeTraceArgs(TAG, e.getMessage());
    }
    return node.toString();
  }

  public List<ProductItem> getItems(){
    return mItems;
  }

  /**
   * Inner non-static class extending TypedBase, which adds an item list that is created on demand
   * and the parsing of the "items" array.
   */
  private class ItemListParser extends TypedBase {

    public ArrayList<ProductItem> items;

    public ArrayList<ProductItem> getItems() {
      // items stays null until the content holds an "items" key, so the getter creates an empty
      // list when asked first.
      if (items == null) {
        items = new ArrayList<ProductItem>();
      }
      return items;
    }

    @Override
    public void parseMatchingType(String content, int type){
      super.parseMatchingType(content, type);

      // type is set by the base parser when it matches
      if (content != null && type != 0) {
        try {
          JSONObject n = new JSONObject(content);
          if(n.has("items")){
            // A new list is created on each call, so entries from an earlier parse are dropped
            // rather than merged.
            items = new ArrayList<ProductItem>();
            JSONArray arr = n.getJSONArray("items");
            for (int i=0; i< arr.length(); i++) {
              JSONObject nt = arr.getJSONObject(i);
              ProductItem ci = new ProductItem();

              // Every field is optional. A missing key leaves that ProductItem field unset.
              if (nt.has("treecode")) {
                ci.treeCode = nt.getString("treecode");
              }

              if(nt.has("resname")) {
                ci.name = nt.getString("resname");
              }

              if(nt.has("resdesc")) {
                ci.title = nt.getString("resdesc");
              }

              if(nt.has("resurl")) {
                ci.imageUrl = nt.getString("resurl");
              }

              if(nt.has("ressuburl")) {
                ci.resSubUrl = nt.getString("ressuburl");
              }

              if(nt.has("category")) {
                ci.category = nt.getString("category");
              }

              if(nt.has("serial")) {
                ci.series = nt.getString("serial");
              }

              if(nt.has("serialdesc")) {
                ci.serialDesc = nt.getString("serialdesc");
              }

              if(nt.has("prodcode")) {
                ci.prodCode = nt.getString("prodcode");
              }

              if(nt.has("sapcode")) {
                ci.sapCode = nt.getString("sapcode");
              }

              if(nt.has("guideurl")) {
                ci.guideUrl = nt.getString("guideurl");
              }

              if(nt.has("spec")) {
                // JSON key and field names differ here: "spec" fills model, "guide" fills usage,
                // "reslongdesc" fills detail and "tmallurl" fills buyUrl.
                ci.model = nt.getString("spec");
              }

              if(nt.has("price")) {
                ci.price = nt.getString("price");
              }

              if(nt.has("guide")) {
                ci.usage = nt.getString("guide");
              }

              if(nt.has("mix")) {
                ci.mix = nt.getString("mix");
              }

              if(nt.has("reslongdesc")) {
                ci.detail = nt.getString("reslongdesc");
              }

              if(nt.has("tmallurl")) {
                ci.buyUrl = nt.getString("tmallurl");
              }

              // Each element is appended even if none of its keys matched, which yields a
              // ProductItem with every field unset.
              items.add(ci);
            }
          }
        }catch(Exception e){
          // Any exception stops the parse at that element while keeping what was already added;
          // for example, if the third array element is not an object, items holds only the first
          // two.
          Logger.timeTraceArgs(BarcodeItemQuery.TAG, e.getMessage());
        }
      }
    }
  }
}
