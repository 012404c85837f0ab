/*
 * Parcelable record with a position, an index, a time and a target stored as longs, a duration,
 * and datetime and filename strings. The Parcel constructor reads them in the write order. time
 * and target must stay paired as writeLong and readLong, since reading a long slot as an int would
 * misalign every later field.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

public class ReviewItem implements Parcelable {

    public int position;
    public long time;
    public int index;
    public String datetime;
    public int duration;
    public long target;
    public String filename;

    @Override
    public String toString() {
        return "ReviewItem{" +
                "position=" + position +
                ", time=" + time +
                ", index=" + index +
                ", datetime='" + datetime + '\'' +
                ", duration=" + duration +
                ", target=" + target +
                ", filename='" + filename + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        // A long takes the space of two ints in the parcel, so it must be read with readLong at
        // this same position.
        dest.writeLong(time);
        dest.writeInt(index);
        dest.writeString(datetime);
        dest.writeInt(duration);
        dest.writeLong(target);
        // Either string may be null; readString returns null for it, so toString may print null
        // inside the quotes.
        dest.writeString(filename);
    }

    public ReviewItem() {
    }

    public ReviewItem(Parcel in) {
        position = in.readInt();
        time = in.readLong();
        index = in.readInt();
        datetime = in.readString();
        duration = in.readInt();
        target = in.readLong();
        // Read last, matching the write order; adding a field after it keeps earlier records'
        // layout for every existing read.
        filename = in.readString();
    }

    public static final Creator<ReviewItem> CREATOR = new Creator<ReviewItem>() {
        @Override
        public ReviewItem createFromParcel(Parcel source) {
            return new ReviewItem(source);
        }

        @Override
        public ReviewItem[] newArray(int size) {
            return new ReviewItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
