package org.dalsaren.laboratoryfree.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Holds a list of RewardInfo and the index of the hit reward, and is Parcelable so it can travel
 * in an Intent or Bundle. The parcel carries the list first, then the index. rewardHitIndex starts
 * at 0.
 */
public class PrizeInfo implements Parcelable {
    private List<RewardInfo> rewardList;
    private int rewardHitIndex = 0;

    public PrizeInfo() {
    }

    /**
     * Must read in the same order writeToParcel writes: the typed list, rebuilt through
     * RewardInfo.CREATOR, then the int index.
     */
    protected PrizeInfo(Parcel in) {
        rewardList = in.createTypedArrayList(RewardInfo.CREATOR);
        rewardHitIndex = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(rewardList);
        dest.writeInt(rewardHitIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PrizeInfo> CREATOR = new Creator<PrizeInfo>() {
        @Override
        public PrizeInfo createFromParcel(Parcel in) {
            return new PrizeInfo(in);
        }

        @Override
        public PrizeInfo[] newArray(int size) {
            return new PrizeInfo[size];
        }
    };

    public List<RewardInfo> getRewardList() {
        return rewardList;
    }

    public void setRewardList(List<RewardInfo> rewardList) {
        this.rewardList = rewardList;
    }

    public int getRewardHitIndex() {
        return rewardHitIndex;
    }

    public void setRewardHitIndex(int rewardHitIndex) {
        this.rewardHitIndex = rewardHitIndex;
    }
}
