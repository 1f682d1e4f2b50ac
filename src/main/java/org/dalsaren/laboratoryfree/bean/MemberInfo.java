/*
 * Holds one member's account data: identity, invite code, VIP type and period, lotto chances and
 * cost, leaf coins, and check-in state. The VIP start and end times are strings here, unlike the
 * long vipEndTime in RecordInfo. PrizeHistoryFragment reads userId to key the saved login JSON and
 * passes vipStartTime, vipEndTime and vipType to AppUtil.saveVipInfo.
 */
package org.dalsaren.laboratoryfree.bean;

public class MemberInfo {

    private String inviteCode;
    /**
     * Its getter isBindInviteCode and setter setBindInviteCode expose it as bean property
     * bindInviteCode under JavaBeans naming.
     */
    private boolean isBindInviteCode;
    /**
     * Used as the key under which AppUtil.saveLoginInfo stores the login JSON.
     */
    private String userId;
    private String email;
    /**
     * Passed as is to AppUtil.saveVipInfo along with the two time strings.
     */
    private int vipType;
    private String vipStartTime;
    private String vipEndTime;
    private int lottoChance;
    private int leafCoin;
    private int checkInTimes;
    private boolean checkInReward;
    private int lottoChanceCost;

    public int getVipType() {
        return vipType;
    }

    public void setVipType(int vipType) {
        this.vipType = vipType;
    }

    public String getVipStartTime() {
        return vipStartTime;
    }

    public void setVipStartTime(String vipStartTime) {
        this.vipStartTime = vipStartTime;
    }

    public String getVipEndTime() {
        return vipEndTime;
    }

    public void setVipEndTime(String vipEndTime) {
        this.vipEndTime = vipEndTime;
    }

    public int getLeafCoin() {
        return leafCoin;
    }

    public void setLeafCoin(int leafCoin) {
        this.leafCoin = leafCoin;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public boolean isBindInviteCode() {
        return isBindInviteCode;
    }

    public void setBindInviteCode(boolean bindInviteCode) {
        isBindInviteCode = bindInviteCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getLottoChance() {
        return lottoChance;
    }

    public void setLottoChance(int lottoChance) {
        this.lottoChance = lottoChance;
    }

    public int getCheckInTimes() {
        return checkInTimes;
    }

    public void setCheckInTimes(int checkInTimes) {
        this.checkInTimes = checkInTimes;
    }

    public boolean isCheckInReward() {
        return checkInReward;
    }

    public void setCheckInReward(boolean checkInReward) {
        this.checkInReward = checkInReward;
    }

    public int getLottoChanceCost() {
        return lottoChanceCost;
    }

    public void setLottoChanceCost(int lottoChanceCost) {
        this.lottoChanceCost = lottoChanceCost;
    }
}
