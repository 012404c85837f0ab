/*
 * Describes one recorded file by name, date string, type bits and lock flag, and renames it
 * between locked and unlocked forms. lock and unlock rewrite name by regex and keep isLock in step
 * with it. isLocked instead reads a bit from type. All six fields parcel in declaration order.
 */
package com.zallalor.coredvr;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

public class MediaItem implements Parcelable {
    public int position;
    public int index;
    public int type;
    public String name;
    public String datetime;
    public boolean isLock;

    public MediaItem() {}

    /**
     * Looks only at bit 0x8000 of type, independently of isLock and name.
     */
    public boolean isLocked() {
        return (type & 0x8000) != 0;
    }

    // Renames the file to its locked form (MOVI -> LOCK or MOV -> LOK)
    public void lock() {
        // MOVI0012.MP4 becomes LOCK0012.MP4 with type left alone. replace swaps every MOVI in the
        // name, not just the prefix, and a null name throws from Pattern.matches.
        if (Pattern.matches("MOVI[0-9]{4}.*", name)) {
            name = name.replace("MOVI", "LOCK");
        } else if (Pattern.matches("MOV[0-9]{4,5}.*", name)) {
            type = 16384;
            name = name.replace("MOV", "LOK");
        }
        // Set even when neither pattern matches and name stays unchanged.
        isLock = true;
    }

    // Renames the file back to its unlocked form
    public void unlock() {
        // Mirrors lock: LOCK0012 returns to MOVI0012 with type untouched, and LOK01234 returns to
        // MOV01234 with type reset to 0.
        if (Pattern.matches("LOCK[0-9]{4}.*", name)) {
            name = name.replace("LOCK", "MOVI");
        } else if (Pattern.matches("LOK[0-9]{4,5}.*", name)) {
            type = 0;
            name = name.replace("LOK", "MOV");
        }
        // Cleared even when neither pattern matches and name stays as it was.
        isLock = false;
    }

    @Override
    public String toString() {
        return "MediaItem{" +
                "position=" + position +
                ", index=" + index +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", datetime='" + datetime + '\'' +
                ", isLock=" + isLock +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(index);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(datetime);
        dest.writeByte((byte) (isLock ? 1 : 0));
    }

    public MediaItem(Parcel in) {
        position = in.readInt();
        index = in.readInt();
        type = in.readInt();
        name = in.readString();
        datetime = in.readString();
        isLock = in.readByte() != 0;
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
