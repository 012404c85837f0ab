/*
 * Bundles a speed value, an AdasConfig and the LdwInfo and FcwInfo results into one Parcelable,
 * the type BaseDraw.setDrawResult receives. Each nested object goes through writeParcelable, so on
 * reading it is rebuilt by its own CREATOR, found through that type's class loader.
 */
package com.zallalor.coreadas;

import android.os.Parcel;
import android.os.Parcelable;

import com.ellaza.hamster.bean.AdasConfig;

public class ProcessResult implements Parcelable {
    public float speed;
    public AdasConfig config;
    public LdwInfo ldwResults;
    /**
     * All three references start null; writeParcelable accepts null and readParcelable then
     * returns null, so a partly filled result still round-trips.
     */
    public FcwInfo fcwResults;

    @Override
    public String toString() {
        return "ProcessResult{" +
                "speed=" + speed +
                ", config=" + config +
                ", ldwResults=" + ldwResults +
                ", fcwResults=" + fcwResults +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(speed);
        dest.writeParcelable(config,flags);
        dest.writeParcelable(ldwResults,flags);
        dest.writeParcelable(fcwResults,flags);
    }

    public ProcessResult() {
    }

    /**
     * Reads speed, then config, ldwResults and fcwResults, matching the write order; reordering
     * either side would hand one type's bytes to another type's CREATOR.
     */
    public ProcessResult(Parcel in) {
        speed = in.readFloat();
        config = in.readParcelable(AdasConfig.class.getClassLoader());
        ldwResults = in.readParcelable(LdwInfo.class.getClassLoader());
        fcwResults = in.readParcelable(FcwInfo.class.getClassLoader());    }

    public static final Parcelable.Creator<ProcessResult> CREATOR = new Parcelable.Creator<ProcessResult>() {
        @Override
        public ProcessResult createFromParcel(Parcel source) {
            return new ProcessResult(source);
        }

        @Override
        public ProcessResult[] newArray(int size) {
            return new ProcessResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
