/*
 * Holds one tracked car's distance, time, speed, state and bounding rectangle as a Parcelable, and
 * FcwInfo carries an array of these. The Parcel constructor reads back the four scalars and then
 * the rectangle, in the order writeToParcel writes them.
 */
package com.zallalor.coreadas;

import android.os.Parcel;
import android.os.Parcelable;

public class CarInfo implements Parcelable {
    public float distance;
    public float time;
    public float speed;
    public int state;
    /**
     * Starts as an empty rectangle so toString and writeToParcel have an object to use; the Parcel
     * constructor replaces it with whatever readParcelable returns.
     */
    public RectInt carRect = new RectInt();

    @Override
    public String toString() {
        return "CarInfo{" +
                "dis=" + distance +
                ", t=" + time +
                ", s=" + speed +
                ", state=" + state +
                ", carRect=" + carRect +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(distance);
        dest.writeFloat(time);
        dest.writeFloat(speed);
        dest.writeInt(state);
        dest.writeParcelable(carRect, flags);
    }

    public CarInfo() {
    }

    /**
     * Adding a field means putting the matching read and write at the same position, or every
     * later value shifts.
     */
    public CarInfo(Parcel in) {
        distance = in.readFloat();
        time = in.readFloat();
        speed = in.readFloat();
        state = in.readInt();
        carRect = in.readParcelable(RectInt.class.getClassLoader());
    }

    public static final Creator<CarInfo> CREATOR = new Creator<CarInfo>() {
        @Override
        public CarInfo createFromParcel(Parcel source) {
            return new CarInfo(source);
        }

        @Override
        public CarInfo[] newArray(int size) {
            return new CarInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
