package org.dalsaren.laboratoryfree.bean;

/**
 * One proxy line of the server lists in LoginInfo. MainActivity builds the ss:// URL from
 * encrypt, password, host and a port in [minPort, maxPort); type 0 is a member line, 1 a free line.
 */
public class ProxyServerInfo {

    private String countryName;
    private int country;
    private int type;
    private String host;
    /**
     * Lower bound, inclusive; maxPort is exclusive. For example, minPort 8000 and maxPort 8010
     * give ports 8000 to 8009, and equal bounds leave no valid port.
     */
    private int minPort;
    private int maxPort;
    private String encrypt;
    /**
     * Kept as plain text in this bean and copied as is into the URL.
     */
    private String password;
    private int signal;
    private boolean effect;
    private int sort;
    private String groupId;

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getCountry() {
        return country;
    }

    public void setCountry(int country) {
        this.country = country;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getMinPort() {
        return minPort;
    }

    public void setMinPort(int minPort) {
        this.minPort = minPort;
    }

    public int getMaxPort() {
        return maxPort;
    }

    public void setMaxPort(int maxPort) {
        this.maxPort = maxPort;
    }

    public String getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public boolean isEffect() {
        return effect;
    }

    public void setEffect(boolean effect) {
        this.effect = effect;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
