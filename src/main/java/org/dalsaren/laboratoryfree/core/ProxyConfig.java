/*
 * Holds the process-wide tunnel settings read from raw/config, the proxy list and the routing
 * mode. TcpProxyServer asks getDefaultProxy and needProxy for each connection. needProxy reads
 * ChinaIpMaskManager's table, so that table should be loaded before split routing is used.
 */
package org.dalsaren.laboratoryfree.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tunnel.Config;
import org.dalsaren.laboratoryfree.tunnel.ShadowsocksConfig;

/**
 * vpn隧道和代理的配置。raw/config 每行一项, #开头为注释:
 * <pre>
 * ip 10.8.0.2/32     虚拟接口地址
 * dns 8.8.8.8        虚拟接口的dns服务器, 可多行
 * route 0.0.0.0/0    进入隧道的路由, 可多行; 没有时全部流量进入隧道
 * mtu 1500
 * </pre>
 * 代理地址由 LaboratoryService 通过 addProxyToList 加入(ss://加密方式:密码@主机:端口)。
 */
public class ProxyConfig {

    /**
     * Single shared instance; its lists are plain ArrayLists and are not synchronized.
     */
    public static final ProxyConfig Instance = new ProxyConfig();

    /**
     * 假地址网段 172.25.0.0/16 的网络地址; 设置了路由时这个网段也加入隧道
     */
    public static final int FAKE_NETWORK_IP = CommonMethods.ipStringToInt("172.25.0.0");

    public static class IPAddress {
        public final String Address;
        public final int PrefixLength;

        public IPAddress(String address, int prefixLength) {
            this.Address = address;
            this.PrefixLength = prefixLength;
        }

        /**
         * "a.b.c.d/n", 没有前缀长度时为32
         */
        public IPAddress(String ipAddressString) {
            String[] parts = ipAddressString.split("/");
            // Called only for the exception it throws: a malformed address fails here before any
            // field is set.
            CommonMethods.ipStringToInt(parts[0]); // 校验格式
            this.Address = parts[0];
            this.PrefixLength = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
        }

        @Override
        public String toString() {
            return Address + "/" + PrefixLength;
        }
    }

    /**
     * Filled by addProxyToList; getDefaultProxy returns only the first entry.
     */
    public final ArrayList<Config> m_ProxyList = new ArrayList<Config>();
    /**
     * 全局代理: 所有tcp连接都走代理; 关闭时(智能分流)国内ip直连
     */
    public volatile boolean globalMode;

    private final ArrayList<IPAddress> m_IpList = new ArrayList<IPAddress>();
    private final ArrayList<IPAddress> m_DnsList = new ArrayList<IPAddress>();
    private final ArrayList<IPAddress> m_RouteList = new ArrayList<IPAddress>();
    private int m_mtu;

    public int getMTU() {
        // Zero means no mtu line was read, and a negative value is also replaced, so both give
        // 1500.
        return m_mtu > 0 ? m_mtu : 1500;
    }

    public IPAddress getDefaultLocalIP() {
        return m_IpList.isEmpty() ? new IPAddress("10.8.0.2", 32) : m_IpList.get(0);
    }

    public ArrayList<IPAddress> getDnsList() {
        // Returns the live list, not a copy, so changes a caller makes alter the config.
        return m_DnsList;
    }

    public ArrayList<IPAddress> getRouteList() {
        return m_RouteList;
    }

    public Config getDefaultProxy() {
        // Null until a proxy is added; TcpProxyServer then connects every connection directly.
        return m_ProxyList.isEmpty() ? null : m_ProxyList.get(0);
    }

    /**
     * 解析 ss:// 地址并加入代理列表; 格式或加密方式不对时抛出异常
     */
    public void addProxyToList(String proxyString) throws Exception {
        // Appends to the list, so the first proxy added stays the default.
        m_ProxyList.add(ShadowsocksConfig.parse(proxyString));
    }

    /**
     * 全局模式下都走代理, 否则只有国内网段之外的ip走代理
     */
    public boolean needProxy(int ip) {
        // For example, with globalMode off, an ip in the China table goes direct and any other ip
        // goes through the proxy; with globalMode on, every ip is proxied.
        return globalMode || !ChinaIpMaskManager.isIPInChina(ip);
    }

    /**
     * 读取配置并替换之前读取的地址、dns、路由和mtu
     */
    public void loadFromFile(InputStream inputStream) throws Exception {
        // Everything is parsed into local lists, and the fields are replaced only after the whole
        // file parses, so a bad line throws and leaves the previous config in place.
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            ArrayList<IPAddress> ipList = new ArrayList<IPAddress>();
            ArrayList<IPAddress> dnsList = new ArrayList<IPAddress>();
            ArrayList<IPAddress> routeList = new ArrayList<IPAddress>();
            int mtu = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] items = line.split("\\s+");
                // Only the first two tokens are used; anything after the value is ignored.
                if (items.length < 2) {
                    throw new Exception("配置格式错误: " + line);
                }
                // Keys are case-insensitive, so "IP" and "Route" are accepted.
                String key = items[0].toLowerCase();
                if (key.equals("ip")) {
                    ipList.add(new IPAddress(items[1]));
                } else if (key.equals("dns")) {
                    dnsList.add(new IPAddress(items[1]));
                } else if (key.equals("route")) {
                    routeList.add(new IPAddress(items[1]));
                } else if (key.equals("mtu")) {
                    // A later mtu line overrides an earlier one.
                    mtu = Integer.parseInt(items[1]);
                } else {
                    throw new Exception("未知配置项: " + line);
                }
            }
            m_IpList.clear();
            m_IpList.addAll(ipList);
            m_DnsList.clear();
            m_DnsList.addAll(dnsList);
            m_RouteList.clear();
            m_RouteList.addAll(routeList);
            m_mtu = mtu;
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            inputStream.close();
        }
    }
}
