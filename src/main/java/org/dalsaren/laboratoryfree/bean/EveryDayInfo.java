/*
 * Holds two daily values: a punch flag, exposed as bean property punch through isPunch and
 * setPunch, and an ad click count.
 */
package org.dalsaren.laboratoryfree.bean;

public class EveryDayInfo {

    private boolean isPunch;
    private int clickAdCount;

    public boolean isPunch() {
        return isPunch;
    }

    public void setPunch(boolean punch) {
        isPunch = punch;
    }

    public int getClickAdCount() {
        return clickAdCount;
    }

    public void setClickAdCount(int clickAdCount) {
        this.clickAdCount = clickAdCount;
    }
}
