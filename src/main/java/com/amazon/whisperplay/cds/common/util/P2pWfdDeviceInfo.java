/*
 * Holds the three 16-bit fields of a Wi-Fi Display device-information subelement: a bitmap, a
 * session control port and a maximum throughput. They are parsed from a hex string that the
 * Android Wi-Fi P2P framework exposes through reflection. The bitmap packs the device type in its
 * low two bits and capability flags in higher bits, and each accessor masks only its own bits. A
 * bitmap whose upper 16 bits are all set marks missing or unusable information, and getDeviceType
 * reports type 4 for it. Instances are mutable and compare by all three field values.
 */
package com.amazon.whisperplay.cds.common.util;

import android.net.wifi.p2p.WifiP2pDevice;

import com.amazon.whisperlink.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Helper class for working with WFD device information.
 */
public class P2pWfdDeviceInfo {

    // Indexed by device type; type 4 marks an unknown/invalid device
    private static final String[] DEVICE_TYPES = {
        "Source",
        "Primary Sink",
        "Secondary Sink",
        "Dual Source / Sink",
        "Invalid"};


    //----------------------------------
    // Private Members
    //----------------------------------

    private int mDeviceInfo = 0xFFFF0000;
    /**
     * Keeps 7236 (0x1C44) when the descriptor is absent or parsing fails before this field is
     * reached.
     */
    private int mSessionMgmtCtrlPort = 7236;
    private int mMaxThroughput;

    /**
     * Leaves the bitmap at the invalid marker, so getDeviceType returns 4 until setDeviceType is
     * given 0 to 3.
     */
    public P2pWfdDeviceInfo() {}

    /**
     * Initialize this object from a hex string of the device descriptor
     * 
     * @param wfdSubelems A hex string of the device descriptor
     */
    public P2pWfdDeviceInfo(String wfdSubelems) {
        this();
        // The descriptor needs at least 16 hex characters: a 4-character prefix that must read
        // 0006, then 4 characters each for the bitmap, control port and throughput, with anything
        // after them ignored. The length test runs before substring, so null or short input falls
        // to the invalid marker instead of throwing.
        if (wfdSubelems == null || wfdSubelems.length() < 16 || !wfdSubelems.substring(0,4).equals("0006")) {
            mDeviceInfo = 0xFFFF0000;
        } else {
            try {
                // Example: 000600111C440032 gives bitmap 0x0011 (type 1, Primary Sink, with bit 4
                // marking it available for session), port 0x1C44 = 7236 and throughput 0x0032 =
                // 50.
                mDeviceInfo = Integer.parseInt(wfdSubelems.substring(4,8), 16);
                mSessionMgmtCtrlPort = Integer.parseInt(wfdSubelems.substring(8,12), 16);
                mMaxThroughput = Integer.parseInt(wfdSubelems.substring(12,16), 16);
            } catch (Exception e) {
                Log.error("P2pWfdDeviceInfo", "Bad WFD Device Info String:" + wfdSubelems );
                // Only the bitmap is reset; a field parsed before the failing one keeps its new
                // value, so a bad throughput leaves the parsed port in place.
                mDeviceInfo = 0xFFFF0000;
            }
        }
    }

    /**
     * Two invalid objects are equal when their port and throughput also match.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof P2pWfdDeviceInfo) {
            P2pWfdDeviceInfo other = (P2pWfdDeviceInfo) o;
            if (this.mDeviceInfo == other.mDeviceInfo && this.mMaxThroughput == other.mMaxThroughput
                && this.mSessionMgmtCtrlPort == other.mSessionMgmtCtrlPort) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Implementation of hashCode to match equals.
     * 
     * @return An integer hash
     */
    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so equal objects hash alike.
        return (mDeviceInfo + 1) ^ (mMaxThroughput) ^ (mSessionMgmtCtrlPort);
    }

    /**
     * Extract WFD information from an WifiP2pDevice object
     * 
     * This method makes a reflection call to get the Wfd information and if
     * available, creates a P2pWfdDeviceInfo object from this.
     * 
     * @param device The WifiP2pDevice to use
     * 
     * @return The P2pWfdDeviceInfo object or null if the device doesn't have one
     */
    public static P2pWfdDeviceInfo getWfdInfoFor(WifiP2pDevice device) {
        // device must be non-null, because its address is read here, outside the try block.
        Log.debug("P2pWfdDeviceInfo", "getWfdInfoFor: " + device.deviceAddress );
        try {
            // getField and getMethod throw, rather than return null, when the member does not
            // exist; that path reaches the catch, logs an error and returns null.
            Field field = WifiP2pDevice.class.getField("wfdInfo");
            if (field != null) {
                Object wfdObj = field.get(device);
                if (wfdObj != null) {
                    Method method = wfdObj.getClass().getMethod("getDeviceInfoHex");
                    if (method != null) {
                        String hexData = (String) method.invoke(wfdObj);
                        Log.debug("P2pWfdDeviceInfo", " hex Wfd data:" + hexData);
                        if (hexData != null) {
                            // A malformed but non-null string still returns an object whose type
                            // reads as 4. Null comes back only when there is no WFD data or
                            // reflection fails.
                            return new P2pWfdDeviceInfo(hexData);
                        }
                    }
                }
            }
            Log.debug("P2pWfdDeviceInfo", device.deviceAddress + " is not a Wfd device.");
        } catch (Exception e) {
            Log.error("P2pWfdDeviceInfo", "Exception getting Wfd info from device", e);
        }
        return null;
    }

    //----------------------------------
    // Accessors
    //----------------------------------

    public int getDeviceType() {
        // If all upper 16 bits are set the result is 4; otherwise only the low two bits count,
        // giving 0 to 3, so the result always indexes DEVICE_TYPES in bounds. Example: 0x0013
        // gives 3, Dual Source / Sink.
        return (mDeviceInfo & 0xFFFF0000) == 0xFFFF0000 ? 4 : (mDeviceInfo & 0x00000003);
    }

    public String getDeviceTypeString() {
        return DEVICE_TYPES[getDeviceType()];
    }

    /**
     * Type 4 resets the whole bitmap to the invalid marker, which also clears every capability
     * flag. Any other value clears the upper half, so an invalid object becomes valid, and keeps
     * only its low two bits: setDeviceType(5) stores 1, Primary Sink. Flags in the low half
     * survive.
     */
    public void setDeviceType(int type) {
        if (type == 4) {
            mDeviceInfo = 0xFFFF0000;
        } else {
            mDeviceInfo &= 0x0000FFFF; // Clears the device information on any "valid" device type
            mDeviceInfo &= ~0x00000003;
            mDeviceInfo |= type & 0x00000003;
        }
    }

    public int getSessionMgmtCtrlPort() {
        return mSessionMgmtCtrlPort;
    }

    public void setSessionMgmtCtrlPort(int sessionMgmtCtrlPort) {
        mSessionMgmtCtrlPort = sessionMgmtCtrlPort;
    }

    public int getMaxThroughput() {
        return mMaxThroughput;
    }

    public void setMaxThroughput(int maxThroughput) {
        this.mMaxThroughput = maxThroughput;
    }

    public int getDeviceInfo() {
        return mDeviceInfo;
    }

    public boolean isPreferredConnectivityTdls() {
        return (mDeviceInfo & (1 << 7)) != 0;
    }

    /**
     * Each flag setter clears its bit and sets it again only when true, leaving the rest of the
     * bitmap alone. The upper-half invalid marker is untouched, so setting a flag never makes an
     * invalid object's type valid.
     */
    public void setPreferredConnectivityTdls(boolean preferredConnectivityTdls) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 7)) |
                (preferredConnectivityTdls ? (1 << 7) : 0));
    }

    public boolean isCoupledSinkSupportedBySource() {
        return (mDeviceInfo & (1 << 2)) != 0;
    }

    public void setIsCoupledSinkSupportedBySource(boolean isCoupledSinkSupportedBySource) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 2)) |
            (isCoupledSinkSupportedBySource ? (1 << 2) : 0));
    }

    public boolean isCoupledSinkSupportedBySink() {
        return (mDeviceInfo & (1 << 3)) != 0;
    }

    public void setIsCoupledSinkSupportedBySink(boolean isCoupledSinkSupportedBySink) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 3)) |
                (isCoupledSinkSupportedBySink ? (1 << 3) : 0));
    }

    public boolean isAvailableForSession() {
        // Bits 4 and 5 form a two-bit field, and only the value 01 (0x10) reads as available; 0x20
        // and 0x30 read as unavailable.
        return (mDeviceInfo & (0x30)) == (1 << 4);
    }

    public void setIsAvailableForSession(boolean isAvailableForSession) {
        // Clears both bits of the field and writes 01 or 00, never 10 or 11.
        mDeviceInfo = ((mDeviceInfo & ~(0x30)) |
                (isAvailableForSession ? (1 << 4) : 0));
    }

    /**
     * Bit 6 has no getter; toString reads it directly.
     */
    public void setIsServiceDiscoverySupported(boolean isServiceDiscoverySupported) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 6)) |
                (isServiceDiscoverySupported ? (1 << 6) : 0));
    }

    public boolean isContentProtectionSupported() {
        return (mDeviceInfo & (1 << 8)) != 0;
    }

    public void setIsContentProtectionSupported(boolean isContentProtectionSupported) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 8)) |
                (isContentProtectionSupported ? (1 << 8) : 0));
    }

    public boolean isTimeSynchronizationSupported() {
        return (mDeviceInfo & (1 << 9)) != 0;
    }

    public void setIsTimeSynchronizationSupported(boolean isTimeSynchronizationSupported) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 9)) |
                (isTimeSynchronizationSupported ? (1 << 9) : 0));
    }

    /**
     * Returns true if audio is not supported at the Primary Sink (i.e. 2D Video only)
     *
     * @return True if audio is not supported at primary sink.
     */
    public boolean isAudioUnspportedAtPrimarySink() {
        return (mDeviceInfo & (1 << 10)) != 0;
    }

    public void setIsAudioUnspportedAtPrimarySink(boolean isAudioUnspportedAtPrimarySink) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 10)) |
                (isAudioUnspportedAtPrimarySink ?
                        (1 << 10) : 0));
    }

    /**
     * Bit 11 has no setter and changes only through parsing.
     */
    public boolean isAudioOnlySupportedAtSource() {
        return (mDeviceInfo & (1 << 11)) != 0;
    }

    public boolean isTDLSPersistentGroupIntended() {
        return (mDeviceInfo & (1 << 12)) != 0;
    }

    public void setIsTDLSPersistentGroupIntended(boolean isTDLSPersistentGroupIntended) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 12)) |
                (isTDLSPersistentGroupIntended ? (1 << 12) : 0));
    }

    public boolean isTDLSReInvokePersistentGroupReq() {
        return (mDeviceInfo & (1 << 13)) != 0;
    }

    public void setIsTDLSReInvokePersistentGroupReq(boolean isTDLSReInvokePersistentGroupReq) {
        mDeviceInfo = ((mDeviceInfo & ~(1 << 13)) |
                (isTDLSReInvokePersistentGroupReq ? (1 << 13)
                        : 0));
    }

    //----------------------------------
    // overrides
    //----------------------------------

    @Override
    public String toString() {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append("\n WFD Info Expanded:");
        sbuf.append("\n DeviceType: ").append(getDeviceType()).append(" (").append(getDeviceTypeString()).append(")");
        // The port is printed in hex, so 7236 shows as 0x1c44.
        sbuf.append("\n Control Port: 0x").append(Integer.toHexString(getSessionMgmtCtrlPort()));
        sbuf.append("\n MaxThroughput: ").append(getMaxThroughput());
        sbuf.append("\n PreferredConnectivityTdls: ").append(isPreferredConnectivityTdls());
        sbuf.append("\n IsCoupledSinkSupportedBySource: ").append(isCoupledSinkSupportedBySource());
        sbuf.append("\n IsCoupledSinkSupportedBySink: ").append(isCoupledSinkSupportedBySink());
        sbuf.append("\n IsAvailableForSession: ").append(isAvailableForSession());
        sbuf.append("\n IsServiceDiscoverySupported: ").append((mDeviceInfo & (1 << 6)) != 0);
        sbuf.append("\n IsContentProtectionSupported: ").append(isContentProtectionSupported());
        sbuf.append("\n IsTimeSynchronizationSupported: ").append(isTimeSynchronizationSupported());
        sbuf.append("\n IsAudioUnspportedAtPrimarySink: ").append(isAudioUnspportedAtPrimarySink());
        sbuf.append("\n IsAudioOnlySupportedAtSource: ").append(isAudioOnlySupportedAtSource());
        sbuf.append("\n IsTDLSPersistentGroupIntended: ").append(isTDLSPersistentGroupIntended());
        sbuf.append("\n IsTDLSReInvokePersistentGroupReq: ").append(isTDLSReInvokePersistentGroupReq());
        return sbuf.toString();
    }
}
