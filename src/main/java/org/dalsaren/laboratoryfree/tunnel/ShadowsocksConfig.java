package org.dalsaren.laboratoryfree.tunnel;

import java.net.InetSocketAddress;

/**
 * 一个Shadowsocks服务器: ss://加密方式:密码@主机:端口 (MainActivity 按这个格式保存代理地址)
 */
public class ShadowsocksConfig extends Config {

    public String EncryptMethod;
    public String Password;

    /**
     * 格式不对或加密方式不支持时抛出异常
     */
    public static ShadowsocksConfig parse(String proxyInfo) throws Exception {
        if (proxyInfo == null || !proxyInfo.startsWith("ss://")) {
            throw new Exception("不是ss地址: " + proxyInfo);
        }
        String rest = proxyInfo.substring("ss://".length());
        int at = rest.lastIndexOf('@'); // 密码里可以有@
        int methodEnd = rest.indexOf(':');
        int portStart = rest.lastIndexOf(':');
        // Example: "aes-256-cfb:p@ss@host:8388" is split at the first ':' and at the last '@' and
        // ':'. That gives method "aes-256-cfb", password "p@ss", host "host" and port 8388; the
        // password may also contain ':'.
        if (at < 0 || methodEnd < 0 || methodEnd > at || portStart < at) {
            throw new Exception("ss地址格式错误");
        }

        ShadowsocksConfig config = new ShadowsocksConfig();
        config.EncryptMethod = rest.substring(0, methodEnd);
        config.Password = rest.substring(methodEnd + 1, at);
        String host = rest.substring(at + 1, portStart);
        // A port that is not a number throws NumberFormatException, which the declared Exception
        // covers.
        int port = Integer.parseInt(rest.substring(portStart + 1));
        if (host.isEmpty() || port <= 0 || port > 65535) {
            throw new Exception("ss地址格式错误");
        }
        ShadowsocksTunnel.keyLength(config.EncryptMethod); // 不支持的加密方式在这里报错
        // createUnresolved does no DNS lookup here.
        config.ServerAddress = InetSocketAddress.createUnresolved(host, port);
        return config;
    }

    @Override
    public String toString() {
        // The password is left out.
        return "ss://" + EncryptMethod + "@" + ServerAddress.getHostString() + ":" + ServerAddress.getPort();
    }
}
