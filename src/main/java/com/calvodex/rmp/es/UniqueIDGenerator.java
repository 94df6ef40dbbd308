/*
 * Hands out string IDs from a single lazily created, synchronized instance. Each ID combines a
 * host token, a cached millisecond timestamp and a counter.
 */
package com.calvodex.rmp.es;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class UniqueIDGenerator {

	private static UniqueIDGenerator idGenerator = null;
	/**
	 * Kept only when no interface reports a non-empty hardware address; otherwise it is replaced
	 * by the first such address in dash-separated hex.
	 */
	private String toAppend = "127.0.0.1";
	private final int endLimit = 1_000_000;
	private int num = 0;
	private long timeMillis = 0L;

	private UniqueIDGenerator() {
		try {
			Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			if(networks != null) {
				while (networks.hasMoreElements()) {
					NetworkInterface network = networks.nextElement();
					if (network != null) {
						byte[] mac = network.getHardwareAddress();
						StringBuilder stringBuilder = new StringBuilder();
						if (mac != null && mac.length > 0) {
							for (int i = 0; i < mac.length; i++) {
								stringBuilder.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
							}
							toAppend = stringBuilder.toString();
							break;
						}
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static synchronized UniqueIDGenerator getInstance() {
		if(idGenerator == null) {
			idGenerator = new UniqueIDGenerator();
		}
		return idGenerator;
	}

	/**
	 * The counter runs from 1 to 1,000,000 under one cached timestamp. After the ID with counter
	 * 1,000,000 is returned, both reset, so the next call reads a fresh time and restarts at 1.
	 */
	public synchronized String getNextId() {
		if(timeMillis == 0L) {
			timeMillis = System.currentTimeMillis();
		}
		num++;
		String identifier = new StringBuilder(toAppend).append("#").append(timeMillis).append("#").append(num).toString();
		if(num >= endLimit) {
			num = 0;
			timeMillis = 0L;
		}
		return identifier;
	}
}
