/*
 * Mutable record of one track point held entirely in long fields, with value equality, hashing and
 * a field-by-field clone. equals and hashCode both use the same six fields (id, trackId, sysTime,
 * time, lat, lng), so the two stay consistent, while speed, bearing, altitude, accuracy and the
 * create and update times play no part in either.
 */
package com.tortetia.android;

public class TrajectoryData implements Cloneable {
    private long id;
    private long trackId;
    private long sysTime;
    private long time;
    private long lat;
    private long lng;
    private long speed;
    private long bearing;
    private long altitude;
    private long accuracy;
    private long createTime;
    private long updateTime;

    public final void setId(long id) {
        this.id = id;
    }

    public final void setTrackId(long id) {
        this.trackId = id;
    }

    public final long getSysTime() {
        return sysTime;
    }

    public final void setSysTime(long sysTime) {
        this.sysTime = sysTime;
    }

    public final long getTime() {
        return time;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public final long getLat() {
        return lat;
    }

    public final void setLat(long lat) {
        this.lat = lat;
    }

    public final long getLng() {
        return lng;
    }

    public final void setLng(long lng) {
        this.lng = lng;
    }

    public final long getSpeed() {
        return speed;
    }

    public final void setSpeed(long speed) {
        this.speed = speed;
    }

    public final long getBearing() {
        return bearing;
    }

    public final void setBearing(long bearing) {
        this.bearing = bearing;
    }

    public final long getAltitude() {
        return altitude;
    }

    public final void setAltitude(long altitude) {
        this.altitude = altitude;
    }

    public final long getAccuracy() {
        return accuracy;
    }

    public final void setAccuracy(long accuracy) {
        this.accuracy = accuracy;
    }

    public final void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }


    /**
     * trackId is printed under the label tId.
     */
    public String toString() {
        return "TrajectoryData{" +
                "id=" + id +
                ", tId=" + trackId +
                ", sysTime=" + sysTime +
                ", time=" + time +
                ", lat=" + lat +
                ", lng=" + lng +
                ", speed=" + speed +
                ", bearing=" + bearing +
                ", altitude=" + altitude +
                ", accuracy=" + accuracy +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }

    /**
     * Points that differ only in speed, bearing, altitude, accuracy or their create and update
     * times compare equal; getClass() rather than instanceof means a subclass instance never
     * equals a TrajectoryData.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TrajectoryData v = (TrajectoryData) o;

        if (id != v.id) return false;
        if (trackId != v.trackId) return false;
        if (sysTime != v.sysTime) return false;
        if (time != v.time) return false;
        if (lat != v.lat) return false;
        if (lng != v.lng) return false;
        return true;
    }

    public int hashCode() {
        // Each long is folded to 32 bits as value ^ (value >>> 32), the same folding Long.hashCode
        // uses, then combined with the usual factor 31.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (int) (trackId ^ (trackId >>> 32));
        result = 31 * result + (int) (sysTime ^ (sysTime >>> 32));
        result = 31 * result + (int) (time ^ (time >>> 32));
        result = 31 * result + (int) (lat ^ (lat >>> 32));
        result = 31 * result + (int) (lng ^ (lng >>> 32));
        return result;
    }

    /**
     * super.clone() copies every field, and all fields are primitives, so the clone shares no
     * state with the original; since the class implements Cloneable the catch branch is not
     * reached in practice, and it would return null.
     */
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();//Object 中的clone()识别出你要复制的是哪一个对象。

        } catch (CloneNotSupportedException e) {
            AppLog.error("TAG", "", e);
        }
        return o;
    }
}
