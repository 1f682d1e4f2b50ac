/*
 * Runs real VPN connections in-process. Once per class it starts an ss-server process, an HTTP
 * site and a DNS responder on loopback, each on a port the system chose. Before each test it
 * points the first free line at that ss-server, creates a LaboratoryService and binds MainActivity
 * to it. It also wraps the screen's callback, so every state and error lands in a queue and in
 * told. Tests tap the connect button, hand the recorded start to onStartCommand and wait for a
 * state. Only then do they write hand-built IPv4 packets into TunDevice.current and check the
 * packets that come out with assertPacket.
 */
package org.dalsaren.laboratoryfree.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dalsaren.dpreferencefree.PreferenceStore;
import org.dalsaren.laboratoryfree.ILaboratoryService;
import org.dalsaren.laboratoryfree.ILaboratoryServiceCallback;
import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.activity.MainActivity;
import org.dalsaren.laboratoryfree.activity.Screens;
import org.dalsaren.laboratoryfree.bean.ProxyServerInfo;
import org.dalsaren.laboratoryfree.core.ProxyConfig;
import org.dalsaren.laboratoryfree.core.TcpProxyServer;
import org.dalsaren.laboratoryfree.dns.DnsPacket;
import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tcpip.IPHeader;
import org.dalsaren.laboratoryfree.tcpip.TCPHeader;
import org.dalsaren.laboratoryfree.tcpip.UDPHeader;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The VPN jobs from MainActivity's connect button through LaboratoryService. The test plays the
 * apps and the system's TCP stack at the tunnel's far end; ss-server, site and DNS are on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LaboratoryServiceTest {

    public static final int LOCAL_IP = CommonMethods.ipStringToInt("10.8.0.2"); // raw/config
    public static final int LOOPBACK = CommonMethods.ipStringToInt("127.0.0.1");
    /**
     * TCP flag bytes: SYN is 0x02, ACK 0x10, and PSH|ACK 0x18, which is 24.
     */
    public static final int SYN = 2, PSH_ACK = 24, ACK = 16;
    private static final String PASSWORD = "loop-secret";
    private static final InetAddress LO = InetAddress.getLoopbackAddress();

    /**
     * Shared by every test of the class: set up in startHosts, shut down in stopHosts.
     */
    private static Process ssServer;
    private static File ssLog;
    private static int ssPort;
    private static ServerSocket site;
    private static DatagramSocket dns;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
    private ServiceController<LaboratoryService> service;
    private ILaboratoryService binder;
    private MainActivity activity;

    @BeforeClass
    public static void startHosts() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket closes at once so
        // ss-server can take it.
        try (ServerSocket probe = new ServerSocket(0, 1, LO)) {
            ssPort = probe.getLocalPort();
        }
        File config = File.createTempFile("ss-server", ".json");
        config.deleteOnExit();
        // Password and method match what setUp writes into the first line, so the app's tunnel and
        // ss-server agree.
        Files.write(config.toPath(), ("{\"server\":\"127.0.0.1\",\"server_port\":" + ssPort + ",\"password\":\""
                + PASSWORD + "\",\"method\":\"aes-256-cfb\",\"timeout\":10}").getBytes(StandardCharsets.UTF_8));
        ssLog = File.createTempFile("ss-server", ".log");
        ssLog.deleteOnExit();
        // Needs ss-server on the PATH; its verbose output goes to ssLog, which the relay test
        // searches for the connect line.
        ssServer = new ProcessBuilder("ss-server", "-c", config.getPath(), "-v")
                .redirectErrorStream(true).redirectOutput(ssLog).start();
        // Polls every 50 ms for up to 5 s until ss-server accepts a connection; on timeout the
        // assert fails the class.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket s = new Socket(LO, ssPort)) {
                break;
            } catch (IOException e) {
                assertTrue("ss-server (shadowsocks-libev) did not start", System.currentTimeMillis() < end);
            }
        }

        site = new ServerSocket(0, 10, LO);
        daemon(() -> {
            while (true) {
                try (Socket s = site.accept()) {
                    InputStream in = s.getInputStream();
                    // n counts how much of CR LF CR LF has been read; charAt(n % 2) is CR for even
                    // n and LF for odd n. A wrong byte resets n to 1 if it is CR, otherwise to 0,
                    // so CR LF CR LF gives 1, 2, 3, 4 and CR LF CR x gives 1, 2, 3, 0.
                    for (int n = 0, c; n < 4 && (c = in.read()) >= 0; ) { // up to the blank line
                        n = c == "\r\n".charAt(n % 2) ? n + 1 : c == '\r' ? 1 : 0;
                    }
                    // An HTTP/1.0 reply with no length: the socket's close ends the body, which
                    // lets the client's readAllBytes return.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhello from site".getBytes(StandardCharsets.US_ASCII));
                }
            }
        });

        // Answers every A query with 127.0.0.1.
        dns = new DatagramSocket(0, LO);
        daemon(() -> {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[512], 512);
                dns.receive(p);
                // The copy leaves 16 bytes for one answer: 2 for the name pointer, 2 for type, 2
                // for class, 4 for TTL, 2 for length and 4 for the address.
                ByteBuffer b = ByteBuffer.allocate(p.getLength() + 16).put(p.getData(), 0, p.getLength());
                // Offset 2 gets the response flags 0x8180 and the answer count at offset 6 becomes
                // 1; the answer goes right after the query as received.
                b.putShort(2, (short) 0x8180).putShort(6, (short) 1);
                // 0xC00C points back to the question name at offset 12, then come type 1 (A),
                // class 1 (IN), TTL 60 s and a 4-byte address.
                b.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4)
                        .put(new byte[] {127, 0, 0, 1});
                // b.position() is the query length plus 16, the whole reply, sent back to the
                // asker's address.
                dns.send(new DatagramPacket(b.array(), b.position(), p.getSocketAddress()));
            }
        });
    }

    /** The last state the screen was told. */
    private volatile int told;

    @AfterClass
    public static void stopHosts() throws IOException {
        ssServer.destroy();
        site.close();
        dns.close();
    }

    /**
     * Runs body on a daemon thread, so its endless loop never keeps the JVM alive; when stopHosts
     * closes a socket, accept or receive throws and the loop ends.
     */
    static void daemon(Callable<?> body) {
        Thread t = new Thread(() -> {
            try {
                body.call();
            } catch (Exception e) {
                // closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** A free member whose first line is the loopback ss-server; MainActivity bound to a fresh service. */
    @Before
    public void setUp() throws Exception {
        Screens.prepare();
        Screens.freeMember(false);
        // Both port bounds are ssPort, so whichever port the line picks from its range is the
        // ss-server's.
        ProxyServerInfo line = LaboratoryApp.getInstance().getProxyServerList().get(0);
        line.setEncrypt("aes-256-cfb");
        line.setPassword(PASSWORD);
        line.setMinPort(ssPort);
        line.setMaxPort(ssPort);
        // The DNS proxy's upstream becomes the loopback responder, host and port in one string.
        store().putString("pref_multiprocess_dns_server", "127.0.0.1:" + dns.getLocalPort());
        // Cleared so that a test can tell whether its own run opened a tunnel; the refusal tests
        // expect it to stay null.
        TunDevice.current = null;
        ShadowVpnService.setPrepareResult(null); // the user gave VPN consent before

        // create() runs only onCreate; onBind is called by hand so one binder serves both the test
        // and MainActivity.
        service = Robolectric.buildService(LaboratoryService.class).create();
        IBinder b = service.get().onBind(new Intent());
        binder = ILaboratoryService.LaboratoryServiceStub.asInterface(b);
        // Any bindService for LaboratoryService now gets this binder, so MainActivity talks to
        // this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LaboratoryService.class),
                new ComponentName(app, LaboratoryService.class), b);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.idle();
        // The screen's callback, passed on through one that records what the screen has been told.
        ILaboratoryServiceCallback screen = ReflectionHelpers.getField(activity, "remoteCallback");
        // Unregistered first so that the screen is not told each state twice.
        binder.unregisterCallback(screen);
        binder.registerCallback(new ILaboratoryServiceCallback.CallbackStub() {
            @Override
            public void onStateChanged(int state) throws RemoteException {
                // The screen is told before the state is recorded, so once told matches, the
                // screen has already received that call.
                screen.onStateChanged(state);
                states.add(state);
                told = state;
            }

            @Override
            public void onErrorCode(int errorCode) throws RemoteException {
                screen.onErrorCode(errorCode);
                errors.add(errorCode);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Status 2 is the running state; disconnecting and waiting for 5 ends the tunnel and
        // proxies before the next test creates its own service.
        if (binder.getStatus() == 2) {
            binder.disconnectVpn();
            awaitStatus(5);
        }
        // Clears the consent result set in setUp and in the consent test.
        ShadowVpnService.reset();
    }

    static PreferenceStore store() {
        return LaboratoryApp.getInstance().getPreferenceStore();
    }

    /**
     * Taps the connect button and runs the service start it asks for (Robolectric only records it)
     * as the system does, leaving the main looper alone.
     */
    private void tapConnect() throws Exception {
        // Drains starts recorded earlier, so the start read after the tap belongs to this tap; the
        // empty body is intended.
        while (nextStart() != null) {
        }
        activity.findViewById(R.id.main_connect_cv).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screens.idle();
        Intent started = nextStart();
        // Null when the tap asked for VPN consent first; the consent test then runs the start
        // itself after the result.
        if (started != null) {
            service.get().onStartCommand(started, 0, 1);
        }
    }

    /** The next start of LaboratoryService that was asked for, or null (others are skipped). */
    private Intent nextStart() {
        Intent started;
        do {
            // Each call pops one recorded start; starts of other services are dropped on the way.
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !started.getComponent().getClassName().equals(LaboratoryService.class.getName()));
        return started;
    }

    private void awaitStatus(int status) throws Exception {
        // told is checked first, then the broadcast that carried it must also finish.
        eventually(() -> told == status);
        awaitBroadcastEnd();
    }

    /** States are seen inside the service's broadcast: a call that begins another must wait for its end. */
    private void awaitBroadcastEnd() throws Exception {
        // mBroadcastCount of the service's callbacks list is negative while no broadcast is open.
        Object callbacks = ReflectionHelpers.getField(service.get(), "callbacks");
        eventually(() -> (int) ReflectionHelpers.getField(callbacks, "mBroadcastCount") < 0);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to 10 s for the service's threads, running the main looper meanwhile. */
    static void eventually(Condition condition) throws Exception {
        // Polls every 10 ms; each failed check idles the main looper so posted screen work runs,
        // and the assert fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Screens.idle();
        }
        // One more idle lets work posted by the last event run before the caller checks the
        // screen.
        Screens.idle();
    }

    @Test
    public void tapConnectsAndRelaysHttpThroughShadowsocks() throws Exception {
        tapConnect();
        awaitStatus(2);
        // Connecting (1) was broadcast before running (2), so after awaitStatus(2) it is still
        // first in the queue.
        assertEquals(1, (int) states.poll(5, TimeUnit.SECONDS));
        TunDevice tun = TunDevice.current;
        // The tunnel records the builder's settings: the address from raw/config, two DNS servers
        // and a default route that sends everything into the tunnel.
        assertEquals(Arrays.asList("address 10.8.0.2/32", "dns 8.8.8.8", "dns 8.8.4.4", "route 0.0.0.0/0"), tun.config);
        Socket appSocket = new Socket();
        // Bound before anything is sent so its port is known; the forged packets and the real
        // connection below must share it, since NAT sessions are keyed by source port.
        appSocket.bind(new InetSocketAddress(LO, 0));
        int appPort = appSocket.getLocalPort();
        int sitePort = site.getLocalPort();

        // The app's SYN to the site is turned toward the local proxy, the site posing as sender.
        tun.write(tcp(LOCAL_IP, appPort, LOOPBACK, sitePort, SYN, new byte[0]));
        byte[] turned = tun.read(5000);
        // Port -1 because the proxy's port is not known yet; it is read from this packet.
        assertPacket(turned, LOOPBACK, appPort, LOCAL_IP, -1);
        // & 0xFFFF turns the signed short into a port: 50000 reads as -15536 and comes back as
        // 50000.
        int proxyPort = new TCPHeader(turned, 20).getDestinationPort() & 0xFFFF;

        // The proxy's answer reaches the app as if from the site.
        tun.write(tcp(LOCAL_IP, proxyPort, LOOPBACK, appPort, SYN | ACK, new byte[0]));
        assertPacket(tun.read(5000), LOOPBACK, sitePort, LOCAL_IP, appPort);

        // The bare ACK that completes the handshake is not passed on; the request is, and its Host
        // names the remote host for the proxy.
        tun.write(tcp(LOCAL_IP, appPort, LOOPBACK, sitePort, ACK, new byte[0]));
        String request = "GET / HTTP/1.0\r\nHost: localhost:" + sitePort + "\r\n\r\n";
        byte[] data = request.getBytes(StandardCharsets.US_ASCII);
        tun.write(tcp(LOCAL_IP, appPort, LOOPBACK, sitePort, PSH_ACK, data));
        // The next packet out is the data, which shows the bare ACK was dropped.
        byte[] forwarded = tun.read(5000);
        assertPacket(forwarded, LOOPBACK, appPort, LOCAL_IP, proxyPort);
        // The payload starts at byte 40, after 20 bytes of IP header and a 20-byte TCP header.
        assertEquals(request, new String(forwarded, 40, forwarded.length - 40, StandardCharsets.US_ASCII));

        // The system's stack hands the turned connection to the proxy from the app's port.
        appSocket.connect(new InetSocketAddress(LO, proxyPort), 5000);
        appSocket.setSoTimeout(10000);
        // The request goes again on the real socket; this copy travels through ss-server to the
        // site, while the tunnel copy was only read back.
        appSocket.getOutputStream().write(data);
        // readAllBytes waits for the site's close; the 10 s timeout bounds the wait.
        String reply = new String(appSocket.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
        appSocket.close();
        assertEquals("HTTP/1.0 200 OK\r\n\r\nhello from site", reply);
        // ss-server's log shows it was asked for the name from the Host header, not an address.
        assertTrue(new String(Files.readAllBytes(ssLog.toPath())).contains("connect to localhost:" + sitePort));
    }

    @Test
    public void dnsQueryIsAnsweredThroughDnsProxy() throws Exception {
        tapConnect();
        awaitStatus(2);
        int server = CommonMethods.ipStringToInt(ProxyConfig.Instance.getDnsList().get(0).Address);
        // 27 bytes: a 12-byte header (ID 0x4242, recursion wanted, one question), 11 bytes for the
        // name as labels 4 site 4 test 0, and 4 for type A and class IN.
        ByteBuffer query = ByteBuffer.allocate(27).putShort((short) 0x4242).putShort((short) 0x0100).putShort((short) 1)
                .putShort((short) 0).putInt(0).put("\4site\4test\0".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) 1);
        TunDevice.current.write(udp(LOCAL_IP, 40053, server, 53, query.array()));

        byte[] answer = TunDevice.current.read(5000);
        assertPacket(answer, server, 53, LOCAL_IP, 40053);
        // Bytes 0 to 27 are the IP and UDP headers; the DNS message starts at 28.
        DnsPacket packet = DnsPacket.FromBytes(ByteBuffer.wrap(answer, 28, answer.length - 28).slice());
        assertEquals(0x4242, packet.Header.ID);
        assertEquals("site.test", packet.Questions[0].Domain);
        // The answer count from the loopback responder came through the proxy.
        assertEquals(1, packet.Header.ResourceCount);
        // The last four bytes are the address that the responder wrote into the A record.
        assertArrayEquals(new byte[] {127, 0, 0, 1}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));
    }

    @Test
    public void disconnectEndsTheLoopWithState5() throws Exception {
        tapConnect();
        // The main looper is left alone until state 2 is on its way to the screen: each idle plays
        // every pending frame, and Robolectric plays an INFINITE repeat only twice, so an idle
        // before it would end the button's connecting loop before state 2 hands it off, and the
        // button would stay busy.
        assertEquals(1, (int) states.poll(10, TimeUnit.SECONDS));
        assertEquals(2, (int) states.poll(10, TimeUnit.SECONDS));
        awaitBroadcastEnd();
        Screens.idle(); // the button winds down to the connected look
        TunDevice tun = TunDevice.current;
        // Read before disconnecting, so the closed proxy can be probed at the end.
        int tcpProxyPort = ((TcpProxyServer) ReflectionHelpers.getField(service.get(), "tcpProxy")).Port & 0xFFFF;
        // Cleared so the polls below see only what the second tap caused.
        states.clear();

        tapConnect();
        awaitStatus(5);
        // Disconnect reports 4 and then 5, in that order.
        assertEquals(4, (int) states.poll(5, TimeUnit.SECONDS));
        assertEquals(5, (int) states.poll(5, TimeUnit.SECONDS));
        assertFalse(tun.isOpen());
        // The service must call stopSelf once its loop has ended.
        eventually(() -> shadowOf(service.get()).isStoppedBySelf());
        try (Socket s = new Socket()) { // the local proxy is gone too
            s.connect(new InetSocketAddress(LO, tcpProxyPort), 1000);
            fail("the local proxy still accepts");
        } catch (IOException expected) {
        }
    }

    @Test
    public void vipLineRefusesAFreeMemberWithError2AndAnExpiredVipWithError1() throws Exception {
        // Server type 0 is the line the test name calls VIP; a free member gets error 2 and then
        // state 3.
        store().putInt("pref_multiprocess_server_type", 0);
        tapConnect();
        assertEquals(2, (int) errors.poll(10, TimeUnit.SECONDS));
        awaitStatus(3);
        // The toast comes from posted work, so the check is polled with the looper running.
        eventually(() -> "普通会员无法连接高速线路".equals(Screens.toast()));

        // An expired VIP: type 1 in the store and in the login copy, with the end time one second
        // in the past.
        store().putInt("pref_multiprocess_vip_type", 1);
        store().putLong("pref_multiprocess_vip_endtime", System.currentTimeMillis() - 1000);
        LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().setVipType(1);
        tapConnect();
        assertEquals(1, (int) errors.poll(10, TimeUnit.SECONDS));
        awaitStatus(3);
        eventually(() -> "会员已过期".equals(Screens.toast()));
        // The service lowered the expired member's type to 0 in the in-memory login.
        assertEquals(0, LaboratoryApp.getInstance().getLoginInfo().getMemberInfo().getVipType());
        // Neither refusal opened a tunnel.
        assertNull(TunDevice.current);
    }

    @Test
    public void emptyProxyUrlFailsWithState3() throws Exception {
        ShadowVpnService.setPrepareResult(new Intent()); // this time the tap asks for consent first
        store().putString("pref_multiprocess_proxy_url", "");
        tapConnect();
        // The tap opened the system consent screen for a result, with request code 1001, instead
        // of starting the service.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, consent.requestCode);
        // With consent now given, the result handler goes on to ask for the service start.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        Screens.idle();
        // The start recorded after consent runs through the controller with start id 1.
        service.withIntent(nextStart()).startCommand(0, 1);
        awaitStatus(3);
        assertNull(TunDevice.current);
        // An empty proxy URL ends in state 3 without any error code.
        assertTrue(errors.isEmpty());
    }

    @Test
    public void proxySwitchSetsGlobalModeAtOnceAndKeepsItForTheNextStart() throws Exception {
        tapConnect();
        awaitStatus(2);
        // A first connect runs with smart routing, not global mode.
        assertFalse(ProxyConfig.Instance.globalMode);
        SwitchCompat proxySwitch = activity.findViewById(R.id.main_item_proxy_mode_sw);
        assertTrue(proxySwitch.isChecked()); // checked: smart routing, as the label says
        assertEquals("智能分流", proxySwitch.getText().toString());
        // Flipping the switch while connected changes the running config without a reconnect.
        proxySwitch.performClick();
        assertTrue(ProxyConfig.Instance.globalMode);

        binder.disconnectVpn(); // off, as the connect button does
        awaitStatus(5);
        // Reset here so that a true value after the next connect can only come from the kept
        // choice.
        ProxyConfig.Instance.globalMode = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new screen shows the kept choice: unchecked means global mode.
        assertFalse(((SwitchCompat) activity.findViewById(R.id.main_item_proxy_mode_sw)).isChecked());
        tapConnect();
        awaitStatus(2);
        assertTrue(ProxyConfig.Instance.globalMode);
    }

    @Test
    public void choosingAnotherLineWhileConnectedReconnectsWithIt() throws Exception {
        tapConnect();
        awaitStatus(2);
        TunDevice first = TunDevice.current;
        states.clear();

        // The server tile opens the list, which hands back the second normal line (Japan).
        Screens.click(activity, R.id.main_item_service_rl);
        // Index 1 of type 1 is the second normal line, as the tile's text then shows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("ProxyServerIndex", 1).putExtra("ProxyServerType", 1));
        assertEquals("Japan（普通）", Screens.text(activity, R.id.main_item_service_name_tv));
        Intent[] again = new Intent[1];
        eventually(() -> {
            Screens.idleFor(1000); // the service starts itself again a second after the loop ends
            return (again[0] = nextStart()) != null;
        });
        // The first tunnel was closed when its loop ended.
        assertFalse(first.isOpen());
        // Start id 2, the service's second start in this test.
        service.withIntent(again[0]).startCommand(0, 2);
        awaitStatus(2);
        // The reconnect reports 6 and then 2.
        assertEquals(6, (int) states.poll(5, TimeUnit.SECONDS));
        assertEquals(2, (int) states.poll(5, TimeUnit.SECONDS));
        assertTrue(TunDevice.current.isOpen());
        String proxy = ProxyConfig.Instance.getDefaultProxy().toString();
        // The new default proxy points at the second line, on loopback at one of the ports 3000 to
        // 3003.
        assertTrue(proxy, proxy.matches("ss://aes-256-cfb@127\\.0\\.0\\.1:300[0-3]"));
    }

    // ---- packets on the tunnel ----

    public static byte[] tcp(int src, int srcPort, int dst, int dstPort, int flags, byte[] payload) {
        // 40 bytes of headers (20 IP, 20 TCP) come before the payload; the sequence and
        // acknowledgment numbers stay zero.
        byte[] p = new byte[40 + payload.length];
        IPHeader ip = header(p, 6, src, dst);
        // Byte 12 of the TCP header: a data offset of 5 words, which is 20 bytes.
        p[32] = 0x50;
        // Byte 13 of the TCP header holds the flags.
        p[33] = (byte) flags;
        TCPHeader tcp = new TCPHeader(p, 20);
        tcp.setSourcePort((short) srcPort);
        tcp.setDestinationPort((short) dstPort);
        System.arraycopy(payload, 0, p, 40, payload.length);
        // Computed last, once every field it covers, the pseudo-header included, is in place.
        CommonMethods.ComputeTCPChecksum(ip, tcp);
        return p;
    }

    public static byte[] udp(int src, int srcPort, int dst, int dstPort, byte[] payload) {
        // 20 IP and 8 UDP header bytes come before the payload; the UDP length counts header plus
        // payload.
        byte[] p = new byte[28 + payload.length];
        IPHeader ip = header(p, 17, src, dst);
        UDPHeader udp = new UDPHeader(p, 20);
        udp.setSourcePort((short) srcPort);
        udp.setDestinationPort((short) dstPort);
        udp.setTotalLength(8 + payload.length);
        System.arraycopy(payload, 0, p, 28, payload.length);
        CommonMethods.ComputeUDPChecksum(ip, udp);
        return p;
    }

    private static IPHeader header(byte[] p, int protocol, int src, int dst) {
        IPHeader ip = new IPHeader(p, 0);
        ip.Default();
        ip.setProtocol((byte) protocol);
        ip.setSourceIP(src);
        ip.setDestinationIP(dst);
        // The total length is the whole array, the same rule assertPacket checks on packets read
        // back.
        ip.setTotalLength(p.length);
        return ip;
    }

    /** Addresses and ports (-1: any), and that both checksums add up (RFC 1071). */
    public static void assertPacket(byte[] p, int src, int srcPort, int dst, int dstPort) {
        assertNotNull("no packet came out of the tunnel", p);
        // Bytes 2 and 3 hold the IP total length, big-endian, which must equal the bytes actually
        // read.
        assertEquals(p.length, ((p[2] & 0xFF) << 8) | (p[3] & 0xFF));
        assertEquals(CommonMethods.ipIntToString(src), CommonMethods.ipIntToString(CommonMethods.readInt(p, 12)));
        assertEquals(CommonMethods.ipIntToString(dst), CommonMethods.ipIntToString(CommonMethods.readInt(p, 16)));
        assertEquals(srcPort, ((p[20] & 0xFF) << 8) | (p[21] & 0xFF));
        if (dstPort >= 0) {
            assertEquals(dstPort, ((p[22] & 0xFF) << 8) | (p[23] & 0xFF));
        }
        // Summing a valid header together with its checksum folds to 0xFFFF.
        assertEquals(0xFFFF, sum16(p, 0, 20, 0));
        // Pseudo-header: both addresses (8 bytes from offset 12), the protocol byte at 9 and the
        // segment length, taking the IP header as 20 bytes.
        long pseudo = sum16(p, 12, 8, 0) + (p[9] & 0xFF) + (p.length - 20);
        assertEquals(0xFFFF, sum16(p, 20, p.length - 20, pseudo));
    }

    /**
     * Adds big-endian 16-bit words, padding an odd last byte with zero, then folds carries back
     * in: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
     */
    public static int sum16(byte[] b, int off, int len, long sum) {
        for (int i = 0; i < len; i += 2) {
            sum += ((b[off + i] & 0xFF) << 8) | (i + 1 < len ? b[off + i + 1] & 0xFF : 0);
        }
        while (sum > 0xFFFF) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }
}
