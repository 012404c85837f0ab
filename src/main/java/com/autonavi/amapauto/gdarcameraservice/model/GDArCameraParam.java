/*
 * A parcelable set of camera parameters: image format, data type, camera use type, frame width and
 * height, and camera id. It carries the same leading fields, in the same order, as the open-result
 * record, but has no image size. The Creator rebuilds objects through the Parcel constructor.
 */
package com.autonavi.amapauto.gdarcameraservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GDArCameraParam implements Parcelable {
    public static final Creator<GDArCameraParam> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new GDArCameraParam(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new GDArCameraParam[size];
        }
    };
    public int imageFormat;
    public int dataType;
    public int cameraUseType;
    public int imageWidth;
    public int imageHeight;
    public String cameraId;

    public GDArCameraParam() {
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public String toString() {
        return "ArCameraParam{" +
                "imageFormat=" + imageFormat +
                ", dataType=" + dataType +
                ", cameraUseType=" + cameraUseType +
                ", imageWidth=" + imageWidth +
                ", imageHeight=" + imageHeight +
                ", cameraId='" + cameraId + '\'' +
                '}';
    }

    /**
     * Five ints and then the string. The Parcel constructor below must read them back in this
     * exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(imageFormat);
        dest.writeInt(dataType);
        dest.writeInt(cameraUseType);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(cameraId);
    }

    /**
     * Mirrors writeToParcel field for field. A parcel written by the open-result class ends with
     * an extra int that this reader leaves unread.
     */
    public GDArCameraParam(Parcel in) {
        imageFormat = in.readInt();
        dataType = in.readInt();
        cameraUseType = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        cameraId = in.readString();
    }
}
