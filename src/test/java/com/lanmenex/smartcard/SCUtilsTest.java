/*
 * Tests SCUtils against two virtual readers, checking each call's return value and the error code
 * it leaves behind, which GetErrorCode reads afterwards.
 */
package com.lanmenex.smartcard;

import static org.junit.Assert.*;

import javax.smartcardio.*;
import org.junit.Test;

public class SCUtilsTest {

    private static final String csReader = "Virtual PCD 00 00";
    private final SCUtils sc = new SCUtils();

    @Test
    public void nativeVersion() {
        assertEquals(SCUtils.Version, SCUtils.GetNativeVersion());
    }

    @Test
    public void listReaders() {
        assertArrayEquals(new String[] { csReader, "Virtual PCD 00 01" }, sc.ListReaders());
    }

    @Test
    public void getATR() {
        assertNull(sc.GetATR("Virtual PCD 00 01"));
        // The failed call sets a nonzero error code, and the successful call that follows resets
        // it to 0.
        assertEquals(0x8010000C, sc.GetErrorCode());
        assertEquals("3B951381018073FF01000B", sc.GetATR(csReader));
        assertEquals(0, sc.GetErrorCode());
    }

    @Test
    public void selectApplet() throws Exception {
        Card card = TerminalFactory.getDefault().terminals().getTerminal(csReader).connect("*");
        // Sends this APDU directly through javax.smartcardio before SCUtils selects anything, and
        // the 0x9000 expected below depends on it.
        card.getBasicChannel().transmit(new CommandAPDU(java.util.HexFormat.of().parseHex("00E0000010620E820138830210018405A000000001")));
        card.disconnect(false);
        assertEquals(0x9000, sc.SelectApplet(csReader, "A000000001"));
        assertEquals(0x6A82, sc.SelectApplet(csReader, "A000000002"));
        // An AID that is not valid hex returns -1 and an error code, not a status word.
        assertEquals(-1, sc.SelectApplet(csReader, "A0G0"));
        assertEquals(0x80100004, sc.GetErrorCode());
    }
}
