/*
 * Plain integer rectangle used as CarInfo's box; it parcels x, y, width and height in declaration
 * order and reads them back in that same order.
 */
package com.zallalor.coreadas;

import android.os.Parcel;
import android.os.Parcelable;

public class RectInt implements Parcelable {
    public int x;
    public int y;
    public int width;
    public int height;

    @Override
    public String toString() {
        return "RectInt{" +
                "x=" + x +
                ", y=" + y +
                ", w=" + width +
                ", h=" + height +
                '}';
    }

    public RectInt() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(x);
        dest.writeInt(y);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    /**
     * The order must stay x, y, width, height to match writeToParcel: if width were read first, a
     * box written with x=10 and width=40 would come back with width 10 and x 40.
     */
    public RectInt(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    public static final Creator<RectInt> CREATOR = new Creator<RectInt>() {
        @Override
        public RectInt createFromParcel(Parcel source) {
            return new RectInt(source);
        }

        @Override
        public RectInt[] newArray(int size) {
            return new RectInt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
