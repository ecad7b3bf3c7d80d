/*
 * Holds one product line of an order, parsed from JSON with an optional list of ProductUnit
 * entries, and passes it between Android components as a Parcelable. The JSON constructor reads
 * each key with a default. writeToParcel and the Parcel constructor copy the fields in one
 * matching order, with the units list between promotion and isGift.
 */
package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product731 implements Parcelable {
	public String description;
	public String imageUrl;
	public String name;
	public int number;
	public int points;
	public String promotion;
	public double price;
	public String sysNo;
	public List<ProductUnit> units;
	public int isGift;
	
	public Product731(JSONObject response) {
		description = response.optString("desc");
		imageUrl = response.optString("imageurl");
		name = response.optString("name");
		// Absent numbers read as 0 and absent strings as "". isGift is an int flag that is 0 when
		// missing.
		number = response.optInt("number");
		points = response.optInt("points");
		price = response.optDouble("price", 0);
		sysNo = response.optString("sysno");
		promotion = response.optString("promotion");
		isGift =response.optInt("isGift");
		JSONArray productUnitObj = response.optJSONArray("unitList");
		// units stays null, not empty, when unitList is absent or empty, and a null list survives
		// the parcel round trip as null.
		if(productUnitObj != null && productUnitObj.length() > 0){
			units = new ArrayList<ProductUnit>();
			for(int i = 0; i < productUnitObj.length(); i++) {
				units.add(new ProductUnit(productUnitObj.optJSONObject(i)));
			}
		}
	}
	
	

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(imageUrl);
		dest.writeString(name);
		dest.writeInt(number);
		dest.writeInt(points);
		dest.writeDouble(price);
		dest.writeString(sysNo);
		dest.writeString(promotion);	
		dest.writeList(units);
		dest.writeInt(isGift);
	}

	public Product731(Parcel source) {
		description = source.readString();
		imageUrl = source.readString();
		name = source.readString();
		number = source.readInt();
		points = source.readInt();
		price = source.readDouble();
		sysNo = source.readString();
		promotion = source.readString();
		// Uses ProductUnit's class loader so the list elements can be rebuilt.
		units= source.readArrayList(ProductUnit.class.getClassLoader());
		isGift =source.readInt();
	}
	
	public static final Parcelable.Creator<Product731> CREATOR = new Parcelable.Creator<Product731>() {

		@Override
		public Product731 createFromParcel(Parcel source) {
			return new Product731(source);
		}

		@Override
		public Product731[] newArray(int size) {
			return new Product731[size];
		}
	};

}
