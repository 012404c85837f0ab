/*
 * Parcelable holder of ADAS settings. writeToParcel and the Parcel constructor handle the ten ints
 * in one fixed order, and a mismatch between them shifts every later field. Because a stored 0
 * reads as enabled, a new config has every switch on.
 */
package com.ellaza.hamster.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ADAS配置参数. The switches hold 0 for enabled; isTest holds the speed in km/h that test mode
 * drives at, 0 when off; fcwSensitivity 0 high, 1 middle, 2 low; x, y the calibrated vanishing
 * point in 1280x720 frame pixels.
 */
public class AdasConfig implements Parcelable {

	private int adasEnable;
	private int ldwEnable;
	private int fcwEnable;
	private int fvsEnable;
	private int vbEnable;
	private int isTest;
	private int fcwSensitivity;
	private int ldwMinVelocity = 60;
	/**
	 * The defaults are the frame centre: half of 1280 is 640 and half of 720 is 360.
	 */
	private int x = 640;
	private int y = 360;

	public AdasConfig() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so a new field must take the same position
	 * in both.
	 */
	protected AdasConfig(Parcel in) {
		adasEnable = in.readInt();
		ldwEnable = in.readInt();
		fcwEnable = in.readInt();
		fvsEnable = in.readInt();
		vbEnable = in.readInt();
		isTest = in.readInt();
		fcwSensitivity = in.readInt();
		ldwMinVelocity = in.readInt();
		x = in.readInt();
		y = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(adasEnable);
		dest.writeInt(ldwEnable);
		dest.writeInt(fcwEnable);
		dest.writeInt(fvsEnable);
		dest.writeInt(vbEnable);
		dest.writeInt(isTest);
		dest.writeInt(fcwSensitivity);
		dest.writeInt(ldwMinVelocity);
		dest.writeInt(x);
		dest.writeInt(y);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable uses this to rebuild instances, and it delegates to the Parcel constructor.
	 */
	public static final Creator<AdasConfig> CREATOR = new Creator<AdasConfig>() {
		@Override
		public AdasConfig createFromParcel(Parcel in) {
			return new AdasConfig(in);
		}

		@Override
		public AdasConfig[] newArray(int size) {
			return new AdasConfig[size];
		}
	};

	public boolean isAdasEnable() {
		// Inverted: a stored 0 returns true, so setAdasEnable(1) turns the feature off. The other
		// switches work the same way.
		return adasEnable == 0;
	}

	public void setAdasEnable(int adasEnable) {
		this.adasEnable = adasEnable;
	}

	public boolean isLdwEnable() {
		return ldwEnable == 0;
	}

	public void setLdwEnable(int ldwEnable) {
		this.ldwEnable = ldwEnable;
	}

	public boolean isFcwEnable() {
		return fcwEnable == 0;
	}

	public void setFcwEnable(int fcwEnable) {
		this.fcwEnable = fcwEnable;
	}

	public boolean isFvsEnable() {
		return fvsEnable == 0;
	}

	public void setFvsEnable(int fvsEnable) {
		this.fvsEnable = fvsEnable;
	}

	public boolean isVbEnable() {
		return vbEnable == 0;
	}

	public void setVbEnable(int vbEnable) {
		this.vbEnable = vbEnable;
	}

	public boolean isTest() {
		// True for any non-zero value, so 40 means test mode at 40 km/h.
		return isTest != 0;
	}

	public int getIsTest() {
		return isTest;
	}

	public void setIsTest(int isTest) {
		this.isTest = isTest;
	}

	public int getFcwSensitivity() {
		return fcwSensitivity;
	}

	public void setFcwSensitivity(int fcwSensitivity) {
		this.fcwSensitivity = fcwSensitivity;
	}

	public boolean isHigtFcwSensitivity() {
		// Only sensitivity 0 counts as high; 1 and 2 both give false.
		return fcwSensitivity == 0;
	}

	public int getLdwMinVelocity() {
		return ldwMinVelocity;
	}

	public void setLdwMinVelocity(int ldwMinVelocity) {
		this.ldwMinVelocity = ldwMinVelocity;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	@Override
	public String toString() {
		return "AdasConfig{adasEnable=" + adasEnable + ", ldwEnable=" + ldwEnable + ", fcwEnable=" + fcwEnable
				+ ", fvsEnable=" + fvsEnable + ", vbEnable=" + vbEnable + ", isTest=" + isTest
				+ ", fcwSensitivity=" + fcwSensitivity + ", ldwMinVelocity=" + ldwMinVelocity
				+ ", x=" + x + ", y=" + y + '}';
	}
}
