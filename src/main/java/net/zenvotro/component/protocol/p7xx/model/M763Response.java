/*
 * Holds one order record as a Parcelable and defines equality by key. Two records are equal when
 * they are the same object, or when they share a non-empty order number. If this record has no
 * order number, they are equal when they share a non-empty extraKey. hashCode follows the same
 * choice of key, and writeToParcel and the private Parcel constructor copy all twenty-five fields
 * in one fixed order.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class M763Response implements Parcelable {
    private String code;
    private String orderNo;
    private String title;
    private String name;
    private int count;
    private double longitude;
    private double latitude;
    private String address;
    private String phone;
    private String mark;
    private int status;
    private String city;
    private String district;
    private String street;
    private String contact;
    private String contactPhone;
    private int payType;
    private String remark;
    private String invoice;
    private String invoiceTitle;
    private int points;
    private int quantity;
    private String extra1;
    private String extra2;
    private String extraKey;

    public String getOrderNo() {
        return orderNo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(orderNo);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(mark);
        dest.writeInt(status);
        dest.writeString(city);
        dest.writeString(district);
        dest.writeString(street);
        dest.writeString(contact);
        dest.writeString(contactPhone);
        dest.writeInt(payType);
        dest.writeString(remark);
        dest.writeString(invoice);
        dest.writeString(invoiceTitle);
        dest.writeInt(points);
        dest.writeInt(quantity);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extraKey);
    }

    @Override
    public boolean equals(Object o) {
        // super.equals is reference equality, so an object is always equal to itself before any
        // key is checked.
        boolean equals = super.equals(o);
        if (!equals) {
            if (o instanceof M763Response) {
                M763Response that = (M763Response) o;
                // When this orderNo is non-empty, it alone decides: "A1" equals another record
                // with "A1" and differs from any other record, whatever the extraKey values are.
                if (!TextUtils.isEmpty(orderNo) && orderNo.equals(that.getOrderNo())) {
                    equals = true;
                } else if (!TextUtils.isEmpty(orderNo)) {
                    equals = false;
                } else if (!TextUtils.isEmpty(extraKey) && extraKey.equals(that.extraKey)) {
                    equals = true;
                } else {
                    equals = false;
                }
            }
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Uses the same key order as equals, so two records with the same non-empty orderNo hash
        // alike. With neither key set, it falls back to the identity hash.
        if (!TextUtils.isEmpty(orderNo)) {
            return orderNo.hashCode();
        }
        if (!TextUtils.isEmpty(extraKey)) {
            return extraKey.hashCode();
        }
        return super.hashCode();
    }

    /**
     * Leaves every field at its default. All fields are private and are filled only by the Parcel
     * constructor.
     */
    public M763Response() {
    }

    /**
     * Reads must follow writeToParcel field for field; for example, swapping longitude and
     * latitude on one side would silently exchange the two coordinates.
     */
    private M763Response(Parcel in) {
        code = in.readString();
        orderNo = in.readString();
        title = in.readString();
        name = in.readString();
        count = in.readInt();
        longitude = in.readDouble();
        latitude = in.readDouble();
        address = in.readString();
        phone = in.readString();
        mark = in.readString();
        status = in.readInt();
        city = in.readString();
        district = in.readString();
        street = in.readString();
        contact = in.readString();
        contactPhone = in.readString();
        payType = in.readInt();
        remark = in.readString();
        invoice = in.readString();
        invoiceTitle = in.readString();
        points =in.readInt();
        quantity =in.readInt();
        extra1 = in.readString();
        extra2 = in.readString();
        extraKey = in.readString();
    }

    public static final Parcelable.Creator<M763Response> CREATOR = new Parcelable.Creator<M763Response>() {

        @Override
        public M763Response createFromParcel(Parcel source) {
            return new M763Response(source);
        }

        @Override
        public M763Response[] newArray(int size) {
            return new M763Response[size];
        }
    };
}
