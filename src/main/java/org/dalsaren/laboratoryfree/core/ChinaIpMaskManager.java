/*
 * Decides whether an IPv4 address, given as an int, falls in any network listed in the raw/ipmask
 * table. The table is grouped by prefix length, so a lookup masks the address once per length
 * present and checks that length's set. loadFromFile builds a complete new table and swaps it in
 * through the volatile field, so lookups on other threads never see a half-loaded table.
 */
package org.dalsaren.laboratoryfree.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.dalsaren.laboratoryfree.tcpip.CommonMethods;

/**
 * 国内ip网段表(raw/ipmask, 每行一个 "a.b.c.d/前缀长度", #开头为注释), 智能分流时这些网段直连
 */
public class ChinaIpMaskManager {

    // 前缀长度 -> 该长度下的网络地址集合
    private static volatile Map<Integer, HashSet<Integer>> masks = new HashMap<Integer, HashSet<Integer>>();

    /**
     * The cost is one HashSet lookup per distinct prefix length, at most 33. Before any load the
     * map is empty, so every ip counts as outside the table.
     */
    public static boolean isIPInChina(int ip) {
        for (Map.Entry<Integer, HashSet<Integer>> entry : masks.entrySet()) {
            if (entry.getValue().contains(ip & prefixToMask(entry.getKey()))) {
                return true;
            }
        }
        return false;
    }

    private static int prefixToMask(int prefixLength) {
        // Java masks shift counts to five bits, so -1 << 32 would stay -1; /0 is therefore handled
        // apart. For example, /24 gives -1 << 8 = 0xFFFFFF00.
        return prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
    }

    /**
     * 读取网段表并替换之前的表; 读取失败时保留之前的表
     */
    public static void loadFromFile(InputStream inputStream) {
        // Entries go into a new map that is published only after the whole stream has been read;
        // any failure leaves the old table in place.
        Map<Integer, HashSet<Integer>> loaded = new HashMap<Integer, HashSet<Integer>>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.US_ASCII));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("/");
                // A line with no slash is treated as a single host, /32. A non-numeric prefix
                // throws NumberFormatException, which is caught below and discards the whole file.
                int prefixLength = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 32;
                int network = CommonMethods.ipStringToInt(parts[0].trim()) & prefixToMask(prefixLength);
                HashSet<Integer> set = loaded.get(prefixLength);
                if (set == null) {
                    set = new HashSet<Integer>();
                    loaded.put(prefixLength, set);
                }
                set.add(network);
            }
            masks = loaded;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in every case, so the caller must not read it afterwards.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
