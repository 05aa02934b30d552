package wp.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import jpos.JposConst;
import jpos.LineDisplayConst;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class LineDisplayRulesTest extends StandInTestBase {

    static WpLineDisplayServiceInitParams parsed(String logicalName) throws Exception {
        Object service = new WpJposServiceInstanceFactory().createInstance(logicalName,
                JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName));
        Field initParams = WpLineDisplayService.class.getDeclaredField("initParams");
        initParams.setAccessible(true);
        return (WpLineDisplayServiceInitParams) initParams.get(service);
    }

    @Test
    public void factoryParsesStopBitsParityAndCharacterSetLists() throws Exception {
        WpLineDisplayServiceInitParams defaults = new WpLineDisplayServiceInitParams();
        WpLineDisplayServiceInitParams mark = parsed("Mark");
        assertEquals(3, mark.stopBits);
        assertEquals(3, mark.parity);
        assertArrayEquals(defaults.characterSetList, mark.characterSetList);
        assertArrayEquals(defaults.characterSetCodeList, mark.characterSetCodeList);
        WpLineDisplayServiceInitParams space = parsed("Space");
        assertEquals(1, space.stopBits);
        assertEquals(4, space.parity);
        WpLineDisplayServiceInitParams configured = parsed("Configured");
        assertEquals(7, configured.dataBits);
        assertEquals(2, configured.parity);
        assertEquals(1, parsed("Odd").parity);
        assertEquals(0, parsed("OddLowercase").parity);
    }

    @Test
    public void createWindowValidation() throws Exception {
        enable("Display");
        int[][] illegal = {
            {2, 0, 1, 20, 1, 20}, {0, 20, 1, 1, 1, 1}, {1, 0, 2, 20, 2, 20}, {0, 0, 0, 20, 1, 20},
            {0, 5, 1, 16, 1, 16}, {0, 0, 1, 0, 1, 20}, {0, 0, 1, 20, 0, 20}, {0, 0, 1, 20, 1, 0},
            {0, 0, 2, 20, 1, 20}, {0, 0, 1, 20, 2, 21},
        };
        for (int[] a : illegal)
            assertError(JposConst.JPOS_E_ILLEGAL, () -> display.createWindow(a[0], a[1], a[2], a[3], a[4], a[5]));
        display.createWindow(0, 0, 2, 20, 1, 40);
        display.createWindow(0, 0, 1, 20, 4, 10);
        display.createWindow(1, 19, 1, 1, 1, 1);
        display.createWindow(0, 0, 1, 1, 1, 1);
        assertEquals(4, display.getCurrentWindow());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.createWindow(0, 0, 1, 1, 1, 1));
    }

    @Test
    public void blinkRateIsRoundedAndClamped() throws Exception {
        display.open("Display");
        display.setBlinkRate(1620);
        assertEquals(1600, display.getBlinkRate());
        display.setBlinkRate(10);
        assertEquals(50, display.getBlinkRate());
        display.setBlinkRate(20000);
        assertEquals(12750, display.getBlinkRate());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setBlinkRate(0));
    }

    @Test
    public void brightnessBoundaryAtTwenty() throws Exception {
        enable("Display");
        display.setDeviceBrightness(20);
        assertEquals("\u001b=\u0002\u001fX\u0001", sent());
        display.setDeviceBrightness(19);
        assertEquals("\u001b=\u0002\u000c", sent());
        display.setDeviceBrightness(0);
        assertEquals("", sent());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setDeviceBrightness(101));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setDeviceBrightness(-1));
    }

    @Test
    public void cursorTypeKeepsTheBlinkFlagOnUnderlineOnly() throws Exception {
        enable("Display");
        display.setCursorType(LineDisplayConst.DISP_CT_UNDERLINE | LineDisplayConst.DISP_CT_BLINK);
        assertEquals(LineDisplayConst.DISP_CT_UNDERLINE | LineDisplayConst.DISP_CT_BLINK, display.getCursorType());
        display.setCursorType(LineDisplayConst.DISP_CT_NONE | LineDisplayConst.DISP_CT_BLINK);
        assertEquals(LineDisplayConst.DISP_CT_NONE, display.getCursorType());
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorRow(-1));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setCursorColumn(-1));
    }

    @Test
    public void scrollUpAndDownShiftOrMoveTheViewport() throws Exception {
        enable("Display");
        display.displayText("A\r\nB", 0);
        sent();
        display.scrollText(LineDisplayConst.DISP_ST_UP, 1);
        assertEquals(window0(ROW_1 + NORMAL + "B" + times(19, '\u007f') + ROW_2 + BLANK_ROW), sent());
        display.scrollText(LineDisplayConst.DISP_ST_DOWN, 1);
        assertEquals(window0(ROW_1 + NORMAL + BLANK_ROW + ROW_2 + "B" + times(19, '\u007f')), sent());

        display.createWindow(0, 0, 1, 20, 3, 20);
        display.displayText("a\r\nb\r\nc", 0);
        sent();
        display.scrollText(LineDisplayConst.DISP_ST_UP, 5);
        assertEquals(commit(1, 1, 20, 1, ROW_1 + NORMAL + "c" + times(19, '\u007f')), sent());
        display.scrollText(LineDisplayConst.DISP_ST_DOWN, 1);
        assertEquals(commit(1, 1, 20, 1, ROW_1 + NORMAL + "b" + times(19, '\u007f')), sent());

        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.scrollText(LineDisplayConst.DISP_ST_UP, 0));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.scrollText(5, 1));
        display.setInterCharacterWait(10);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.scrollText(LineDisplayConst.DISP_ST_UP, 1));
    }

    @Test
    public void marqueeRules() throws Exception {
        enable("Display");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeType(LineDisplayConst.DISP_MT_INIT));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeFormat(LineDisplayConst.DISP_MF_PLACE));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeUnitWait(1));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeRepeatWait(1));
        display.createWindow(0, 0, 1, 20, 2, 20);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeType(LineDisplayConst.DISP_MT_LEFT));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeType(LineDisplayConst.DISP_MT_UP));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setMarqueeFormat(2));

        display.createWindow(0, 0, 1, 20, 1, 40);
        display.displayText("0123456789abcdefghij0123456789ABCDEFGHIJ", 0);
        display.setMarqueeType(LineDisplayConst.DISP_MT_INIT);
        display.setMarqueeFormat(LineDisplayConst.DISP_MF_PLACE);
        display.setMarqueeUnitWait(1);
        display.setMarqueeType(LineDisplayConst.DISP_MT_RIGHT);
        sentUntil(ROW_1 + NORMAL + times(19, '\u007f') + "J\u001bW");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.displayText("x", 0));
        assertError(JposConst.JPOS_E_ILLEGAL, display::clearText);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setInterCharacterWait(1));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.refreshWindow(2));
    }

    @Test
    public void characterSet897SelectsTheInternationalSet() throws Exception {
        enable("Display");
        display.setCharacterSet(897);
        display.displayText("A\uff71", 0);
        assertTrue(sent().contains("\u001bt\u0001\u001bR\u0008A\u00b1"));
    }

    @Test
    public void stateGuards() throws Exception {
        WpLineDisplayService service = new WpLineDisplayService(new WpLineDisplayServiceInitParams());
        assertError(JposConst.JPOS_E_CLOSED, () -> service.checkHealth(JposConst.JPOS_CH_INTERNAL));
        service.open("Display", null);
        assertError(JposConst.JPOS_E_ILLEGAL, () -> service.open("Display", null));
        assertError(JposConst.JPOS_E_NOTCLAIMED, () -> service.checkHealth(JposConst.JPOS_CH_INTERNAL));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> service.claim(-2));
        service.close();

        enable("Display");
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setPowerNotify(JposConst.JPOS_PN_ENABLED));
        assertError(JposConst.JPOS_E_ILLEGAL, () -> display.setScreenMode(0));
    }

    @Test
    public void aNewClaimRestartsTheServiceThread() throws Exception {
        display.open("Display");
        display.claim(1000);
        display.release();
        display.claim(1000);
        display.setDeviceEnabled(true);
        sent();
        display.setInterCharacterWait(20);
        display.displayText("TT", 0);
        sentUntil("\u001f$\u0002\u0001" + NORMAL + "T");
    }

    @Test
    public void eventsAreHeldWhileFrozenAndReportedAgainAfterAReenable() throws Exception {
        List<Integer> statuses = enableWithPowerNotify();
        waitUntil(() -> statuses.size() == 1);
        display.setFreezeEvents(true);
        assertTrue(DSR_OFF.createNewFile());
        waitUntil(() -> display.getPowerState() == JposConst.JPOS_PS_OFF_OFFLINE);
        Thread.sleep(100);
        assertEquals(1, statuses.size());
        display.setFreezeEvents(false);
        waitUntil(() -> statuses.size() == 2);
        assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, (int) statuses.get(1));

        display.setDeviceEnabled(false);
        assertEquals(JposConst.JPOS_PS_UNKNOWN, display.getPowerState());
        display.setDeviceEnabled(true);
        waitUntil(() -> statuses.size() == 3);
        assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, (int) statuses.get(2));
    }

    @Test
    public void interactiveHealthCheckRethrowsTheDisplaysError() throws Exception {
        enable("Display");
        assertTrue(DSR_OFF.createNewFile());
        clickLater("Display", "Close");
        assertError(JposConst.JPOS_E_OFFLINE, () -> display.checkHealth(JposConst.JPOS_CH_INTERACTIVE));
        assertEquals("Interactive HCheck: Error - The device is offline!", display.getCheckHealthText());
    }
}
