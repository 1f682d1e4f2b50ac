/*
 * Forwards DNS queries seen in the tunnel and routes the replies back. onDnsRequestReceived,
 * called from outside, records each query under a new id, rewrites the id in the packet and sends
 * it. run(), on its own daemon thread, receives replies, looks up and removes the matching record,
 * and rebuilds IP and UDP headers around the reply in its receive buffer. pendingQueries is the
 * only state shared between the two threads and is always accessed under its own lock.
 */
package org.dalsaren.laboratoryfree.core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.dns.DnsPacket;
import org.dalsaren.laboratoryfree.service.LaboratoryService;
import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tcpip.IPHeader;
import org.dalsaren.laboratoryfree.tcpip.UDPHeader;
import org.dalsaren.laboratoryfree.util.LogUtil;

/**
 * 隧道里的dns查询由这里经受保护的udp socket转发给上游dns(设置 pref_multiprocess_dns_server
 * 为"主机:端口"时发给它, 否则发给查询原本的目的地址的53端口); 应答换回原来的查询标识,
 * 以原dns服务器为源地址组成ip/udp包, 经 LaboratoryService.sendUdpPacket 写回隧道。
 */
public class DnsProxy implements Runnable {

    private static final String TAG = "DnsProxy";
    /**
     * Upper bound on queries waiting for a reply; beyond it the oldest are dropped.
     */
    private static final int MAX_QUERY_COUNT = 500;

    /**
     * What is needed to address a reply back to the querying app: its own query id and both
     * endpoints of the original packet.
     */
    private static class QueryState {
        short ClientQueryID;
        int ClientIP;
        short ClientPort;
        int RemoteIP;
        short RemotePort;
    }

    public volatile boolean Stopped;

    private final LaboratoryService service;
    private final DatagramSocket client;
    private final InetSocketAddress upstream; // 为null时发给查询原本的dns服务器
    /**
     * Incremented under the pendingQueries lock. It wraps from 32767 to -32768 and repeats only
     * after 65536 queries, by which time the 500-entry cap has already dropped any older entry
     * with the same id.
     */
    private short queryID;
    // 转发用的查询标识 -> 原查询; 超过上限时丢弃最早的
    private final Map<Short, QueryState> pendingQueries = new LinkedHashMap<Short, QueryState>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Short, QueryState> eldest) {
            // Checked after each put. Returning true evicts the oldest insertion, so a query still
            // unanswered after 500 newer ones is forgotten and its late reply is ignored.
            return size() > MAX_QUERY_COUNT;
        }
    };

    public DnsProxy(LaboratoryService service) throws IOException {
        this.service = service;
        // Port 0 binds any free local port.
        this.client = new DatagramSocket(0);
        // Protected so the queries sent from this socket leave through the real network instead of
        // looping back into the tunnel.
        service.protect(client);
        String server = LaboratoryApp.getInstance().getPreferenceStore().getString("pref_multiprocess_dns_server", "");
        int colon = server.lastIndexOf(':');
        this.upstream = colon > 0
                ? new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)))
                : null;
    }

    public void start() {
        Thread thread = new Thread(this, "DnsProxyThread");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // Stopped is set before the socket is closed, so the exception this raises in the blocked
        // receive() is treated as shutdown and not printed.
        Stopped = true;
        client.close();
    }

    @Override
    public void run() {
        // 应答放在28字节(ip首部20 + udp首部8)之后, 前面留给回写隧道的首部
        byte[] buffer = new byte[2000];
        IPHeader ipHeader = new IPHeader(buffer, 0);
        UDPHeader udpHeader = new UDPHeader(buffer, 20);
        // The packet receives at offset 28, so the IP and UDP headers can be written in front of
        // the reply in the same buffer without copying.
        DatagramPacket packet = new DatagramPacket(buffer, 28, buffer.length - 28);
        while (!Stopped) {
            try {
                // Reset on each pass because receive() shrinks the length to the size of the last
                // datagram.
                packet.setLength(buffer.length - 28);
                client.receive(packet);
                // slice() makes index 0 the first DNS byte; replies that DnsPacket.FromBytes
                // cannot parse come back null and are skipped.
                ByteBuffer dnsBuffer = ByteBuffer.wrap(buffer, 28, packet.getLength()).slice();
                DnsPacket dnsPacket = DnsPacket.FromBytes(dnsBuffer);
                if (dnsPacket != null) {
                    onDnsResponseReceived(ipHeader, udpHeader, dnsPacket);
                }
            } catch (IOException e) {
                if (!Stopped) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.logDebug(TAG, "DnsProxy stopped");
    }

    private void onDnsResponseReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        QueryState state;
        synchronized (pendingQueries) {
            // Removed under the lock because onDnsRequestReceived may run on another thread. An id
            // that is not found (evicted, already answered or never sent) is dropped silently.
            state = pendingQueries.remove(dnsPacket.Header.ID);
        }
        if (state == null) {
            return;
        }
        // Offset 28 of the shared buffer holds the DNS header's id field, so the app gets back the
        // id it sent.
        CommonMethods.writeShort(udpHeader.m_Data, 28, state.ClientQueryID);

        ipHeader.Default();
        ipHeader.setProtocol(IPHeader.UDP);
        // The source is the server the app addressed, not the upstream actually used, so the reply
        // matches the app's own query socket.
        ipHeader.setSourceIP(state.RemoteIP);
        ipHeader.setDestinationIP(state.ClientIP);
        // For example, a 60-byte DNS reply gives an IP total length of 88 and a UDP length of 68.
        ipHeader.setTotalLength(20 + 8 + dnsPacket.Size);
        udpHeader.setSourcePort(state.RemotePort);
        udpHeader.setDestinationPort(state.ClientPort);
        udpHeader.setTotalLength(8 + dnsPacket.Size);
        service.sendUdpPacket(ipHeader, udpHeader);
    }

    /**
     * Rewrites the id in place in the caller's packet buffer before sending, so after this call
     * that buffer no longer holds the app's original query id.
     */
    public void onDnsRequestReceived(IPHeader ipHeader, UDPHeader udpHeader, DnsPacket dnsPacket) {
        QueryState state = new QueryState();
        state.ClientQueryID = dnsPacket.Header.ID;
        state.ClientIP = ipHeader.getSourceIP();
        state.ClientPort = udpHeader.getSourcePort();
        state.RemoteIP = ipHeader.getDestinationIP();
        state.RemotePort = udpHeader.getDestinationPort();

        short id;
        synchronized (pendingQueries) {
            id = ++queryID;
            pendingQueries.put(id, state);
        }
        // The DNS payload starts right after the 8-byte UDP header.
        int dnsOffset = udpHeader.m_Offset + 8;
        CommonMethods.writeShort(udpHeader.m_Data, dnsOffset, id);
        InetSocketAddress target = upstream != null ? upstream
                : new InetSocketAddress(CommonMethods.ipIntToString(state.RemoteIP), 53);
        try {
            client.send(new DatagramPacket(udpHeader.m_Data, dnsOffset, dnsPacket.Size, target));
        } catch (IOException e) {
            LogUtil.logInfo(TAG, "dns query not sent: %s", e.toString());
        }
    }
}
