package com.amazon.whisperplay.cds.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class CDSUtils {
	
	private static final String TAG = "CDSUtils";
	private static final String DEVNAME_P2P = "p2p0";
	public static final int FIELD_IP = 0;
	public static final int FIELD_MAC = 3;
	public static final int FIELD_DEV = 5;
	private static final long ARP_RETRY_PAUSE_MS = 250;
	
	/**
	 * Returns the chosen white-space-split field of the first /proc/net/arp line that contains item, or
	 * null when nothing matches or reading fails.
	 */
	private static String findInArpList(String item, int field) {
		Log.d(TAG, "Looking for " + item + " in Arp cache");
		String result = null;
		InputStream inStream = null;
		BufferedReader buffRdr = null;
		try {
			inStream = new FileInputStream("/proc/net/arp");
			if (inStream != null) {
				buffRdr = new BufferedReader(new InputStreamReader(inStream));
				for (String line = buffRdr.readLine(); line != null; line = buffRdr.readLine()) {
					Log.d(TAG, "findInArpList- line: " + line);
					// Case-insensitive substring test on the whole line, so a match in any column
					// counts.
					if (line.toLowerCase(Locale.US).contains(item.toLowerCase(Locale.US))) {
						// Columns are padded with runs of spaces.
						String[] fields = line.trim().split("\\s+");
						Log.d(TAG, "findInArpList- field: " + fields[field]);
						if (fields.length > 2) {
							result = fields[field];
							break;
						}
					} else {
						Log.d(TAG, "convertToWfdDevice- macAddress not found yet.");
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "findInArpList: file not found");
			result = null;
		} catch (IOException e) {
			Log.e(TAG, "findInArpList: IO exception");
			result = null;
		} finally {
            // Closing the reader also closes the file stream beneath it.
            if (buffRdr != null) {
                try {
                	buffRdr.close();
                } catch (IOException e) {
                    Log.e(TAG, "findInArpList- error closing buffers: " + e);
                }
            }
		}
		return result;
    }
	
	public static String getIPforMac(String macAddr) {
		return findInArpList(macAddr, FIELD_IP);
	}

	/**
	 * Reads the ARP cache up to tries times, a short pause apart, until it names the MAC.
	 */
	public static String getIPforMac(String macAddr, int tries) {
		return findInArpList(macAddr, FIELD_IP, tries);
	}
	
	/**
	 * MAC field of the first ARP entry naming the p2p0 device.
	 */
	public static String getMacForP2pConnection() {
		return findInArpList(DEVNAME_P2P, FIELD_MAC);
	}

	/**
	 * Reads the ARP cache up to tries times, a short pause apart, until it has a p2p0 entry.
	 */
	public static String getMacForP2pConnection(int tries) {
		return findInArpList(DEVNAME_P2P, FIELD_MAC, tries);
	}

	/**
	 * findInArpList, tried up to tries times a short pause apart until it finds the item.
	 */
	private static String findInArpList(String item, int field, int tries) {
		String result = findInArpList(item, field);
		for (int i = 1; result == null && i < tries; i++) {
			try {
				Thread.sleep(ARP_RETRY_PAUSE_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			result = findInArpList(item, field);
		}
		return result;
	}

}
