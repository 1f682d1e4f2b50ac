/*
 * Holds a VIP type, a VIP end time as a long, a time difference and a server type, and is
 * Parcelable. The parcel carries vipType, vipEndTime and differenceRecordTime in that order, and
 * the Parcel constructor reads them back in the same order.
 */
package org.dalsaren.laboratoryfree.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class RecordInfo implements Parcelable {
    private int vipType;
    private long vipEndTime;
    private long differenceRecordTime;
    private int serverType;
    public RecordInfo(){}

    /**
     * Sets the three parcelled fields; serverType keeps its default of 0.
     */
    public RecordInfo(int vipType, long vipEndTime, long differenceRecordTime) {
        this.vipType = vipType;
        this.vipEndTime = vipEndTime;
        this.differenceRecordTime = differenceRecordTime;
    }

    /**
     * Reads in the order writeToParcel writes: int, long, long; any reordering in one method must
     * be mirrored in the other.
     */
    protected RecordInfo(Parcel in) {
        vipType = in.readInt();
        vipEndTime = in.readLong();
        differenceRecordTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(vipType);
        dest.writeLong(vipEndTime);
        dest.writeLong(differenceRecordTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecordInfo> CREATOR = new Creator<RecordInfo>() {
        @Override
        public RecordInfo createFromParcel(Parcel in) {
            return new RecordInfo(in);
        }

        @Override
        public RecordInfo[] newArray(int size) {
            return new RecordInfo[size];
        }
    };

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public long getVipEndTime() {
        return vipEndTime;
    }

    public void setVipEndTime(long vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public long getDifferenceRecordTime() {
        return differenceRecordTime;
    }

    public void setDifferenceRecordTime(long differenceRecordTime) {
        this.differenceRecordTime = differenceRecordTime;
    }
}
