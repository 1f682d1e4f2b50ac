/*
 * A plain mutable record with public fields and no logic; NatSessionManager fills in the time and
 * remote address when it creates one.
 */
package org.dalsaren.laboratoryfree.core;

/**
 * 一条tcp连接的端口映射记录, 以应用的源端口为键 (见 NatSessionManager)
 */
public class NatSession {

    public int RemoteIP; // 应用要连接的远程ip
    public short RemotePort; // 应用要连接的远程端口
    public String RemoteHost; // 从http请求头解析出的主机名, 没有时为null
    public int BytesSent; // 已转发的负载字节数
    public int PacketSent; // 已转发的包数
    public long LastNanoTime; // 最后一次收到应用数据包的时间
}
