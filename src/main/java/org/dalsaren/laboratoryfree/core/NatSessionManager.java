/*
 * Keeps one static, thread-safe map shared by every caller in the process. Entries are created on
 * demand and removed only by the timeout sweep in createSession.
 */
package org.dalsaren.laboratoryfree.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 端口映射表: vpn线程按应用的源端口建立会话, TcpProxyServer 按接入连接的源端口取回原始目的地址。
 * 端口按无符号16位处理, 所以 short 和 int 形式的同一端口取到同一会话。
 */
public class NatSessionManager {

    static final int MAX_SESSION_COUNT = 60;
    static final long SESSION_TIMEOUT_NS = 60 * 1000000000L;

    private static final ConcurrentHashMap<Integer, NatSession> Sessions = new ConcurrentHashMap<Integer, NatSession>();

    public static NatSession getSession(int portKey) {
        // Masking turns a negative short port, for example -1 sign-extended to int, into 65535,
        // the same key the int 65535 gives.
        return Sessions.get(portKey & 0xFFFF);
    }

    /**
     * 会话数超过上限时, 先清除超过60秒没有数据包的会话
     */
    static void clearExpiredSessions() {
        long now = System.nanoTime();
        Iterator<Map.Entry<Integer, NatSession>> iterator = Sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            // Compares differences of nanoTime values rather than raw values, so the test holds
            // across nanoTime overflow.
            if (now - iterator.next().getValue().LastNanoTime > SESSION_TIMEOUT_NS) {
                iterator.remove();
            }
        }
    }

    public static NatSession createSession(int portKey, int remoteIP, short remotePort) {
        // The sweep runs only when more than 60 sessions exist and removes only stale ones; if
        // none is older than 60 seconds, the map keeps growing.
        if (Sessions.size() > MAX_SESSION_COUNT) {
            clearExpiredSessions();
        }

        NatSession session = new NatSession();
        session.LastNanoTime = System.nanoTime();
        session.RemoteIP = remoteIP;
        session.RemotePort = remotePort;
        // A new session on a port already in the map replaces the old one.
        Sessions.put(portKey & 0xFFFF, session);
        return session;
    }
}
