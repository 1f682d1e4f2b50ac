/*
 * Holds the account payload that server responses are parsed into: member data, two proxy server
 * lists, a server time, daily data, IP lists, lotto data and flags. PrizeHistoryFragment parses an
 * exchange response into this type, copies its member info and server lists into the app-wide
 * instance, and saves the whole object as JSON. Every member is a plain field with a getter and
 * setter that assign or return the reference as is.
 */
package org.dalsaren.laboratoryfree.bean;

import java.util.List;

public class LoginInfo {

    /**
     * Its userId keys the saved login JSON, and its VIP fields go to AppUtil.saveVipInfo.
     */
    private MemberInfo memberInfo;
    /**
     * Free and VIP lists are replaced together after an exchange and both go to
     * AppUtil.sortProxyServers.
     */
    private List<ProxyServerInfo> freeServerInfos;
    private List<ProxyServerInfo> vipServerInfos;
    /**
     * Kept as a string; the exchange flow reads it from the app-wide instance, not from the
     * response.
     */
    private String serverTime;
    private EveryDayInfo everyDayInfo;
    /**
     * Plain IP strings, separate from ips2, which holds IPInfo records with a commend flag.
     */
    private List<String> ips;
    private float multiple;
    private float reward;
    /**
     * Typed as PrizeInfo: a reward list plus a hit index.
     */
    private PrizeInfo lottoInfo;
    private boolean dailyMissionCtr;
    private boolean adViewCtr;
    private List<IPInfo> ips2;

    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(MemberInfo memberInfo) {
        this.memberInfo = memberInfo;
    }

    public List<ProxyServerInfo> getFreeServerInfos() {
        return freeServerInfos;
    }

    public void setFreeServerInfos(List<ProxyServerInfo> freeServerInfos) {
        this.freeServerInfos = freeServerInfos;
    }

    public List<ProxyServerInfo> getVipServerInfos() {
        return vipServerInfos;
    }

    public void setVipServerInfos(List<ProxyServerInfo> vipServerInfos) {
        this.vipServerInfos = vipServerInfos;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public EveryDayInfo getEveryDayInfo() {
        return everyDayInfo;
    }

    public void setEveryDayInfo(EveryDayInfo everyDayInfo) {
        this.everyDayInfo = everyDayInfo;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public List<IPInfo> getIps2() {
        return ips2;
    }

    public void setIps2(List<IPInfo> ips2) {
        this.ips2 = ips2;
    }

    public float getMultiple() {
        return multiple;
    }

    public void setMultiple(float multiple) {
        this.multiple = multiple;
    }

    public float getReward() {
        return reward;
    }

    public void setReward(float reward) {
        this.reward = reward;
    }

    public PrizeInfo getLottoInfo() {
        return lottoInfo;
    }

    public void setLottoInfo(PrizeInfo lottoInfo) {
        this.lottoInfo = lottoInfo;
    }

    public boolean isDailyMissionCtr() {
        return dailyMissionCtr;
    }

    public void setDailyMissionCtr(boolean dailyMissionCtr) {
        this.dailyMissionCtr = dailyMissionCtr;
    }

    public boolean isAdViewCtr() {
        return adViewCtr;
    }

    public void setAdViewCtr(boolean adViewCtr) {
        this.adViewCtr = adViewCtr;
    }
}
