/*
 * Holds order counts and an order status parsed from a JSON response, and passes them between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor copy the same three
 * strings in the same order, which CREATOR relies on.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONObject;

public class M731OrderCountResponse implements Parcelable {
    public String count;
    public String newCount;
    public String orderStatus;
    public M731OrderCountResponse(Parcel in) {
        newCount = in.readString();
        count = in.readString();
        orderStatus = in.readString();
    }

    /**
     * Missing keys give empty counts, because optString returns "" rather than null.
     */
    public M731OrderCountResponse(JSONObject response){
        newCount = response.optString("cntnew");
        count = response.optString("cnt");
        String deliverStatus = response.optString("status");
        if (!TextUtils.isEmpty(deliverStatus)) {
            // Only 7, 6 and 1 map to a status string: for example, "6" gives order_checked, while
            // "3" leaves orderStatus null. A non-numeric status throws NumberFormatException out
            // of this constructor.
            int statusCode = Integer.valueOf(deliverStatus);
            if(statusCode ==7){
                orderStatus = "order_finish";
            }else if(statusCode ==6){
                orderStatus = "order_checked";
            }else if(statusCode ==1){
                orderStatus = "order_check";
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newCount);
        dest.writeString(count);
        dest.writeString(orderStatus);

    }
    public static final Parcelable.Creator<M731OrderCountResponse> CREATOR = new Parcelable.Creator<M731OrderCountResponse>() {

        @Override
        public M731OrderCountResponse createFromParcel(Parcel source) {
            return new M731OrderCountResponse(source);
        }

        @Override
        public M731OrderCountResponse[] newArray(int size) {
            return new M731OrderCountResponse[size];
        }
    };
}
