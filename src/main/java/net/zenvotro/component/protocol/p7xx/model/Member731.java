package net.zenvotro.component.protocol.p7xx.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The dealer or the saler of an order (M731Response), built either from JSON or from a Parcel.
 */
public class Member731 implements Parcelable {
	public String id;
	public String name;
	public String mobile;

	/**
	 * response must not be null. Missing strings become "".
	 */
	public Member731(JSONObject response) {
		id = response.optString("id");
		name = response.optString("name");
		mobile = response.optString("mobile");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(mobile);
	}

	public Member731(Parcel source) {
		id = source.readString();
		name = source.readString();
		mobile = source.readString();
	}

	public static final Parcelable.Creator<Member731> CREATOR = new Parcelable.Creator<Member731>() {

		@Override
		public Member731 createFromParcel(Parcel source) {
			return new Member731(source);
		}

		@Override
		public Member731[] newArray(int size) {
			return new Member731[size];
		}
	};

}
