/*
 * A parcelable result record describing a camera that has been opened: image format, data type,
 * use type, frame size, image byte size and camera id. Sender and receiver must agree on the field
 * order. The Parcel constructor reads fields in the same order that writeToParcel writes them.
 */
package com.autonavi.amapauto.gdarcameraservice.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ArCameraOpenResultParam implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, so that constructor's read order is what
     * decodes incoming data.
     */
    public static final Creator<ArCameraOpenResultParam> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new ArCameraOpenResultParam(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new ArCameraOpenResultParam[size];
        }
    };
    public int imageFormat;
    public int dataType;
    public int cameraUseType;
    public int imageWidth;
    public int imageHeight;
    public int imageSize;
    public String cameraId;

    public ArCameraOpenResultParam() {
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
                ", imageSize=" + imageSize +
                ", cameraId='" + cameraId + '\'' +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // cameraId is written before imageSize; the Parcel constructor reads in exactly this
        // order, so moving either line means moving its partner too.
        dest.writeInt(imageFormat);
        dest.writeInt(dataType);
        dest.writeInt(cameraUseType);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(cameraId);
        dest.writeInt(imageSize);
    }

    /**
     * Leaves dataType and cameraUseType at 0 and cameraId at null; they are written to the parcel
     * with those values unless set afterwards.
     */
    public ArCameraOpenResultParam(int imageFormat, int imageWidth, int imageHeight, int imageSize) {
        this.imageFormat = imageFormat;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageSize = imageSize;
    }

    /**
     * Reads the same field order as writeToParcel; any other order would give fields the wrong
     * values.
     */
    public ArCameraOpenResultParam(Parcel in) {
        imageFormat = in.readInt();
        dataType = in.readInt();
        cameraUseType = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        cameraId = in.readString();
        imageSize = in.readInt();
    }
}
