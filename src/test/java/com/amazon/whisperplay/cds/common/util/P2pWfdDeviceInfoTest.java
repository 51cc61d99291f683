/*
 * Checks the WFD device-info parser and setters. A well-formed hex string must yield the expected
 * type, flags, port and throughput. Null, short, foreign or non-hex input must fall back to the
 * invalid type 4 with device info 0xFFFF0000. The setters are checked to edit separate parts of
 * one device-info word.
 */
package com.amazon.whisperplay.cds.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class P2pWfdDeviceInfoTest {

    @Test
    public void parsesTheWfdSubelementFields() {
        P2pWfdDeviceInfo info = new P2pWfdDeviceInfo("000601111c440032ffff");
        assertEquals(1, info.getDeviceType());
        assertTrue(info.isAvailableForSession());
        assertTrue(info.isContentProtectionSupported());
        assertEquals(7236, info.getSessionMgmtCtrlPort());
        assertEquals(50, info.getMaxThroughput());
    }

    @Test
    public void shortForeignOrBadStringsGiveTheInvalidType() {
        // Every case must reach the same fallback, so any parse failure leaves the info in its
        // invalid state.
        for (String hex : new String[] {null, "00060111", "0007011110440032", "00060x1110440032"}) {
            P2pWfdDeviceInfo info = new P2pWfdDeviceInfo(hex);
            assertEquals(hex, 4, info.getDeviceType());
            assertEquals(0xFFFF0000, info.getDeviceInfo());
            assertFalse(info.isAvailableForSession());
        }
    }

    @Test
    public void deviceTypeAndAvailabilityBitsAsTheManagerSetsThem() {
        P2pWfdDeviceInfo info = new P2pWfdDeviceInfo();
        assertEquals(4, info.getDeviceType());
        info.setDeviceType(1);
        info.setIsContentProtectionSupported(true);
        info.setIsAvailableForSession(true);
        // Type 1 with both flags set gives 0x0111. After type 0 it is 0x0110, and after clearing
        // availability it is 0x0100, so the type and each flag occupy distinct bits.
        assertEquals(0x0111, info.getDeviceInfo());
        info.setDeviceType(0);
        assertEquals("the type is replaced, the other bits stay", 0x0110, info.getDeviceInfo());
        info.setIsAvailableForSession(false);
        assertEquals(0x0100, info.getDeviceInfo());
        // Type 4 replaces the whole word with the invalid value, which drops the flags too.
        info.setDeviceType(4);
        assertEquals(0xFFFF0000, info.getDeviceInfo());
    }

    @Test
    public void availabilityReadsOnlyTheValueOne() {
        // Availability reads true for only one value of its field; these two inputs carry other
        // values and must read as unavailable.
        assertFalse(new P2pWfdDeviceInfo("0006003010440000").isAvailableForSession());
        assertFalse(new P2pWfdDeviceInfo("0006002010440000").isAvailableForSession());
    }
}
