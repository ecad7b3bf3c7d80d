/*
 * Submits a title, content text, mobile number, device model, OS version and optional city name as
 * request parameters under type 442, then fills a ToggleState from the JSON response. The
 * parameters are set in the constructors through putParam, and fillParams adds nothing more.
 */
package net.zenvotro.component.protocol.award;

import net.zenvotro.component.protocol.BaseProtocolRequest;
import net.zenvotro.component.protocol.datamodle.ToggleState;
import net.zenvotro.winbase.region.City;
import net.zenvotro.winbase.json.JsonHelper;
import net.zenvotro.winbase.log.Logger;

import org.json.JSONObject;

public class ContentSubmit extends BaseProtocolRequest {

  private ToggleState mResult = new ToggleState();
  private String userId;

  public ContentSubmit(String title, String cont, String mobile, City city) {
    super(442, true);
    fillDeviceInfo();
    putParam("title", title);
    putParam("cont", cont);
    putParam("mobile", mobile);
    putParam("mobType", model);
    putParam("mobOS", osVersion);
    if (city != null) {
      putParam("city", city.getName());
    }
  }

  public ContentSubmit(String title, String cont, City city, String userId) {
    // This form sends an empty mobile number and adds a userId parameter after the shared
    // constructor has run.
    this(title, cont, "", city);
    this.userId = userId;
    putParam("userId", userId);
  }

  @Override
  protected void onResult(int errorCode, String response, String msg) {
    mResult.enabled = errorCode == 0;
    mResult.enabled = false;
    // enabled ends true only when errorCode is 0 and JsonHelper.populate returns without throwing;
    // in every other case it stays false.
    if (errorCode == 0) {
      try {
        JsonHelper.populate(response, mResult);
        mResult.enabled = true;
      } catch (Exception e) {
        Logger.timeTraceArgs(TAG, e.getMessage());
      }
    }
  }

  @Override
  protected void fillParams(JSONObject body) {

  }

  public ToggleState getResult(){
    return mResult;
  }
}
