/*
 * Groups a state, a car count and a CarInfo array into one Parcelable. The no-argument constructor
 * fills all five default slots with empty CarInfo objects. The Parcel constructor instead takes
 * whatever array length was written.
 */
package com.zallalor.coreadas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class FcwInfo implements Parcelable {
    public int state;
    public int carNum;
    /**
     * carNum travels as its own int; the shown code never derives it from this array's length.
     */
    public CarInfo[] cars = new CarInfo[5];

    @Override
    public String toString() {
        return "FcwInfo{" +
                "state=" + state +
                ", carNum=" + carNum +
                ", car=" + Arrays.toString(cars) +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        dest.writeInt(carNum);
        // writeTypedArray records the array length first, so createTypedArray in the Parcel
        // constructor rebuilds an array of the same size through CarInfo.CREATOR.
        dest.writeTypedArray(cars,flags);
    }

    public FcwInfo() {
        for (int i=0; i<cars.length; i++) {
            cars[i] = new CarInfo();
        }
    }

    public FcwInfo(Parcel in) {
        state = in.readInt();
        carNum = in.readInt();
        cars = in.createTypedArray(CarInfo.CREATOR);
    }

    public static final Parcelable.Creator<FcwInfo> CREATOR = new Parcelable.Creator<FcwInfo>() {
        @Override
        public FcwInfo createFromParcel(Parcel source) {
            return new FcwInfo(source);
        }

        @Override
        public FcwInfo[] newArray(int size) {
            return new FcwInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
