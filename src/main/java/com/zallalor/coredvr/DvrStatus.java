/*
 * Reports a live state snapshot as one Parcelable: recording and storage flags such as
 * isRecording, isTfFull and isWifiConnected, plus position, deviceType and resolutionVal.
 * writeToParcel sends eight flags, position, three flags, deviceType, three more flags and
 * resolutionVal. The Parcel constructor must read them in exactly that sequence.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class DvrStatus implements Parcelable {
    public boolean isSync;
    public boolean isMulti;
    public boolean isTfExist;
    public boolean isTfError;
    public boolean isRecording;
    public boolean isSosRecording;
    public boolean isTfFull;
    public boolean isWifiConnected;

    /**
     * Fields from here on have initializers (position 0, audio on, deviceType and resolutionVal
     * -1); the first eight flags take Java's default of false.
     */
    public int position = 0;
    public boolean isAudioEnable = true;
    public boolean isGpsEnable = false;
    public boolean isPlayback = false;
    public int deviceType = -1;

    public boolean isMultiExt = false;
    public boolean isAhd = false;
    public boolean isResolutionVal = false;
    /**
     * Starts at -1 with isResolutionVal false; the two are parcelled independently and neither is
     * set from the other here.
     */
    public int resolutionVal = -1;

    @Override
    public String toString() {
        return "DvrStatus{" +
                "isSync=" + isSync +
                ", isMulti=" + isMulti +
                ", isTFExist=" + isTfExist +
                ", isTFError=" + isTfError +
                ", isRecording=" + isRecording +
                ", isSosRecording=" + isSosRecording +
                ", isTFFull=" + isTfFull +
                ", isWifiConnected=" + isWifiConnected +
                ", position=" + position +
                ", isAudioEnable=" + isAudioEnable +
                ", isGpsEnable=" + isGpsEnable +
                ", isPlayback=" + isPlayback +
                ", deviceType=" + deviceType +
                ", isMultiExt=" + isMultiExt +
                ", isAHD=" + isAhd +
                ", isResolutionVal=" + isResolutionVal +
                ", resolutionVal=" + resolutionVal +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 17 values: 14 booleans, each as one byte, and 3 ints (position, deviceType,
        // resolutionVal).
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeByte((byte) (isMulti ? 1 : 0));
        dest.writeByte((byte) (isTfExist ? 1 : 0));
        dest.writeByte((byte) (isTfError ? 1 : 0));
        dest.writeByte((byte) (isRecording ? 1 : 0));
        dest.writeByte((byte) (isSosRecording ? 1 : 0));
        dest.writeByte((byte) (isTfFull ? 1 : 0));
        dest.writeByte((byte) (isWifiConnected ? 1 : 0));
        dest.writeInt(position);
        dest.writeByte((byte) (isAudioEnable ? 1 : 0));
        dest.writeByte((byte) (isGpsEnable ? 1 : 0));
        dest.writeByte((byte) (isPlayback ? 1 : 0));
        dest.writeInt(deviceType);
        dest.writeByte((byte) (isMultiExt ? 1 : 0));
        dest.writeByte((byte) (isAhd ? 1 : 0));
        dest.writeByte((byte) (isResolutionVal ? 1 : 0));
        dest.writeInt(resolutionVal);
    }

    public DvrStatus() {
    }

    /**
     * Inserting a field anywhere but the end of both methods shifts every later read; an extra
     * byte before position, for instance, would make position pick up a flag value.
     */
    public DvrStatus(Parcel in) {
        isSync = in.readByte() != 0;
        isMulti = in.readByte() != 0;
        isTfExist = in.readByte() != 0;
        isTfError = in.readByte() != 0;
        isRecording = in.readByte() != 0;
        isSosRecording = in.readByte() != 0;
        isTfFull = in.readByte() != 0;
        isWifiConnected = in.readByte() != 0;
        position = in.readInt();
        isAudioEnable = in.readByte() != 0;
        isGpsEnable = in.readByte() != 0;
        isPlayback = in.readByte() != 0;
        deviceType = in.readInt();
        isMultiExt = in.readByte() != 0;
        isAhd = in.readByte() != 0;
        isResolutionVal = in.readByte() != 0;
        resolutionVal = in.readInt();
    }

    public static final Creator<DvrStatus> CREATOR = new Creator<DvrStatus>() {
        @Override
        public DvrStatus createFromParcel(Parcel source) {
            return new DvrStatus(source);
        }

        @Override
        public DvrStatus[] newArray(int size) {
            return new DvrStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
