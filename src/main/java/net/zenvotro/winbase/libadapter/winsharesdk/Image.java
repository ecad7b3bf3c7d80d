/*
 * Parcelable tree node holding a display order and a nested list of child images. The constructor
 * reads fields in the same order writeToParcel writes them, so the two must change together.
 */
package net.zenvotro.winbase.libadapter.winsharesdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Image implements Parcelable {


    /**
     * 图片的显示顺序
     */
    private int index;

    /**
     * 子项
     */
    private List<Image> children;

    protected Image(Parcel in) {
        index = in.readInt();
        // Children are rebuilt through this same CREATOR. A null list written by writeTypedList
        // comes back as null, not empty.
        children = in.createTypedArrayList(CREATOR);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    /**
     * 获取显示顺序
     */
    public int getIndex() {
        return index;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeTypedList(children);
    }
}
