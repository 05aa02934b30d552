package wp.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import jpos.JposConst;
import jpos.LineDisplay;
import jpos.LineDisplayConst;

import org.junit.Test;

/** One test a job of JOBS.md, each through the JCL, the control and the stand-in. */
public class LineDisplayJobsTest extends StandInTestBase {

    static String stty() throws Exception {
        Process stty = new ProcessBuilder("stty", "-a", "-F", PORT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stty.getInputStream()));
        StringBuilder result = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine())
            result.append(line).append('\n');
        return result.toString();
    }

    @Test
    public void serviceCreationFromTheJclEntry() throws Exception {
        display.open("Configured");
        display.claim(1000);
        String settings = stty();
        assertTrue(settings, settings.contains("speed 19200 baud"));
        // A pseudo-terminal keeps cs8 and no parity whatever it is set to.
        assertTrue(settings, settings.contains(" cstopb "));
        assertEquals("437,850,1250", display.getCharacterSetList());
        // Each listed set is encoded in its own code page, whatever its place in the list.
        display.setDeviceEnabled(true);
        display.setCharacterSet(850);
        display.displayText("\u00e9", 0);
        display.setCharacterSet(1250);
        display.displayText("\u0142", 0);
        String sent = sent();
        assertTrue(sent, sent.contains("\u001bt\u0002\u001bR\u0000\u0082") && sent.contains("\u001bt\u0012\u001bR\u0000\u00b3"));
        display.close();

        assertError(JposConst.JPOS_E_NOSERVICE, () -> display.open("BadNumber"));
    }

    @Test
    public void openClaimEnableReleaseClose() throws Exception {
        assertError(JposConst.JPOS_E_CLOSED, () -> display.claim(1000));
        display.open("Display");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.open("Display"));
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> display.setDeviceEnabled(true));
        display.claim(1000);
        assertError(JposConst.JPOS_E_DISABLED, () -> display.displayText("A", 0));
        display.setDeviceEnabled(true);
        assertEquals(INIT + window0(ROW_1 + NORMAL + BLANK_ROW + ROW_2 + BLANK_ROW).substring(3), sent());
        display.setDeviceEnabled(false);
        display.setDeviceEnabled(true);
        assertEquals("", sent());
        display.release();
        assertFalse(display.getClaimed());
        display.close();

        display.open("NoPort");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.claim(1000));
    }

    @Test
    public void aPortInUseTimesOut() throws Exception {
        LineDisplay other = new LineDisplay();
        other.open("Display");
        try {
            other.claim(1000);
            // nrjavaserial takes a port whose lock file names a live process for an absent one;
            // without the lock it reaches the port that the other claim owns and waits it out.
            new File("/var/lock/LCK.." + new File(PORT).getName()).delete();
            display.open("Display");
            assertError(JposConst.JPOS_E_TIMEOUT, () -> display.claim(100));
            assertFalse(display.getClaimed());
        } finally {
            other.close();
        }
    }

    @Test
    public void textInImmediateMode() throws Exception {
        enable("Display");
        display.displayText("AB\r\nCD", LineDisplayConst.DISP_DT_NORMAL);
        assertEquals(window0(ROW_1 + NORMAL + "AB" + ROW_2 + "CD"), sent());
        assertEquals(1, display.getCursorRow());
        assertEquals(2, display.getCursorColumn());

        display.displayTextAt(0, 18, "123", LineDisplayConst.DISP_DT_BLINK_REVERSE);
        assertEquals(window0("\u001f$\u0013\u0001\u001fE\u0020\u001fr\u0001\u001bt\u0000\u001bR\u000012"
                + ROW_2 + "3"), sent());
        assertEquals(1, display.getCursorColumn());

        display.displayText("xxxxxxxxxxxxxxxxxxxZ", LineDisplayConst.DISP_DT_BLINK);
        assertEquals(window0(ROW_1 + "\u001fE\u0020\u001fr\u0001\u001bt\u0000\u001bR\u00003\u001fE\u0020\u001fr\u0000"
                + times(19, 'x') + ROW_2 + "Z" + NORMAL.substring(0, 6) + times(19, '\u007f')), sent());

        display.clearText();
        assertEquals(window0(ROW_1 + NORMAL + BLANK_ROW + ROW_2 + BLANK_ROW), sent());
        assertEquals(0, display.getCursorRow());
    }

    @Test
    public void windows() throws Exception {
        enable("Display");
        display.createWindow(1, 5, 1, 10, 1, 30);
        assertEquals(1, display.getCurrentWindow());
        assertEquals(1, display.getRows());
        assertEquals(30, display.getColumns());
        display.displayText("W", 0);
        String moveW = "\u001f$\u0006\u0002" + NORMAL + "W";
        assertEquals("\u001b=\u0002\u001fC\u0000" + commit(6, 2, 15, 2, moveW), sent());

        display.setCurrentWindow(0);
        assertEquals(20, display.getColumns());
        assertEquals(2, display.getRows());
        assertError(JposConst.JPOS_E_ILLEGAL, display::destroyWindow);
        sent();
        display.refreshWindow(1);
        assertEquals(1, display.getCurrentWindow());
        assertTrue(sent().endsWith(commit(6, 2, 15, 2, moveW + times(9, '\u007f'))));
        display.destroyWindow();
        assertEquals(0, display.getCurrentWindow());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCurrentWindow(1));
    }

    @Test
    public void scrollText() throws Exception {
        enable("Display");
        display.displayText("ABC", 0);
        sent();
        display.scrollText(LineDisplayConst.DISP_ST_LEFT, 1);
        assertEquals(window0(ROW_1 + NORMAL + "BC" + times(18, '\u007f') + ROW_2 + BLANK_ROW), sent());

        display.createWindow(0, 0, 1, 5, 1, 10);
        display.displayText("0123456789", 0);
        sent();
        display.scrollText(LineDisplayConst.DISP_ST_LEFT, 3);
        assertEquals(commit(1, 1, 5, 1, ROW_1 + NORMAL + "34567"), sent());
        display.scrollText(LineDisplayConst.DISP_ST_RIGHT, 5);
        assertEquals(commit(1, 1, 5, 1, ROW_1 + NORMAL + "01234"), sent());
    }

    @Test
    public void cursor() throws Exception {
        enable("Display");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorRow(2));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorColumn(21));
        display.setCursorColumn(20);
        display.setCursorUpdate(false);
        display.displayTextAt(1, 3, "ab", 0);
        assertEquals(1, display.getCursorRow());
        assertEquals(3, display.getCursorColumn());
        sent();

        display.setCursorType(LineDisplayConst.DISP_CT_UNDERLINE);
        assertEquals(LineDisplayConst.DISP_CT_UNDERLINE | LineDisplayConst.DISP_CT_BLINK, display.getCursorType());
        assertEquals("\u001b=\u0002\u001fC\u0001", sent());
        display.setCursorType(LineDisplayConst.DISP_CT_NONE);
        assertEquals("\u001b=\u0002\u001fC\u0000", sent());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorType(LineDisplayConst.DISP_CT_BLOCK));
    }

    @Test
    public void teletype() throws Exception {
        enable("Display");
        display.setInterCharacterWait(500);
        display.displayText("ABC", 0);
        assertEquals(3, display.getCursorColumn());
        assertEquals(window0(ROW_1 + NORMAL + "A"), sentUntil("A"));
        long start = System.currentTimeMillis();
        assertEquals(window0("\u001f$\u0002\u0001" + NORMAL + "B"), sentUntil("B"));
        assertTrue(System.currentTimeMillis() - start >= 250);
        display.setInterCharacterWait(0);
        assertEquals(window0("\u001f$\u0003\u0001" + NORMAL + "C"), sent());
    }

    @Test
    public void marquee() throws Exception {
        enable("Display");
        display.createWindow(0, 0, 1, 20, 1, 40);
        display.displayText("Marquee", 0);
        display.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
        display.setMarqueeFormat(LineDisplayConst.DISP_MF_WALK);
        display.setMarqueeUnitWait(200);
        display.setMarqueeRepeatWait(1);
        sent();
        display.setMarqueeType(LineDisplayConst.DISP_MT_LEFT);
        sentUntil(ROW_1 + NORMAL + times(19, '\u007f') + "M\u001bW");
        long start = System.currentTimeMillis();
        sentUntil(ROW_1 + NORMAL + times(18, '\u007f') + "Ma\u001bW");
        assertTrue(System.currentTimeMillis() - start >= 100);
    }

    @Test
    public void blinkRate() throws Exception {
        enable("Display");
        display.setBlinkRate(1630);
        assertEquals(1650, display.getBlinkRate());
        display.displayText("b", LineDisplayConst.DISP_DT_BLINK);
        assertTrue(sent().contains("\u001fE\u0021\u001fr\u0000"));
        display.setBlinkRate(100);
        assertEquals("\u001b=\u0002\u001fE\u0002", sent());
        display.displayText("n", 0);
        sent();
        display.setBlinkRate(200);
        assertEquals("", sent());
    }

    @Test
    public void deviceBrightness() throws Exception {
        enable("Display");
        display.displayText("Hi", 0);
        sent();
        display.setDeviceBrightness(50);
        assertEquals("\u001b=\u0002\u001fX\u0002", sent());
        display.setDeviceBrightness(10);
        assertEquals("\u001b=\u0002\u000c", sent());
        display.displayText("!", 0);
        assertEquals("\u001b=\u0002", sent());
        display.setDeviceBrightness(60);
        assertEquals(60, display.getDeviceBrightness());
        assertEquals(window0(ROW_1 + NORMAL + "Hi!" + times(17, '\u007f') + ROW_2 + BLANK_ROW) + "\u001fX\u0003", sent());
    }

    @Test
    public void characterSet() throws Exception {
        enable("Display");
        assertEquals(437, display.getCharacterSet());
        display.setCharacterSet(850);
        display.displayText("\u00e9", 0);
        assertEquals(window0(ROW_1 + "\u001fE\u0000\u001fr\u0000\u001bt\u0002\u001bR\u0000\u0082"), sent());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCharacterSet(1250));
    }

    @Test
    public void powerReporting() throws Exception {
        List<Integer> statuses = enableWithPowerNotify();
        waitUntil(() -> statuses.contains(JposConst.JPOS_SUE_POWER_ONLINE));
        assertEquals(JposConst.JPOS_PS_ONLINE, display.getPowerState());
        assertTrue(DSR_OFF.createNewFile());
        waitUntil(() -> statuses.contains(JposConst.JPOS_SUE_POWER_OFF_OFFLINE));
        assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, display.getPowerState());
        assertError(JposConst.JPOS_E_OFFLINE, () -> display.displayText("x", 0));
    }

    @Test
    public void checkHealth() throws Exception {
        enable("Display");
        display.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", display.getCheckHealthText());
        display.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertTrue(sent().contains("External HCheck:" + ROW_2 + "Successful"));
        assertEquals("External HCheck: Successful", display.getCheckHealthText());

        clickLater("Display", "Close");
        display.checkHealth(JposConst.JPOS_CH_INTERACTIVE);
        assertEquals("Interactive HCheck: Successful", display.getCheckHealthText());
        assertTrue(sent().contains("Interactive HCheck:" + ROW_2 + "Successful"));
    }

    @Test
    public void directIO() throws Exception {
        enable("Display");
        display.directIO(WpLineDisplayConst.DISP_DI_OUTPUT, null, new byte[] {0x1b, '@', 'x'});
        assertEquals("\u001b@x", sent());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.directIO(1, null, new byte[0]));
    }

    @Test
    public void capabilitiesAndUnsupportedOperations() throws Exception {
        display.open("Display");
        assertEquals("xLineDisplay", display.getPhysicalDeviceName());
        assertEquals("xLineDisplay JavaPOS Service", display.getDeviceServiceDescription());
        assertEquals(1011000, display.getDeviceServiceVersion());
        assertEquals(5, display.getGlyphWidth());
        assertEquals(7, display.getGlyphHeight());
        assertEquals("2x20", display.getScreenModeList());
        assertFalse(display.getCapBitmap());
        display.claim(1000);
        display.setScreenMode(0);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setScreenMode(1));
        display.setDeviceEnabled(true);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.displayBitmap("a.bmp", 0, 0, 0));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.defineGlyph(0x41, new byte[7]));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setDescriptor(0, 0));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.retrieveStatistics(new String[1]));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.updateFirmware("f"));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMapCharacterSet(true));
    }
}
