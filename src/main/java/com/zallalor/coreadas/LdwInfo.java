/*
 * Packs a state with left and right LaneInfo objects into one Parcelable that ProcessResult nests.
 * The Parcel constructor reads state, then left, then right, the same order writeToParcel uses.
 * Swapping the two lane reads would mix up the sides without any error.
 */
package com.zallalor.coreadas;

import android.os.Parcel;
import android.os.Parcelable;

public class LdwInfo implements Parcelable {
    public int state;
    public LaneInfo left = new LaneInfo();
    public LaneInfo right = new LaneInfo();

    @Override
    public String toString() {
        return "LdwInfo{" +
                "state=" + state +
                ", left=" + left +
                ", right=" + right +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeParcelable(left,flags);
        dest.writeParcelable(right,flags);
    }

    public LdwInfo() {
    }

    public LdwInfo(Parcel in) {
        state = in.readInt();
        // The class loader lets readParcelable find LaneInfo's CREATOR when this object is rebuilt
        // in another component.
        left = in.readParcelable(LaneInfo.class.getClassLoader());
        right = in.readParcelable(LaneInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<LdwInfo> CREATOR = new Parcelable.Creator<LdwInfo>() {
        @Override
        public LdwInfo createFromParcel(Parcel source) {
            return new LdwInfo(source);
        }

        @Override
        public LdwInfo[] newArray(int size) {
            return new LdwInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
