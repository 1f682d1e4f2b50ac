/*
 * Holds the RewardInfo prizes of one page; the list is stored and returned by reference and stays
 * null until set.
 */
package org.dalsaren.laboratoryfree.bean;

import java.util.List;

/**
 * One page of the prize history.
 */
public class LottoListInfo {

    private List<RewardInfo> dataList;

    public List<RewardInfo> getDataList() {
        return dataList;
    }

    public void setDataList(List<RewardInfo> dataList) {
        this.dataList = dataList;
    }
}
