/*
 * Small Parcelable holding a sync flag, a position with its own default, and audio, GPS and mirror
 * switches. Booleans travel as single bytes, 1 for true and 0 for false. The Parcel constructor
 * reads each field back in the order writeToParcel writes it, so both methods must change
 * together.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrConfig implements Parcelable {
    public boolean isSync = false;

    public int position = 0;
    public boolean isAudioEnable = true;
    public boolean isGpsEnable = false;
    /**
     * Starts at -1 while position starts at 0; because it parcels as a plain int, the -1 survives
     * the round trip.
     */
    public int positionDefault = -1 ;
    public boolean isMirror = false;

    @Override
    public String toString() {
        return "DvrConfig{" +
                "isSync=" + isSync +
                ", position=" + position +
                ", isAudioEnable=" + isAudioEnable +
                ", isGpsEnable=" + isGpsEnable +
                ", positionDefault=" + positionDefault +
                ", isMirror=" + isMirror +
                '}';
    }

    public DvrConfig() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans and ints alternate here, so a new field must be written at the same spot the
        // constructor reads it, or every later read shifts.
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeInt(position);
        dest.writeByte((byte) (isAudioEnable ? 1 : 0));
        dest.writeByte((byte) (isGpsEnable ? 1 : 0));
        dest.writeInt(positionDefault);
        dest.writeByte((byte) (isMirror ? 1 : 0));
    }

    public DvrConfig(Parcel in) {
        // Any nonzero byte reads back as true, so only the exact 0 written for false decodes to
        // false.
        isSync = in.readByte() != 0;
        position = in.readInt();
        isAudioEnable = in.readByte() != 0;
        isGpsEnable = in.readByte() != 0;
        positionDefault = in.readInt();
        isMirror = in.readByte() != 0;
    }

    public static final Creator<DvrConfig> CREATOR = new Creator<DvrConfig>() {
        @Override
        public DvrConfig createFromParcel(Parcel source) {
            return new DvrConfig(source);
        }

        @Override
        public DvrConfig[] newArray(int size) {
            return new DvrConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
