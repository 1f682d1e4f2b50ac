/*
 * Runs an Android VPN service that reads IP packets from a tun interface and steers them through a
 * local TCP proxy and a DNS proxy. onStartCommand checks VPN consent and starts a worker thread
 * running run(). run() loads the split-routing table, the config, the membership data and the
 * proxy address, starts both proxies, and then enters runVpnLoop(). The loop rewrites each TCP
 * packet's addresses and ports so that connections reach the local proxy and replies return to the
 * app, keyed by NatSessionManager sessions. State changes go to registered callbacks as integer
 * codes, and the binder can stop, reconnect or switch global mode from other threads.
 */
package org.dalsaren.laboratoryfree.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StrictMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.dalsaren.dpreferencefree.PreferenceStore;
import org.dalsaren.laboratoryfree.ILaboratoryService;
import org.dalsaren.laboratoryfree.ILaboratoryServiceCallback;
import org.dalsaren.laboratoryfree.LaboratoryApp;
import org.dalsaren.laboratoryfree.R;
import org.dalsaren.laboratoryfree.activity.MainActivity;
import org.dalsaren.laboratoryfree.core.ChinaIpMaskManager;
import org.dalsaren.laboratoryfree.core.DnsProxy;
import org.dalsaren.laboratoryfree.core.HttpHostHeaderParser;
import org.dalsaren.laboratoryfree.core.NatSession;
import org.dalsaren.laboratoryfree.core.NatSessionManager;
import org.dalsaren.laboratoryfree.core.ProxyConfig;
import org.dalsaren.laboratoryfree.core.TcpProxyServer;
import org.dalsaren.laboratoryfree.dns.DnsPacket;
import org.dalsaren.laboratoryfree.tcpip.CommonMethods;
import org.dalsaren.laboratoryfree.tcpip.IPHeader;
import org.dalsaren.laboratoryfree.tcpip.TCPHeader;
import org.dalsaren.laboratoryfree.tcpip.UDPHeader;
import org.dalsaren.laboratoryfree.util.LogUtil;
import org.dalsaren.laboratoryfree.util.StringUtil;

/**
 * Implements Runnable so that the service object itself is the body of vpnThread.
 */
public class LaboratoryService extends VpnService implements Runnable {
	
	private static final String TAG = "LaboratoryService";
	
	/**
	 * Remote listeners that receive state codes and disconnect reason codes.
	 */
	private RemoteCallbackList<ILaboratoryServiceCallback> callbacks = new RemoteCallbackList<ILaboratoryServiceCallback>();
	
	/**
	 * Source of the membership fields, server type and proxy settings read in run().
	 */
	private PreferenceStore preferences = new PreferenceStore(this, "org.dalsaren.laboratoryfree");

	private int vipType; //vip类型
	private long vipStartTime; //vip会员开始时间
	private long vipEndTime; // vip会员到期时间
	private int serverType; //代理线路类型：0.会员线路，1.免费线路
	
	private long lastCheckTime; //上次检测时间
	/**
	 * Offset in milliseconds that isVipExpired adds to the device clock before comparing against
	 * vipEndTime.
	 */
	private long recordTimeDifference; //用户配置和真实时间的差值
	
	private ParcelFileDescriptor vpnInterface; //用于管理虚拟接口的接口
	private FileOutputStream tunOutput; // 本地tunnel的输出流  对应 vpnInterface
	private FileInputStream tunInput; // 本地tunnel的输入流  对应 vpnInterface
	/**
	 * Tun address as an int, compared against each packet's source IP to pick out traffic leaving
	 * the device.
	 */
	private int localIp; // vpn虚拟接口的ip地址
	
	private TcpProxyServer tcpProxy;
	private DnsProxy dnsProxy;
	
	/**
	 * Volatile because binder threads read it and write it while the worker thread also writes it.
	 * Codes as set here: 0 created, 1 connecting, 2 tunnel up, 3 start failed, 4 stopping, 5
	 * stopped, 6 reconnecting.
	 */
	private volatile int vpnState; //vpn状态(监听器会使用)
	private Thread vpnThread;
	
	/**
	 * Looked up by reflection in onStartCommand, and set to null when the lookup fails, which
	 * makes the compat methods fall back to the NotificationManager.
	 */
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private static final Class[] startForegroundSignature = new Class[] {
		int.class, Notification.class};
	private static final Class[] stopForegroundSignature = new Class[] {
		boolean.class};
	/**
	 * Reused argument arrays for the reflective invoke calls, so no new array is made per call.
	 */
	private Object[] foregroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];
	private NotificationManager notificationManager;
	
	/**
	 * Created while the service is constructed on the main thread, so posts from the worker thread
	 * run on the main looper.
	 */
	private Handler mainHandler = new Handler();
	
	/**
	 * Binder methods run on binder threads, so they only change vpnState or interrupt vpnThread
	 * and leave all teardown to the worker thread.
	 */
	ILaboratoryService.LaboratoryServiceStub binder = new ILaboratoryService.LaboratoryServiceStub() {
		
		@Override
		public int getStatus(){
			return vpnState;
		}

		@Override
		public void disconnectVpn() {
			stopVpnConnection();
		}

		@Override
		public void reconnectVpn() {
			LaboratoryService.this.reconnectVpn();
		}

		@Override
		public void registerCallback(ILaboratoryServiceCallback callback) {
			callbacks.register(callback);
		}

		@Override
		public void unregisterCallback(
				ILaboratoryServiceCallback callback) {
			callbacks.unregister(callback);
		}

		@Override
		public void setGlobalMode(boolean isGlobalMode) {
			// Writes the shared ProxyConfig singleton directly, so the change applies to later
			// routing decisions without a reconnect.
			ProxyConfig.Instance.globalMode = isGlobalMode;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			// A transaction carrying IBinder.LAST_CALL_TRANSACTION runs onRevoke and stops the VPN
			// before normal dispatch.
			if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
            }

            return super.onTransact(code, data, reply, flags);
		}
		
	};
	
	@Override
    public void onRevoke() {
        super.onRevoke();
        stopVpnConnection();
        LogUtil.logDebug(TAG, "----onRevoke----");
    }

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		LogUtil.logDebug(TAG, "----创建后台服务进程----");
		
		vpnState = 0;
		
		// Lifts StrictMode limits for the thread running onCreate, so disk or network calls made
		// there are not flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// During a reconnect the state stays 6, so listeners do not see a fresh "connecting" code
		// between teardown and restart.
		if (vpnState != 6){ //避免在断开重连时触发重复处理
			vpnState = 1;
			broadcastState();
		}
		
		LogUtil.logDebug(TAG, "----vpn开始连接...----");
		
		// A non-null intent means the user has not yet granted VPN consent, so no tunnel can be
		// built.
		Intent vpnPrepareIntent = prepare(LaboratoryService.this);
		
		if (vpnPrepareIntent != null) { //vpn尚未准备完成
			LogUtil.logDebug(TAG, "----vpn连接失败（vpn未准备完成）----");
			vpnState = 3;
			broadcastState();
		} else { // vpn准备完成
			
			// Only one worker may own the tun and the proxies, so a live thread makes this start
			// fail with state 3.
			if(vpnThread!=null && vpnThread.isAlive()){ //如果vpn线程依旧存在
				LogUtil.logDebug(TAG, "----vpn连接失败（vpn线程依旧存在）----");
				vpnState = 3;
				broadcastState();
			}else{
				
				// Foreground setup happens only on a first start; a reconnect reuses what the
				// earlier start set up.
				if (vpnState != 6){ //避免在断开重连时触发重复处理
					notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					try {
						startForegroundMethod = Service.class.getMethod("startForeground", startForegroundSignature);
						stopForegroundMethod = Service.class.getMethod("stopForeground", stopForegroundSignature);
						startForegroundCompat(0, new Notification());
					} catch (NoSuchMethodException e) {
						startForegroundMethod = stopForegroundMethod = null;
					}
				}

				// All blocking work, including establishing the tunnel, runs on this thread
				// instead of the main thread.
				vpnThread = new Thread(this);
				vpnThread.start();
			}
		}
		
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters every listener so none is called after the service is gone.
		callbacks.kill();
		LogUtil.logDebug(TAG, "----后台服务销毁----");
	}

	@Override
	public void run() {
		
		LogUtil.logDebug(TAG, "----开启服务线程----");
		
		// The routing table and config must load before buildVpnInterface, which reads routes, DNS
		// servers and MTU from ProxyConfig.
		ChinaIpMaskManager.loadFromFile(getResources()
				.openRawResource(R.raw.ipmask));
		LogUtil.logDebug(TAG, "----分流地址加载完毕----");
		
		try {
			ProxyConfig.Instance.loadFromFile(getResources()
					.openRawResource(R.raw.config));
			LogUtil.logDebug(TAG, "----配置文件加载完毕---");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logDebug(TAG, "----配置文件加载失败---");
		}
		
		// 收集会员数据
		try {
			
			lastCheckTime = System.currentTimeMillis(); 
			recordTimeDifference = LaboratoryApp.getInstance().getPreferenceStore().getLong("pref_multiprocess_difference_recordtime", 0L);

			LogUtil.logDebug(TAG, "----收集会员信息----");
			// The defaults place the end time in the past, so a missing entry with a non-zero type
			// counts as expired.
			vipStartTime = preferences.getLong("pref_multiprocess_vip_starttime", System.currentTimeMillis() - 2);
			vipEndTime = preferences.getLong("pref_multiprocess_vip_endtime", System.currentTimeMillis() - 1);
			vipType = preferences.getInt("pref_multiprocess_vip_type", 0);
			serverType = preferences.getInt("pref_multiprocess_server_type", 0);

			LogUtil.logDebug(TAG, "----代理线路类型："+(serverType==1?"免费线路":"vip线路")+"----");
			
			// Type 0 selects the member line, which is refused with reason 2 for types other than
			// 1 or 2 and with reason 1 once expired.
			if (serverType == 0){ //如果是vip线路
				if(vipType!=1 && vipType!=2){
					LogUtil.logDebug(TAG, "----vpn连接失败（免费用户不可连接vip服务器）----");
					vpnState = 3;
					broadcastState();
					broadcastDisconnectReason(2);
					return;
				}
				if(isVipExpired()){
					LogUtil.logDebug(TAG, "----vpn连接失败（vip用户连接vip服务器时会员服务过期）----");
					vpnState = 3;
					broadcastState();
					broadcastDisconnectReason(1);
					return;
				}
			}
			
			//加载代理地址
			String proxyStr = preferences.getString("pref_multiprocess_proxy_url", "");
			// An empty proxy address ends startup with state 3 and no reason code.
			if (StringUtil.isBlank(proxyStr)) {
				LogUtil.logDebug(TAG, "代理地址为空,服务启动失败");
				vpnState = 3;
				broadcastState();
				return;
			}
			
			ProxyConfig.Instance.m_ProxyList.clear(); //将代理地址列表清除，因为列表默认会有一个代理地址
			ProxyConfig.Instance.addProxyToList(proxyStr);
			LogUtil.logDebug(TAG, "代理地址添加成功: "+ProxyConfig.Instance.getDefaultProxy());
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.logDebug(TAG, "代理地址格式错误,服务启动失败");
			vpnState = 3;
			broadcastState();
			return;
		}
		
		// The saved mode is applied before the proxies start, and the binder can change it later.
		boolean isGlobalMode = preferences.getBoolean("pref_multiprocess_proxy_global",false);
		ProxyConfig.Instance.globalMode = isGlobalMode;
		LogUtil.logDebug(TAG, "代理模式: "+(isGlobalMode?"全局代理":"智能分流"));

		try {
			// Both proxies start before the tunnel exists; if either throws, stopProxies shuts
			// down whichever already started.
			tcpProxy = new TcpProxyServer(0, this);
			tcpProxy.start();
			LogUtil.logDebug(TAG, "----tcp服务启动----");
			
			dnsProxy = new DnsProxy(this);
			dnsProxy.start();
			LogUtil.logDebug(TAG, "----dnf服务启动----");
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.logDebug(TAG, "----tcp和dns服务启动失败,vpn被迫关闭----");
			stopProxies();
			vpnState = 3;
			broadcastState();
			return;
		}
		
		LogUtil.logDebug(TAG, "----开始创建vpn隧道----");
		// Blocks in the packet loop until the thread is interrupted or the tun fails.
		runVpnLoop();
		
	}

	/**
	 * 向vpn通道发送udp包
	 * 
	 * @param ipHeader
	 *            ip请求头
	 * @param udpHeader
	 *            udp请求头
	 */
	public void sendUdpPacket(IPHeader ipHeader, UDPHeader udpHeader) {
		try {
			// Recomputes the checksum after the caller has edited the headers; the write takes
			// getTotalLength() bytes from the header's own buffer and offset.
			CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
			this.tunOutput.write(ipHeader.m_Data, ipHeader.m_Offset,
					ipHeader.getTotalLength());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One shared buffer and header views over it are reused for every packet, so only the worker
	 * thread may touch them.
	 */
	private byte[] packetBuffer = new byte[20000]; //用于读取vpn通道数据
	private IPHeader ipHeader = new IPHeader(packetBuffer, 0);
	private TCPHeader tcpHeader = new TCPHeader(packetBuffer, 20);
	private UDPHeader udpHeader = new UDPHeader(packetBuffer, 20);
	/**
	 * Offset 28 is a 20-byte IP header plus an 8-byte UDP header, so this view starts at the DNS
	 * payload.
	 */
	private ByteBuffer packetByteBuffer = ByteBuffer.wrap(packetBuffer, 28,
			packetBuffer.length - 28).slice(); //用于解析dns请求包
	
	//循环读取vpn通道数据并进行处理
	private void runVpnLoop(){
		
		try {
			// Also sets localIp, which processPacket depends on.
			this.vpnInterface = buildVpnInterface();
			
			vpnState = 2; 
			broadcastState();
			LogUtil.logDebug(TAG, "----vpn已开启----");
			
			tunOutput = new FileOutputStream(vpnInterface.getFileDescriptor());
			tunInput = new FileInputStream(vpnInterface.getFileDescriptor());
			Thread thread = Thread.currentThread();
			
			// An interrupt ends the loop at its next isInterrupted check or during the 30 ms
			// sleep, where it surfaces as InterruptedException.
			while (!thread.isInterrupted()) {
				int size = tunInput.read(this.packetBuffer); //读取vpn数据
				if (size > 0) { //如果有数据可读
					
					//收集会员信息并进行判断
					if(serverType == 0 && isVipExpired()){
						LogUtil.logDebug(TAG, "----vpn准备断开（vip用户连接vip服务器时会员服务过期）----");
						preferences.putInt("pref_multiprocess_vip_type", 0);
						// The state-4 guard keeps later packets from repeating the stop broadcast
						// and the reason code while the thread winds down.
						if (vpnState != 4){
							stopVpnConnection();
							broadcastDisconnectReason(1);
						}
					}else if(isClockTampered()){
						LogUtil.logDebug(TAG, "----vpn准备断开（用户恶意篡改时间）----");
						if (vpnState != 4){
							stopVpnConnection();
							broadcastDisconnectReason(3);
						}
					}
					
					// The packet that triggered a stop is still processed; the loop ends on the
					// next interrupt check.
					processPacket(ipHeader, size); //处理vpn数据
					
				} else { //vpn暂无数据可读
					Thread.sleep(30);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.logDebug(TAG, "----vpn运行异常，关闭vpn----");
		} catch (InterruptedException e) {
			e.printStackTrace();
			LogUtil.logDebug(TAG, "----中断信号异常，关闭vpn----");
		} finally {
			
			// Closes the streams and then the descriptor, releasing the tun on every exit path,
			// including startup exceptions from buildVpnInterface.
			try {
				if (tunInput != null) {
					tunInput.close();
				}
				if (tunOutput != null) {
					tunOutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				if (vpnInterface != null) {
					vpnInterface.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			stopProxies();
			
			// State 6 came from reconnectVpn, so the state is kept and startService is posted 1 s
			// later, giving this thread time to end before onStartCommand checks isAlive.
			if(vpnState == 6){
				LogUtil.logDebug(TAG, "----vpn重连断开成功----");
				// 延迟1s运行避免关闭瞬间重新打开导致失败
				mainHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(LaboratoryService.this,
								LaboratoryService.class);
						startService(intent);
					}
				}, 1000);
			}else{
				vpnState = 5;
				broadcastState();
				LogUtil.logDebug(TAG, "----vpn关闭----");
				// Stopping foreground and the service must run on the main thread, so both are
				// posted there.
				mainHandler.post(new Runnable() {
					
					@Override
					public void run() {
						stopForegroundCompat(0);
						stopSelf();
					}
				});
			}
		}
	}
	
	//处理vpn数据
	private void processPacket(IPHeader ipHeader, int size) throws IOException {
		
		// Only protocol numbers 6 and 17 are handled; other packets read from the tun are not
		// written back.
		switch (ipHeader.getProtocol()) {
		case 6: // TCP
			TCPHeader tcpHeader = this.tcpHeader;
			tcpHeader.m_Offset = ipHeader.getHeaderLength(); //设置偏移量
			// Only packets whose source is the tun address are handled; others read from the tun
			// are dropped.
			if (ipHeader.getSourceIP() == this.localIp) { //如果虚拟接口发送的包
				// A source port equal to the proxy port marks a reply from the local proxy; its
				// destination port is the app's original source port, which keys the session.
				if (tcpHeader.getSourcePort() == tcpProxy.Port) { //tcp代理服务器作为源头发送过来的包
					NatSession session = NatSessionManager.getSession(tcpHeader.getDestinationPort());
					if (session != null) {
						// Makes the reply look as if it came from the real remote IP and port,
						// delivered to the app at the tun address.
						ipHeader.setSourceIP(ipHeader.getDestinationIP());
						tcpHeader.setSourcePort(session.RemotePort);
						ipHeader.setDestinationIP(this.localIp);

						CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
						tunOutput.write(ipHeader.m_Data, ipHeader.m_Offset, size);
						totalBytesReceived += size;
					} else {
						LogUtil.logInfo(TAG, "NoSession: %s %s\n", ipHeader.toString(),
								tcpHeader.toString());
					}

				} else {
					// 添加端口映射
					short portKey = tcpHeader.getSourcePort();
					// Outgoing app traffic is keyed by the app's source port; the session is
					// replaced if that port now targets a different remote IP or port.
					NatSession session = NatSessionManager.getSession(portKey);
					if (session == null
							|| session.RemoteIP != ipHeader.getDestinationIP()
							|| session.RemotePort != tcpHeader.getDestinationPort()) {
						session = NatSessionManager.createSession(portKey,ipHeader.getDestinationIP(), tcpHeader.getDestinationPort());
					}

					session.LastNanoTime = System.nanoTime();
					session.PacketSent++;

					// Payload size is the IP payload minus the TCP header, for example 60 − 20 =
					// 40 bytes of data.
					int tcpDataSize = ipHeader.getDataLength() - tcpHeader.getHeaderLength();
					// The second packet of a session with no payload is dropped instead of
					// reaching the proxy.
					if(session.PacketSent==2 && tcpDataSize==0){
						return; // 如果是ACK包则不进行转发
					}else{
						// Only the first payload larger than 10 bytes is parsed for a host name,
						// because BytesSent is still 0 only until data has been forwarded.
						if (session.BytesSent == 0 && tcpDataSize > 10) { // 如果有数据内容
							int dataOffset = tcpHeader.m_Offset + tcpHeader.getHeaderLength();
		
							String host = HttpHostHeaderParser.parseHost(
									tcpHeader.m_Data, dataOffset, tcpDataSize);
							if (host != null) {
								session.RemoteHost = host;
							} else {
								LogUtil.logInfo(TAG, "No host name found: %s",
										session.RemoteHost);
							}
						}
		
						// 转发给本地TCP服务器
						ipHeader.setSourceIP(ipHeader.getDestinationIP());
						ipHeader.setDestinationIP(this.localIp);
						tcpHeader.setDestinationPort(tcpProxy.Port);
		
						CommonMethods.ComputeTCPChecksum(ipHeader, tcpHeader);
						tunOutput.write(ipHeader.m_Data, ipHeader.m_Offset, size); //将这个包发送给虚拟接口（等待被转发）
						session.BytesSent += tcpDataSize;
						this.totalBytesSent += size;
					}
				}
			}
			break;
			
		case 17: // UDP
			// 转发DNS数据包：
			UDPHeader udpHeader = this.udpHeader;
			udpHeader.m_Offset = ipHeader.getHeaderLength();
			if (ipHeader.getSourceIP() == this.localIp) { //如果虚拟接口发送的包
				// Only UDP aimed at port 53 is passed to the DNS proxy; other UDP is dropped.
				if (udpHeader.getDestinationPort() == 53) { //如果是发往dns服务器的包
					this.packetByteBuffer.clear(); //重置缓存指针，准备读取
					// The limit is the UDP payload less its 8-byte header, for example 48 − 8 = 40
					// DNS bytes.
					this.packetByteBuffer.limit(ipHeader.getDataLength() - 8);
					DnsPacket dnsPacket = DnsPacket.FromBytes(this.packetByteBuffer); //封装dns数据报文
					// Packets that fail to parse, or that carry no questions, are dropped.
					if (dnsPacket != null && dnsPacket.Header.QuestionCount > 0) { //如果数据内容有效
						this.dnsProxy.onDnsRequestReceived(ipHeader, udpHeader, dnsPacket); //对包进行处理
					}
				}
			}
			break;
		}
	}
	
	//建立vpn隧道
	private ParcelFileDescriptor buildVpnInterface() { //进行各项vpn tunnel的配置
		Builder builder = new Builder();
		
		builder.setMtu(ProxyConfig.Instance.getMTU());
		LogUtil.logDebug(TAG, "Builder--设置--MTU: "+ProxyConfig.Instance.getMTU());
		
		ProxyConfig.IPAddress ipAddress = ProxyConfig.Instance.getDefaultLocalIP();
		this.localIp = CommonMethods.ipStringToInt(ipAddress.Address); 
		builder.addAddress(ipAddress.Address, ipAddress.PrefixLength); 
		LogUtil.logDebug(TAG, "Builder--添加--Address: "+ipAddress.Address+"/"+ipAddress.PrefixLength);
		for (ProxyConfig.IPAddress dns : ProxyConfig.Instance.getDnsList()) { 
			builder.addDnsServer(dns.Address);
			LogUtil.logDebug(TAG, "Builder--添加--DnsServer: "+dns.Address);
		}

		// 路由规则关系到哪些数据包能进入隧道处理, 可以简单的设置路由为"0.0.0.0/0"表示全部流量， 规则表明后面的数字表示使用地址的前多少位
		if (ProxyConfig.Instance.getRouteList().size() > 0) { 
			for (ProxyConfig.IPAddress routeAddress : ProxyConfig.Instance.getRouteList()) {
				builder.addRoute(routeAddress.Address, routeAddress.PrefixLength);
				LogUtil.logDebug(TAG, "Builder--添加--Rouute: "+routeAddress.Address+"/"+routeAddress.PrefixLength);
			}
			
			builder.addRoute(CommonMethods.ipIntToString(ProxyConfig.FAKE_NETWORK_IP), 16);
			LogUtil.logDebug(TAG, "Builder--添加--Fake--Rouute: "+CommonMethods.ipIntToString(ProxyConfig.FAKE_NETWORK_IP)+"/16");
		}else{
			builder.addRoute("0.0.0.0", 0); //add route将网络流量全部导入隧道
			LogUtil.logDebug(TAG, "Builder--添加--Rouute: 0.0.0.0/0");
		}

		try {
			// 添加本地DNS
			Method getString = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
			List<String> localDns = new ArrayList<String>();
			for (String name : new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4"}) {
				String dns = (String) getString.invoke(null, name);
				if (dns != null && !"".equals(dns) && !localDns.contains(dns)) {
					localDns.add(dns);
					if (dns.replaceAll("\\d", "").length() == 3) { // 去掉数字后只剩三个点即为IPv4地址
						builder.addRoute(dns, 32);
						LogUtil.logDebug(TAG, "Builder--添加--本机--Rouute: "+dns+"/32");
					} else {
						builder.addRoute(dns, 128);
						LogUtil.logDebug(TAG, "Builder--添加--本机--Rouute: "+dns+"/128");
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setConfigureIntent(pendingIntent);
		builder.setSession(getResources().getString(R.string.app_name));
		
		// Uses the configuration above to create the tun and returns its descriptor.
		ParcelFileDescriptor pfdDescriptor = builder.establish(); //使用创建的隧道配置信息创建隧道
		
		LogUtil.logDebug(TAG, "----vpn隧道创建成功----");
		return pfdDescriptor;
	}
	
	//断开vpn连接
	private void stopVpnConnection(){
		
		// Only flags the state and interrupts; the worker's finally block closes the tun and stops
		// the proxies.
		vpnState = 4;
		broadcastState();
		
		LogUtil.logDebug(TAG, "----vpn开始断开...----");
		
		if(vpnThread!=null && vpnThread.isAlive()){
			vpnThread.interrupt();
		}
		
	}
	
	//断开vpn重连
	private void reconnectVpn(){
		
		// State 6 tells the worker's finally block to schedule a restart instead of stopping the
		// service.
		vpnState = 6;
		broadcastState();
		
		LogUtil.logDebug(TAG, "----vpn断开重连中...----");
		
		if(vpnThread!=null && vpnThread.isAlive()){
			vpnThread.interrupt();
		}
	}
	
	private void stopProxies(){
		if(this.tcpProxy!=null){
			this.tcpProxy.stop();
		}
		if(this.dnsProxy!=null){
			this.dnsProxy.stop();
		}
	}
	
	/**
	 * Synchronized because beginBroadcast and finishBroadcast must pair, and both the worker and
	 * binder threads call this.
	 */
	private synchronized void broadcastState() { //广播状态变化 （vpn状态监听器会使用）
		int num = callbacks.beginBroadcast();
		for (int i = 0; i < num; i++) {
			try {
				callbacks.getBroadcastItem(i).onStateChanged(vpnState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();

	}
	
	private synchronized void broadcastDisconnectReason(int errorCode){
		int num = callbacks.beginBroadcast();
		for (int i = 0; i < num; i++) {
			try {
				callbacks.getBroadcastItem(i).onErrorCode(errorCode);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		callbacks.finishBroadcast();
	}

	private boolean isVipExpired(){
		// Type 0 always counts as expired, whatever the dates are.
		if(this.vipType==0){
			return true;
		}
		
		// Example: offset 5000, now 1,000,000 and end 1,004,000 give 1,005,000 > 1,004,000, which
		// counts as expired.
		return (recordTimeDifference+System.currentTimeMillis())>vipEndTime?true:false;
	}
	
	private boolean isClockTampered(){ //如果可疑被篡改则返回true
		long currentTime = System.currentTimeMillis();
		
		// lastCheckTime is not updated on this path, so the check keeps reporting true until the
		// clock passes the recorded value again.
		if (lastCheckTime>currentTime){
			return true;
		}
		
		lastCheckTime = currentTime;
		return false;
	}
	
	private void startForegroundCompat(int id, Notification notification) {
		// If we have the startForeground API, then use it.
		if (startForegroundMethod != null) {
			foregroundArgs[0] = Integer.valueOf(id);
			foregroundArgs[1] = notification;
			try {
				startForegroundMethod.invoke(this, foregroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}
		
		// Fallback path when the method lookup failed.
		notificationManager.notify(id, notification);
	}

	/**
	 * Calls stopForeground through reflection if it was found,
	 * else it just cancels the notification.
	 */
	private void stopForegroundCompat(int id) {
		
		// If we have the stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			// The true argument also removes the notification when stopping foreground.
			stopForegroundArgs[0] = Boolean.TRUE;
			try {
				stopForegroundMethod.invoke(this, stopForegroundArgs);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return;
		}

		notificationManager.cancel(id);
	}
	
	/**
	 * Running totals of bytes written back to the tun on the outbound and return paths of
	 * processPacket.
	 */
	private long totalBytesSent;
	private long totalBytesReceived;
}
