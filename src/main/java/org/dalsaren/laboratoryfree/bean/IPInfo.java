/*
 * Holds one IP string with a commend flag; instances compare equal by the IP string alone.
 */
package org.dalsaren.laboratoryfree.bean;

public class IPInfo {
    private String ip;
    private boolean commend;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public boolean isCommend() {
        return commend;
    }

    public void setCommend(boolean commend) {
        this.commend = commend;
    }

    /**
     * Equal when obj is the same instance or an IPInfo whose ip equals this one; commend is
     * ignored, and otherwise the result falls back to Object identity.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof IPInfo) {
            IPInfo ipInfo = (IPInfo) obj;
            if (ipInfo.getIp().equals(ip)) {
                return true;
            }
        }
        return super.equals(obj);
    }
}
