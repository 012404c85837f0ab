/*
 * Describes one lane by a Point array and an int credibility flag, in Parcelable form; LdwInfo
 * holds a left and a right instance.
 */
package com.zallalor.coreadas;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class LaneInfo implements Parcelable {
    /**
     * Both slots start null; writeTypedArray handles null entries and createTypedArray restores
     * them as null.
     */
    public Point[] points = new Point[2];
    public int isCredible;

    @Override
    public String toString() {
        return "LaneInfo{" +
                "isCredible=" + isCredible +
                ", points=" + Arrays.toString(points) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isCredible);
        dest.writeTypedArray(points,flags);
    }

    public LaneInfo() {
    }

    public LaneInfo(Parcel in) {
        isCredible = in.readInt();
        // Point.CREATOR rebuilds each point, and the resulting length matches what was written
        // rather than the default two.
        points = in.createTypedArray(Point.CREATOR);
    }

    public static final Parcelable.Creator<LaneInfo> CREATOR = new Parcelable.Creator<LaneInfo>() {
        @Override
        public LaneInfo createFromParcel(Parcel source) {
            return new LaneInfo(source);
        }

        @Override
        public LaneInfo[] newArray(int size) {
            return new LaneInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
