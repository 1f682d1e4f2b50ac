/*
 * Accepts the connections the VPN thread redirects to this server and relays each one on its own
 * threads. The accepted socket's peer port is used to look up the NatSession and recover the
 * original destination. That destination is reached through the first Shadowsocks proxy or
 * directly, and bytes are then copied both ways until each side closes. openSockets tracks every
 * live socket so stop() can tear everything down.
 */
package org.dalsaren.laboratoryfree.core;

import android.net.VpnService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tunnel.ShadowsocksConfig;
import org.dalsaren.laboratoryfree.tunnel.ShadowsocksTunnel;
import org.dalsaren.laboratoryfree.util.LogUtil;

/**
 * 本地tcp代理: vpn线程把应用的tcp包改写为发往本机的这个端口, 系统协议栈把连接交到这里。
 * 接入连接的源端口就是应用的源端口, 由它找到 NatSession 里的原始目的地址, 然后经Shadowsocks服务器
 * (或智能分流时的国内ip直连)转发。连往外部的socket都经 VpnService.protect, 不再进入隧道。
 */
public class TcpProxyServer implements Runnable {

    private static final String TAG = "TcpProxyServer";
    /**
     * Connect timeout in milliseconds, 10 seconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    public volatile boolean Stopped;
    /**
     * Read back from the bound socket, so port 0 yields the port the system chose. It is stored as
     * a short, so ports above 32767 appear negative and must be masked with 0xFFFF.
     */
    public short Port;

    private final ServerSocket serverSocket;
    private final VpnService vpnService;
    /**
     * A concurrent set, because the accept thread, relay threads and stop() all add to and remove
     * from it.
     */
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    public TcpProxyServer(int port, VpnService vpnService) throws IOException {
        this.vpnService = vpnService;
        this.serverSocket = new ServerSocket();
        this.serverSocket.setReuseAddress(true);
        this.serverSocket.bind(new InetSocketAddress(port));
        this.Port = (short) this.serverSocket.getLocalPort();
    }

    public void start() {
        Thread thread = new Thread(this, "TcpProxyServerThread");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Stopped = true;
        // Closing the server socket makes accept() throw and ends run(); closing the open sockets
        // makes blocked reads and connects fail, so relay threads exit.
        closeQuietly(serverSocket);
        for (Socket socket : openSockets) {
            closeQuietly(socket);
        }
    }

    @Override
    public void run() {
        while (!Stopped) {
            try {
                final Socket localSocket = serverSocket.accept();
                openSockets.add(localSocket);
                // One thread per connection, so a blocking read on one connection does not stall
                // the others.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        relay(localSocket);
                    }
                }, "TcpProxyRelay");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!Stopped) {
                    e.printStackTrace();
                }
            }
        }
        LogUtil.logDebug(TAG, "TcpProxyServer stopped");
    }

    private void relay(Socket localSocket) {
        Socket remoteSocket = null;
        try {
            // The peer port of the accepted socket is the app's source port, the same key the VPN
            // thread used in createSession.
            NatSession session = NatSessionManager.getSession(localSocket.getPort());
            if (session == null) {
                LogUtil.logInfo(TAG, "No session for port %d", localSocket.getPort());
                return;
            }
            String ip = CommonMethods.ipIntToString(session.RemoteIP);
            // Masked because RemotePort is a short; 443 stays 443, and 65535 stored as -1 becomes
            // 65535 again.
            int port = session.RemotePort & 0xFFFF;

            final InputStream remoteInput;
            final OutputStream remoteOutput;
            ShadowsocksConfig config = (ShadowsocksConfig) ProxyConfig.Instance.getDefaultProxy();
            // With no proxy configured, every connection goes direct whatever globalMode says.
            if (config != null && ProxyConfig.Instance.needProxy(session.RemoteIP)) {
                remoteSocket = connectProtected(new InetSocketAddress(
                        config.ServerAddress.getHostString(), config.ServerAddress.getPort()));
                // The host name parsed from the HTTP request is sent as the target when there is
                // one; otherwise the dotted ip is sent.
                String host = session.RemoteHost != null ? session.RemoteHost : ip;
                ShadowsocksTunnel tunnel = new ShadowsocksTunnel(config, remoteSocket, host, port);
                remoteInput = tunnel.getInputStream();
                remoteOutput = tunnel.getOutputStream();
                LogUtil.logDebug(TAG, "proxy %s:%d via %s", host, port, config);
            } else {
                remoteSocket = connectProtected(new InetSocketAddress(ip, port));
                remoteInput = remoteSocket.getInputStream();
                remoteOutput = remoteSocket.getOutputStream();
                LogUtil.logDebug(TAG, "direct %s:%d", ip, port);
            }

            // 应用 -> 远程在另一个线程, 远程 -> 应用在当前线程; 一方读完时关闭另一方的写
            final Socket local = localSocket;
            final Socket remote = remoteSocket;
            Thread upstream = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pipe(local.getInputStream(), remoteOutput);
                        // Half-closes toward the remote, so its remaining reply can still be read.
                        remote.shutdownOutput();
                    } catch (IOException e) {
                        // On an error, closing the remote socket also ends the read loop running
                        // in the other thread.
                        closeQuietly(remote);
                    }
                }
            }, "TcpProxyUpstream");
            upstream.setDaemon(true);
            upstream.start();
            pipe(remoteInput, localSocket.getOutputStream());
            // Half-closes toward the app, then waits for the upstream thread, so the finally block
            // does not close sockets that thread still uses.
            localSocket.shutdownOutput();
            upstream.join();
        } catch (IOException | InterruptedException e) {
            LogUtil.logInfo(TAG, "relay closed: %s", e.toString());
        } finally {
            // Runs on every path, including a missing session or a failed connect, so both sockets
            // always leave openSockets.
            closeQuietly(localSocket);
            openSockets.remove(localSocket);
            if (remoteSocket != null) {
                closeQuietly(remoteSocket);
                openSockets.remove(remoteSocket);
            }
        }
    }

    private Socket connectProtected(InetSocketAddress address) throws IOException {
        Socket socket = SocketChannel.open().socket();
        // Registered before connecting, so stop() can close it while a connect is still pending.
        openSockets.add(socket);
        // protect() is called before connect(), so the connection is made outside the tunnel.
        vpnService.protect(socket);
        try {
            socket.connect(address, CONNECT_TIMEOUT);
        } catch (IOException e) {
            closeQuietly(socket);
            openSockets.remove(socket);
            throw e;
        }
        return socket;
    }

    private static void pipe(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at end of stream; any other count, including 0, is written and the
        // loop continues.
        while ((count = input.read(buffer)) >= 0) {
            output.write(buffer, 0, count);
            // Flushes each chunk, so data reaches the peer at once even through buffered or tunnel
            // streams.
            output.flush();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // 已关闭
        }
    }
}
