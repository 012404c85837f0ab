/*
 * Carries one Parcelable with the sync and reverse flags, record time, brightness, g-sensor
 * sensitivity, and bright, contrast, saturation and chroma, each with a stored default. It also
 * holds night-vision, voice, Wi-Fi and play-mode values. Two static helpers, subtractClamped and
 * addClamped, step an int and floor the result at zero, for example when moving one of these
 * levels.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Full settings snapshot. Twenty fields travel in a fixed order, with booleans as bytes, the two
 * Strings and then playMode last, so writeToParcel and the Parcel constructor must change together.
 */
public class DvrSettings implements Parcelable {
    public boolean isSync;
    public int recordTime;
    public int brightness;
    public boolean isReverse;
    public int gSensorSensitivity;
    public int bright;
    public int contrast;
    public int saturation;
    public int chroma;
    public boolean isNightVision;
    /**
     * Travels alongside the four ...Default fields, but the shown code never fills them from or
     * compares them with the current values.
     */
    public boolean isLoadedDefault;
    public int brightDefault;
    public int contrastDefault;
    public int saturationDefault;
    public int chromaDefault;

    /**
     * Both voice fields start at -1 instead of 0, so a freshly built object carries -1 until they
     * are set.
     */
    public int voiceStatus = -1;
    public int voiceBeep = -1;

    /**
     * Either string may be null; writeString writes a null marker and readString returns null, so
     * null survives the round trip.
     */
    public String wifiSsid;
    public String wifiPasswd;

    /**
     * How PlayingActivity plays a recording: 1 downloads it to MyDvr/tmp and plays the copy, any
     * other value has the device play it.
     */
    public int playMode;

    public DvrSettings() {
    }

    @Override
    public String toString() {
        return "DvrSettings{" +
                "isSync=" + isSync +
                ", recordTime=" + recordTime +
                ", brightness=" + brightness +
                ", isReverse=" + isReverse +
                ", GSensorSensitivity=" + gSensorSensitivity +
                ", bright=" + bright +
                ", contrast=" + contrast +
                ", saturation=" + saturation +
                ", chroma=" + chroma +
                ", isNightVision=" + isNightVision +
                ", isLoadedDefault=" + isLoadedDefault +
                ", brightDefault=" + brightDefault +
                ", contrastDefault=" + contrastDefault +
                ", saturationDefault=" + saturationDefault +
                ", chromaDefault=" + chromaDefault +
                ", voiceStatus=" + voiceStatus +
                ", voiceBeep=" + voiceBeep +
                ", wifiSSID=" + wifiSsid +
                ", wifiPasswd=" + wifiPasswd +
                ", playMode=" + playMode +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 for true and 0 for false; the reader treats any nonzero
        // byte as true.
        dest.writeByte((byte) (isSync ? 1 : 0));
        dest.writeInt(recordTime);
        dest.writeInt(brightness);
        dest.writeByte((byte) (isReverse ? 1 : 0));
        dest.writeInt(gSensorSensitivity);
        dest.writeInt(bright);
        dest.writeInt(contrast);
        dest.writeInt(saturation);
        dest.writeInt(chroma);
        dest.writeByte((byte) (isNightVision ? 1 : 0));
        dest.writeByte((byte) (isLoadedDefault ? 1 : 0));
        dest.writeInt(brightDefault);
        dest.writeInt(contrastDefault);
        dest.writeInt(saturationDefault);
        dest.writeInt(chromaDefault);
        dest.writeInt(voiceStatus);
        dest.writeInt(voiceBeep);
        dest.writeString(wifiSsid);
        dest.writeString(wifiPasswd);
        dest.writeInt(playMode);
    }

    public DvrSettings(Parcel in) {
        isSync = in.readByte() != 0;
        recordTime = in.readInt();
        brightness = in.readInt();
        isReverse = in.readByte() != 0;
        gSensorSensitivity = in.readInt();
        bright = in.readInt();
        contrast = in.readInt();
        saturation = in.readInt();
        chroma = in.readInt();
        isNightVision = in.readByte() != 0;
        isLoadedDefault = in.readByte() != 0;
        brightDefault = in.readInt();
        contrastDefault = in.readInt();
        saturationDefault = in.readInt();
        chromaDefault = in.readInt();
        voiceStatus = in.readInt();
        voiceBeep = in.readInt();
        wifiSsid = in.readString();
        wifiPasswd = in.readString();
        playMode = in.readInt();
    }

    /**
     * Subtracts b from a and floors at zero: subtractClamped(3, 5) computes -2 and returns 0,
     * while subtractClamped(5, 3) returns 2. The subtraction is plain int arithmetic, so it wraps
     * on overflow before the check.
     */
    public static int subtractClamped(int a, int b) {
        a -= b;
        return a > 0 ? a : 0;
    }

    /**
     * Adds b to a with the same floor: addClamped(2, -5) computes -3 and returns 0, and
     * addClamped(2, 5) returns 7. A sum past Integer.MAX_VALUE wraps negative, so it returns 0.
     */
    public static int addClamped(int a, int b) {
        a += b;
        return a > 0 ? a : 0;
    }

    public static final Creator<DvrSettings> CREATOR = new Creator<DvrSettings>() {
        @Override
        public DvrSettings createFromParcel(Parcel source) {
            return new DvrSettings(source);
        }

        @Override
        public DvrSettings[] newArray(int size) {
            return new DvrSettings[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
