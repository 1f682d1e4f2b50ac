package org.dalsaren.laboratoryfree.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tunnel.ShadowsocksConfig;
import org.junit.Test;

/** What decides where a connection goes: the NAT table, the Host header, raw/ipmask and raw/config. */
public class RoutingRulesTest {

    private static int ip(String s) {
        return CommonMethods.ipStringToInt(s);
    }

    @Test
    public void sessionsAreKeyedByTheUnsignedSourcePortAndIdleOnesGoWhenTheTableIsFull() {
        NatSession session = NatSessionManager.createSession((short) 50000, ip("1.2.3.4"), (short) 443);
        assertSame(session, NatSessionManager.getSession(50000)); // as TcpProxyServer asks
        assertSame(session, NatSessionManager.getSession((short) 50000)); // as the loop asks
        assertNull(NatSessionManager.getSession(50001));

        session.LastNanoTime -= NatSessionManager.SESSION_TIMEOUT_NS + 1;
        for (int port = 1; port <= NatSessionManager.MAX_SESSION_COUNT + 1; port++) {
            NatSessionManager.createSession(port, ip("1.2.3.4"), (short) 80);
        }
        assertNull(NatSessionManager.getSession(50000));
        assertTrue(NatSessionManager.getSession(1) != null);
    }

    @Test
    public void hostComesFromTheHostHeaderOfAnHttpRequestOnly() {
        assertEquals("example.com", parse("GET / HTTP/1.1\r\nAccept: */*\r\nhOsT:  example.com:8080\r\n\r\n"));
        assertEquals("::1", parse("POST /x HTTP/1.1\r\nHost: [::1]:80\r\n\r\n"));
        assertNull(parse("GET / HTTP/1.1\r\nAccept: */*\r\n\r\nHost: body.example\r\n"));
        assertNull(parse("\u0016\u0003\u0001\u0002\u0000\u0001\u0000\u0001\u00fcHost: tls.example\r\n"));
    }

    private static String parse(String text) {
        byte[] data = ("xx" + text).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        return HttpHostHeaderParser.parseHost(data, 2, data.length - 2);
    }

    @Test
    public void smartModeSendsOnlyMaskedNetworksDirect() throws Exception {
        ChinaIpMaskManager.loadFromFile(new FileInputStream("src/main/res/raw/ipmask"));
        assertTrue(ChinaIpMaskManager.isIPInChina(ip("114.114.114.114")));
        assertTrue(ChinaIpMaskManager.isIPInChina(ip("27.15.255.255"))); // last of 27.8.0.0/13
        assertFalse(ChinaIpMaskManager.isIPInChina(ip("27.16.0.0")));
        assertFalse(ChinaIpMaskManager.isIPInChina(ip("127.0.0.1")));

        ProxyConfig config = new ProxyConfig();
        config.loadFromFile(new FileInputStream("src/main/res/raw/config"));
        config.loadFromFile(new FileInputStream("src/main/res/raw/config")); // a reconnect reloads it
        assertEquals("10.8.0.2/32", config.getDefaultLocalIP().toString());
        assertEquals(2, config.getDnsList().size());
        assertTrue(config.getRouteList().isEmpty());
        assertEquals(1500, config.getMTU());

        assertFalse(config.needProxy(ip("114.114.114.114")));
        assertTrue(config.needProxy(ip("127.0.0.1")));
        config.globalMode = true;
        assertTrue(config.needProxy(ip("114.114.114.114")));
    }

    @Test
    public void proxyUrlsAreParsedAsMainActivityWritesThemAndBadOnesRefused() throws Exception {
        ShadowsocksConfig config = ShadowsocksConfig.parse("ss://aes-256-cfb:p@ss:w0rd@10.0.0.1:2999");
        assertEquals("aes-256-cfb", config.EncryptMethod);
        assertEquals("p@ss:w0rd", config.Password);
        assertEquals("10.0.0.1", config.ServerAddress.getHostString());
        assertEquals(2999, config.ServerAddress.getPort());
        for (String bad : new String[] {"", "http://x:1", "ss://aes-256-cfb:pw@host", "ss://aes-256-cfb:pw@host:0",
                "ss://chacha20:pw@host:2999"}) {
            assertThrows(bad, Exception.class, () -> new ProxyConfig().addProxyToList(bad));
        }
    }
}
