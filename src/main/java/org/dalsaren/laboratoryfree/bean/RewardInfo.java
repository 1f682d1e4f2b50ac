/*
 * A prize record that can cross process or component boundaries through Parcelable. writeToParcel
 * and the protected constructor must list the same fields in the same order, and CREATOR connects
 * the constructor to the Parcel machinery.
 */
package org.dalsaren.laboratoryfree.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A prize: type 1 leaf coins, 2 gold member days, 3 green member days. The times are ISO strings
 * as the server sends them; useTime stays empty until the prize is exchanged.
 */
public class RewardInfo implements Parcelable {
    private String id;
    private String name;
    private int type;
    private String ownTime;
    /**
     * May be null; Parcel.writeString and readString carry null, so an unexchanged prize survives
     * a parcel round trip.
     */
    private String useTime;

    public RewardInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. If one of the two changes
     * without the other, values land in the wrong fields or the read fails.
     */
    protected RewardInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readInt();
        ownTime = in.readString();
        useTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(ownTime);
        dest.writeString(useTime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no contents flags are reported.
        return 0;
    }

    /**
     * Required by the Parcelable contract so a prize can be placed in an Intent or Bundle and
     * rebuilt through the protected constructor.
     */
    public static final Creator<RewardInfo> CREATOR = new Creator<RewardInfo>() {
        @Override
        public RewardInfo createFromParcel(Parcel in) {
            return new RewardInfo(in);
        }

        @Override
        public RewardInfo[] newArray(int size) {
            return new RewardInfo[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOwnTime() {
        return ownTime;
    }

    public void setOwnTime(String ownTime) {
        this.ownTime = ownTime;
    }

    public String getUseTime() {
        return useTime;
    }

    public void setUseTime(String useTime) {
        this.useTime = useTime;
    }
}
