/*
 * Runs the VPN tunnel under Robolectric on loopback sockets: the ShadowBuilder collects the
 * addresses, routes and DNS servers, and its establish() makes a new TunDevice, copies that list
 * into it, publishes it in current and hands the service a descriptor for the inside channel. The
 * test then plays the apps behind the VPN through write() and read() on the outside socket.
 * Closing the descriptor clears open, which stops the idle thread, and closes the outside socket.
 * ShadowTunVpnService makes protect(DatagramSocket) succeed, so the service can open its own
 * sockets.
 */
package org.dalsaren.laboratoryfree.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the VPN framework's tun device under Robolectric (its shadows are listed in
 * robolectric.properties). VpnService.Builder.establish() hands the service one end of a connected
 * loopback UDP pair, where one datagram is one IP packet as on a tun; the test holds the other end.
 * The platform's tun is non-blocking and a read finds 0 bytes while idle; here an empty datagram
 * every 20 ms stands for that, so the service loop sleeps and notices an interrupt.
 */
public class TunDevice {

    /** The tun of the last establish(), or null. */
    public static volatile TunDevice current;

    /**
     * The service's end of the pair; its file descriptor is what descriptor() hands out.
     */
    private final DatagramChannel inside = DatagramChannel.open();
    /**
     * The test's end, bound to a free loopback port; it also sends the idle datagrams.
     */
    private final DatagramSocket outside = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private final SocketAddress insideAddress;
    /**
     * Cleared only by the descriptor's close(); volatile because the idle thread polls it.
     */
    private volatile boolean open = true;
    /** Addresses, routes and DNS servers the service gave the builder, in order. */
    public final List<String> config = new ArrayList<>();

    TunDevice() throws IOException {
        // Binding and then connecting makes the channel take datagrams only from the outside
        // socket, and makes a plain write on its descriptor go to that socket.
        inside.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        inside.connect(outside.getLocalSocketAddress());
        // Read after bind so the real ephemeral port is known; every datagram from outside is
        // addressed to it.
        insideAddress = inside.getLocalAddress();
        Thread idle = new Thread(() -> {
            try {
                while (open) {
                    // An empty datagram, so a read on the inside descriptor finds 0 bytes, as on
                    // an idle tun.
                    outside.send(new DatagramPacket(new byte[0], 0, insideAddress));
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }, "TunIdle");
        // Daemon, so a test that never closes the descriptor still lets the JVM exit.
        idle.setDaemon(true);
        idle.start();
    }

    public boolean isOpen() {
        return open;
    }

    /** Sends one packet into the tunnel, as an app behind the VPN would. */
    public void write(byte[] packet) throws IOException {
        outside.send(new DatagramPacket(packet, packet.length, insideAddress));
    }

    /** The next packet the service wrote into the tunnel, or null if none comes within the time. */
    public byte[] read(int millis) throws IOException {
        // Set on every call; 0 would mean waiting without limit. The idle datagrams go the other
        // way, so only packets the service wrote arrive here.
        outside.setSoTimeout(millis);
        // 65536 bytes holds any IPv4 packet; a longer datagram would be cut to the buffer.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try {
            outside.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        }
        // Trims the copy to the datagram's length, so an empty packet from the service gives an
        // empty array, not null.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    private ParcelFileDescriptor descriptor() throws IOException {
        final FileDescriptor fd;
        try { // needs --add-opens java.base/sun.nio.ch (surefire argLine)
            // Takes the channel implementation's private fd field; any reflection failure is
            // turned into an IOException.
            Field field = inside.getClass().getDeclaredField("fd");
            field.setAccessible(true);
            fd = (FileDescriptor) field.get(inside);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        final ParcelFileDescriptor devNull = ParcelFileDescriptor.open(new File("/dev/null"),
                ParcelFileDescriptor.MODE_READ_ONLY);
        return new ParcelFileDescriptor(devNull) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                // The service's streams close the inside descriptor themselves; the wrapped
                // /dev/null one only gives the base class something to hold.
                open = false;
                // After this the idle thread's next send throws and ends the thread, and write()
                // and read() throw as well.
                outside.close();
            }
        };
    }

    /** The builder's string forms need Android's InetAddress.parseNumericAddress; kept here instead. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;
        /**
         * One list per Builder: a second establish() on the same builder carries the earlier
         * entries too.
         */
        private final List<String> config = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            config.add("address " + address + "/" + prefixLength);
            // Returning the real builder keeps the service's chained calls working.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            config.add("route " + address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            config.add("dns " + address);
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Each establish() makes a new tun; an earlier one stays open until its own descriptor
            // is closed.
            TunDevice tun = new TunDevice();
            tun.config.addAll(config);
            // Published only after the config is copied, so a test that sees current also sees the
            // full list.
            current = tun;
            return tun.descriptor();
        }
    }

    /** Protects datagram sockets too; ShadowVpnService's methods are passed on, as only declared ones count. */
    @Implements(VpnService.class)
    public static class ShadowTunVpnService extends ShadowVpnService {
        @Implementation
        protected static Intent prepare(Context context) {
            return ShadowVpnService.prepare(context);
        }

        @Implementation
        protected boolean protect(Socket socket) {
            return super.protect(socket);
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            // Reports success without doing anything, so the service's UDP sockets work in tests.
            return true;
        }
    }
}
