package net.zenvotro.component.protocol.datamodle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One task of a record group (an entry of "task_list" in the protocol 339 reply, filled by
 * RecordListRequest). Every field starts null. It is Parcelable because the task list travels
 * to the video player as a parcelable list extra.
 */
public class JobsLayer implements Parcelable {
	public String treeCode;
	public String seq;
	public String questionScore;
	public String type;
	public String isShare;
	public String shareScore;

	public JobsLayer() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public JobsLayer(Parcel source) {
		treeCode = source.readString();
		seq = source.readString();
		questionScore = source.readString();
		type = source.readString();
		isShare = source.readString();
		shareScore = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(treeCode);
		dest.writeString(seq);
		dest.writeString(questionScore);
		dest.writeString(type);
		dest.writeString(isShare);
		dest.writeString(shareScore);
	}

	public static final Parcelable.Creator<JobsLayer> CREATOR = new Parcelable.Creator<JobsLayer>() {

		@Override
		public JobsLayer createFromParcel(Parcel source) {
			return new JobsLayer(source);
		}

		@Override
		public JobsLayer[] newArray(int size) {
			return new JobsLayer[size];
		}
	};
}
