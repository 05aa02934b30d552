/*
 * Implements a JavaPOS line display service that checks the open, claimed and enabled lifecycle on
 * each call and passes the real work to a LineDisplayServiceImpl created in open. Three fields
 * hold the lifecycle: state, claimed and deviceEnabled. The guards chain, so checkIfEnabled also
 * runs checkIfClaimed, which also runs checkIfOpened. Callers are expected to open, claim and then
 * enable before display calls, and close and release undo these steps by disabling first.
 * Capability getters return fixed values, and operations the device lacks throw JPOS_E_ILLEGAL
 * once the enabled check passes.
 */
package wp.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService111;

public class WpLineDisplayService implements LineDisplayService111 {

	/**
	 * Kept from the constructor and handed to each new LineDisplayServiceImpl built in open, so
	 * the same port and character set settings apply after every close and reopen.
	 */
	private WpLineDisplayServiceInitParams initParams;
	/**
	 * Null before the first open and again after close; forwarding methods call a guard first so
	 * that a closed service throws JPOS_E_CLOSED instead of reaching this field.
	 */
	private LineDisplayServiceImpl impl;
	/**
	 * Holds the result of the last checkHealth; it starts empty and neither open nor close resets
	 * it.
	 */
	private String checkHealthText = "";
	private boolean claimed;
	private boolean deviceEnabled;
	/**
	 * Only JPOS_S_CLOSED and JPOS_S_IDLE are ever assigned here, and checkIfOpened tests only for
	 * closed.
	 */
	private int state = JposConst.JPOS_S_CLOSED;

	private static final String DEVICE_SERVICE_DESCRIPTION = "xLineDisplay JavaPOS Service";

	private static final int GLYPH_HEIGHT = 7;

	private static final int GLYPH_WIDTH = 5;

	private static final String PHYSICAL_DEVICE_DESCRIPTION = "xLineDisplay";

	private static final String PHYSICAL_DEVICE_NAME = "xLineDisplay";

	private static final String CUSTOM_GLYPH_LIST = "20-FF";

	private static final String SCREEN_MODE_LIST = "2x20";

	/**
	 * Follows the JavaPOS encoding of major times 1000000 plus minor times 1000 plus build, so
	 * 1011000 reads as 1.11.0, matching the LineDisplayService111 interface.
	 */
	private static final int VERSION_NUMBER = 1011000;

	public WpLineDisplayService(WpLineDisplayServiceInitParams initParams)
	{
		this.initParams = initParams;
	}

	/**
	 * Internal level reports success without touching the device, external writes a message
	 * through the public clearText and displayText, interactive hands control to a dialog, and any
	 * other level leaves checkHealthText unchanged without error.
	 */
	@Override
	public void checkHealth(int p_nLevel) throws JposException
	{
		checkIfEnabled();

		switch (p_nLevel)
		{
		case JposConst.JPOS_CH_INTERNAL:
			checkHealthText = "Internal HCheck: Successful";
			break;

		case JposConst.JPOS_CH_EXTERNAL:
			// Set to the error text before writing, so if clearText or displayText throws,
			// getCheckHealthText still reports the failure.
			checkHealthText = "External HCheck: Error";
			clearText();
			displayText("External HCheck:\nSuccessful", LineDisplayConst.DISP_DT_NORMAL);
			checkHealthText = "External HCheck: Successful";
			break;

		case JposConst.JPOS_CH_INTERACTIVE:
			// The dialog receives this service so it can drive the display through the same
			// guarded methods.
			LineDisplayHealthCheckDialog dialog = new LineDisplayHealthCheckDialog(this);
			dialog.setVisible(true);
			// The result text is stored before any exception is rethrown, so getCheckHealthText
			// shows the dialog's outcome even when the check fails.
			checkHealthText = dialog.getResult();
			JposException je = dialog.getException();
			if (je != null)
			{
				throw je;
			}
			break;
		}
	}

	/**
	 * Throws JPOS_E_CLOSED or JPOS_E_NOTCLAIMED, whichever fails first.
	 */
	private void checkIfClaimed() throws JposException
	{
		checkIfOpened();
		if (!claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
	}

	/**
	 * Throws the first failing code in the order closed, not claimed, disabled.
	 */
	private void checkIfEnabled() throws JposException
	{
		checkIfClaimed();
		if (!deviceEnabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);
	}

	private void checkIfOpened() throws JposException
	{
		if (JposConst.JPOS_S_CLOSED == state)
			throw new JposException(JposConst.JPOS_E_CLOSED);
	}

	/**
	 * claimed becomes true only after impl.claim returns, so a timeout or failure that throws
	 * leaves the service unclaimed.
	 */
	@Override
	public void claim(int p_nTimeout) throws JposException
	{
		checkIfOpened();
		impl.claim(p_nTimeout);
		claimed = true;
	}

	/**
	 * Each unsupported operation still runs checkIfEnabled first, so a disabled or unclaimed
	 * device reports that error ahead of JPOS_E_ILLEGAL.
	 */
	@Override
	public void clearDescriptors() throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void clearText() throws JposException
	{
		checkIfEnabled();
		impl.clearText();
	}

	/**
	 * The disable and release steps run before impl is dropped because both call into impl;
	 * release would also disable, but the flag is already false by then.
	 */
	@Override
	public void close() throws JposException
	{
		checkIfOpened();
		if (deviceEnabled)
			setDeviceEnabled(false);

		if (claimed)
			release();

		// Dropping the reference means the next open builds a fresh LineDisplayServiceImpl with
		// new callbacks.
		impl = null;
		state = JposConst.JPOS_S_CLOSED;
	}

	@Override
	public void compareFirmwareVersion(String p_strFirmwareFileName, int[] p_pCompareResult) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapCompareFirmwareVersion is false!");
	}

	@Override
	public void createWindow(int p_nViewportRow, int p_nViewportColumn, int p_nViewportHeight, int p_nViewportWidth,
			int p_nWindowHeight, int p_nWindowWidth) throws JposException
	{
		checkIfEnabled();
		impl.createWindow(p_nViewportRow, p_nViewportColumn, p_nViewportHeight, p_nViewportWidth, p_nWindowHeight, p_nWindowWidth);
	}

	@Override
	public void defineGlyph(int p_nCode, byte[] p_bGlyphData) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void deleteInstance() throws JposException
	{
	}

	@Override
	public void destroyWindow() throws JposException
	{
		checkIfEnabled();
		impl.destroyWindow();
	}

	/**
	 * Needs only an open device, so direct commands can be sent before claim or enable.
	 */
	@Override
	public void directIO(int p_nCommand, int[] p_pData, Object p_pString) throws JposException
	{
		checkIfOpened();
		impl.directIO(p_nCommand, p_pData, p_pString);
	}

	@Override
	public void displayBitmap(String p_strFileName, int p_nWidth, int p_nAlignmentX, int p_nAlignmentY)
			throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void displayText(String p_strData, int p_nAttribute) throws JposException
	{
		checkIfEnabled();
		impl.displayText(p_strData, p_nAttribute);
	}

	/**
	 * Moves the cursor through the public setters and then writes; if setting the column throws,
	 * the row has already changed and no text is written.
	 */
	@Override
	public void displayTextAt(int p_nRow, int p_nColumn, String p_strData, int p_nAttribute) throws JposException
	{
		checkIfEnabled();
		// Row is set before column, and both setters only need the device open, while the enabled
		// check above covers the write.
		setCursorRow(p_nRow);
		setCursorColumn(p_nColumn);
		displayText(p_strData, p_nAttribute);
	}

	@Override
	public int getBlinkRate() throws JposException
	{
		checkIfOpened();
		return impl.getBlinkRate();
	}

	@Override
	public boolean getCapBitmap() throws JposException
	{
		checkIfOpened();
		// Matches displayBitmap and setBitmap, which throw JPOS_E_ILLEGAL.
		return false;
	}

	@Override
	public int getCapBlink() throws JposException
	{
		checkIfOpened();
		return LineDisplayConst.DISP_CB_BLINKALL;
	}

	@Override
	public boolean getCapBlinkRate() throws JposException
	{
		checkIfOpened();
		return true;
	}

	@Override
	public boolean getCapBrightness() throws JposException
	{
		checkIfOpened();
		return true;
	}

	@Override
	public int getCapCharacterSet() throws JposException
	{
		checkIfOpened();
		// Reported as a single fixed capability; the actual selectable sets come from impl through
		// getCharacterSetList.
		return LineDisplayConst.DISP_CCS_KANA;
	}

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public int getCapCursorType() throws JposException
	{
		checkIfOpened();
		// bit mask of the supported cursor types
		return LineDisplayConst.DISP_CCT_UNDERLINE | LineDisplayConst.DISP_CCT_BLINK;
	}

	@Override
	public boolean getCapCustomGlyph() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapDescriptors() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapHMarquee() throws JposException
	{
		checkIfOpened();
		return true;
	}

	@Override
	public boolean getCapICharWait() throws JposException
	{
		checkIfOpened();
		return true;
	}

	@Override
	public boolean getCapMapCharacterSet() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public int getCapPowerReporting() throws JposException
	{
		checkIfOpened();
		return JposConst.JPOS_PR_STANDARD;
	}

	@Override
	public int getCapReadBack() throws JposException
	{
		checkIfOpened();
		return LineDisplayConst.DISP_CRB_NONE;
	}

	@Override
	public int getCapReverse() throws JposException
	{
		checkIfOpened();
		return LineDisplayConst.DISP_CR_REVERSEEACH;
	}

	@Override
	public boolean getCapScreenMode() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public boolean getCapVMarquee() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public int getCharacterSet() throws JposException
	{
		// Unlike most property getters here, reading the character set requires the device
		// enabled, not just open.
		checkIfEnabled();
		return impl.getCharacterSet();
	}

	@Override
	public String getCharacterSetList() throws JposException
	{
		checkIfOpened();
		return impl.getCharacterSetList();
	}

	@Override
	public String getCheckHealthText() throws JposException
	{
		checkIfOpened();
		return checkHealthText;
	}

	@Override
	public boolean getClaimed() throws JposException
	{
		checkIfOpened();
		return claimed;
	}

	@Override
	public int getColumns() throws JposException
	{
		checkIfOpened();
		return impl.getColumns();
	}

	@Override
	public int getCurrentWindow() throws JposException
	{
		checkIfOpened();
		return impl.getCurrentWindow();
	}

	@Override
	public int getCursorColumn() throws JposException
	{
		checkIfOpened();
		return impl.getCursorColumn();
	}

	@Override
	public int getCursorRow() throws JposException
	{
		checkIfOpened();
		return impl.getCursorRow();
	}

	@Override
	public int getCursorType() throws JposException
	{
		checkIfOpened();
		return impl.getCursorType();
	}

	@Override
	public boolean getCursorUpdate() throws JposException
	{
		checkIfOpened();
		return impl.getCursorUpdate();
	}

	@Override
	public String getCustomGlyphList() throws JposException
	{
		checkIfOpened();
		return CUSTOM_GLYPH_LIST;
	}

	/**
	 * Brightness also requires the enabled state for both reading and writing.
	 */
	@Override
	public int getDeviceBrightness() throws JposException
	{
		checkIfEnabled();
		return impl.getDeviceBrightness();
	}

	@Override
	public int getDeviceColumns() throws JposException
	{
		checkIfOpened();
		return impl.getDeviceColumns();
	}

	@Override
	public int getDeviceDescriptors() throws JposException
	{
		checkIfOpened();
		// Descriptors are unsupported, so the count is fixed at zero to match setDescriptor and
		// clearDescriptors throwing.
		return 0;
	}

	@Override
	public boolean getDeviceEnabled() throws JposException
	{
		// Needs the claim, not just open, so an unclaimed caller gets JPOS_E_NOTCLAIMED instead of
		// false.
		checkIfClaimed();
		return deviceEnabled;
	}

	@Override
	public int getDeviceRows() throws JposException
	{
		checkIfOpened();
		return impl.getDeviceRows();
	}

	@Override
	public String getDeviceServiceDescription() throws JposException
	{
		checkIfOpened();
		return DEVICE_SERVICE_DESCRIPTION;
	}

	@Override
	public int getDeviceServiceVersion() throws JposException
	{
		checkIfOpened();
		return VERSION_NUMBER;
	}

	@Override
	public int getDeviceWindows() throws JposException
	{
		checkIfOpened();
		return impl.getDeviceWindows();
	}

	@Override
	public boolean getFreezeEvents() throws JposException
	{
		checkIfOpened();
		return impl.getFreezeEvents();
	}

	@Override
	public int getGlyphHeight() throws JposException
	{
		checkIfOpened();
		// Height in dots of the character matrix of this device
		return GLYPH_HEIGHT;
	}

	@Override
	public int getGlyphWidth() throws JposException
	{
		checkIfOpened();
		// Width in dots of the character matrix of this device
		return GLYPH_WIDTH;
	}

	@Override
	public int getInterCharacterWait() throws JposException
	{
		checkIfOpened();
		return impl.getInterCharacterWait();
	}

	@Override
	public boolean getMapCharacterSet() throws JposException
	{
		checkIfOpened();
		return false;
	}

	@Override
	public int getMarqueeFormat() throws JposException
	{
		checkIfOpened();
		return impl.getMarqueeFormat();
	}

	@Override
	public int getMarqueeRepeatWait() throws JposException
	{
		checkIfOpened();
		return impl.getMarqueeRepeatWait();
	}

	@Override
	public int getMarqueeType() throws JposException
	{
		checkIfOpened();
		return impl.getMarqueeType();
	}

	@Override
	public int getMarqueeUnitWait() throws JposException
	{
		checkIfOpened();
		return impl.getMarqueeUnitWait();
	}

	/**
	 * The display has no bitmap support, so both pixel extents are reported as zero.
	 */
	@Override
	public int getMaximumX() throws JposException
	{
		checkIfOpened();
		return 0;
	}

	@Override
	public int getMaximumY() throws JposException
	{
		checkIfOpened();
		return 0;
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException
	{
		checkIfOpened();
		return PHYSICAL_DEVICE_DESCRIPTION;
	}

	@Override
	public String getPhysicalDeviceName() throws JposException
	{
		checkIfOpened();
		return PHYSICAL_DEVICE_NAME;
	}

	@Override
	public int getPowerNotify() throws JposException
	{
		checkIfOpened();
		return impl.getPowerNotify();
	}

	@Override
	public int getPowerState() throws JposException
	{
		checkIfOpened();
		// Falls back to JPOS_PS_UNKNOWN when impl is null instead of forwarding.
		return impl != null ? impl.getPowerState() : JposConst.JPOS_PS_UNKNOWN;
	}

	@Override
	public int getRows() throws JposException
	{
		checkIfOpened();
		return impl.getRows();
	}

	@Override
	public int getScreenMode() throws JposException
	{
		// Always zero, the only value setScreenMode accepts, matching the single entry in
		// SCREEN_MODE_LIST.
		checkIfClaimed();
		return 0;
	}

	@Override
	public String getScreenModeList() throws JposException
	{
		checkIfOpened();
		return SCREEN_MODE_LIST;
	}

	/**
	 * Deliberately unguarded so callers can read JPOS_S_CLOSED on a closed service.
	 */
	@Override
	public int getState() throws JposException
	{
		return state;
	}

	/**
	 * A second open without close is rejected; otherwise the flags are reset and a new impl is
	 * wired to the caller's event callbacks.
	 */
	@Override
	public void open(String p_strLogicalDeviceName, EventCallbacks p_pEventCallbacks) throws JposException
	{
		if (state != JposConst.JPOS_S_CLOSED)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The control is already open!");

		// reset the state information
		claimed = false;
		deviceEnabled = false;
		state = JposConst.JPOS_S_IDLE;
		// Created last, after the state becomes idle.
		impl = new LineDisplayServiceImpl(initParams, p_pEventCallbacks);
	}

	@Override
	public void readCharacterAtCursor(int[] p_pCharacterData) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void refreshWindow(int p_nWindow) throws JposException
	{
		checkIfEnabled();
		impl.refreshWindow(p_nWindow);
	}

	/**
	 * The device is disabled before impl.release, and claimed is cleared only after impl.release
	 * returns, so a failed release keeps the claim.
	 */
	@Override
	public void release() throws JposException
	{
		checkIfClaimed();
		if (deviceEnabled)
			setDeviceEnabled(false);

		impl.release();
		claimed = false;
	}

	@Override
	public void resetStatistics(String p_strStatisticsBuffer) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false!");
	}

	@Override
	public void retrieveStatistics(String[] p_pStatisticsBuffer) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting is false!");
	}

	@Override
	public void scrollText(int p_nDirection, int p_nUnitsToScroll) throws JposException
	{
		checkIfEnabled();
		impl.scrollText(p_nDirection, p_nUnitsToScroll);
	}

	@Override
	public void setBitmap(int p_nBitmapNumber, String p_strFileName, int p_nWidth, int p_nAlignmentX, int p_nAlignmentY)
			throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void setBlinkRate(int p_nBlinkRate) throws JposException
	{
		// Blink rate, cursor, window, marquee and freeze settings only need the device open and go
		// straight to impl without being stored here.
		checkIfOpened();
		impl.setBlinkRate(p_nBlinkRate);
	}

	@Override
	public void setCharacterSet(int p_nCharacterSet) throws JposException
	{
		checkIfEnabled();
		impl.setCharacterSet(p_nCharacterSet);
	}

	@Override
	public void setCurrentWindow(int p_nCurrentWindow) throws JposException
	{
		checkIfOpened();
		impl.setCurrentWindow(p_nCurrentWindow);
	}

	@Override
	public void setCursorColumn(int p_nCursorColumn) throws JposException
	{
		checkIfOpened();
		impl.setCursorColumn(p_nCursorColumn);
	}

	@Override
	public void setCursorRow(int p_nCursorRow) throws JposException
	{
		checkIfOpened();
		impl.setCursorRow(p_nCursorRow);
	}

	@Override
	public void setCursorType(int p_nCursorType) throws JposException
	{
		checkIfOpened();
		impl.setCursorType(p_nCursorType);
	}

	@Override
	public void setCursorUpdate(boolean p_bCursorUpdate) throws JposException
	{
		checkIfOpened();
		impl.setCursorUpdate(p_bCursorUpdate);
	}

	@Override
	public void setDescriptor(int p_nDescriptor, int p_nAttribute) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void setDeviceBrightness(int p_nDeviceBrightness) throws JposException
	{
		checkIfEnabled();
		impl.setDeviceBrightness(p_nDeviceBrightness);
	}

	/**
	 * Setting the current value again returns early, so impl sees only real changes; deviceEnabled
	 * is updated only after impl.setDeviceEnabled succeeds.
	 */
	@Override
	public void setDeviceEnabled(boolean p_bDeviceEnabled) throws JposException
	{
		checkIfClaimed();
		if (p_bDeviceEnabled == deviceEnabled)
			return;

		impl.setDeviceEnabled(p_bDeviceEnabled);
		deviceEnabled = p_bDeviceEnabled;
	}

	@Override
	public void setFreezeEvents(boolean p_bFreezeEvents) throws JposException
	{
		checkIfOpened();
		impl.setFreezeEvents(p_bFreezeEvents);
	}

	@Override
	public void setInterCharacterWait(int p_nInterCharacterWaitMillis) throws JposException
	{
		checkIfOpened();
		impl.setInterCharacterWait(p_nInterCharacterWaitMillis);
	}

	@Override
	public void setMapCharacterSet(boolean p_bMapCharacterSet) throws JposException
	{
		checkIfOpened();
		// Opening is checked first, so a closed device reports JPOS_E_CLOSED ahead of
		// JPOS_E_ILLEGAL.
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "Not supported!");
	}

	@Override
	public void setMarqueeFormat(int p_nMarqueeFormat) throws JposException
	{
		checkIfOpened();
		impl.setMarqueeFormat(p_nMarqueeFormat);
	}

	@Override
	public void setMarqueeRepeatWait(int p_nMarqueeRepeatWaitMillis) throws JposException
	{
		checkIfOpened();
		impl.setMarqueeRepeatWait(p_nMarqueeRepeatWaitMillis);
	}

	@Override
	public void setMarqueeType(int p_nMarqueeType) throws JposException
	{
		checkIfOpened();
		impl.setMarqueeType(p_nMarqueeType);
	}

	@Override
	public void setMarqueeUnitWait(int p_nMarqueeUnitWaitMillis) throws JposException
	{
		checkIfOpened();
		impl.setMarqueeUnitWait(p_nMarqueeUnitWaitMillis);
	}

	/**
	 * Power notification can be changed only while the device is disabled; enabling first makes
	 * this throw.
	 */
	@Override
	public void setPowerNotify(int p_nPowerNotification) throws JposException
	{
		checkIfOpened();
		if (deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This property may only be changed while the device is disabled!");

		impl.setPowerNotify(p_nPowerNotification);
	}

	/**
	 * Requires a claimed but disabled device and accepts only mode 0; since only one mode exists,
	 * nothing is stored.
	 */
	@Override
	public void setScreenMode(int p_nScreenMode) throws JposException
	{
		checkIfClaimed();
		if (deviceEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is already enabled!");
		if (p_nScreenMode != 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The screen mode is illegal!");
	}

	@Override
	public void updateFirmware(String p_strFirmwareFileName) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapUpdateFirmware is false!");
	}

	@Override
	public void updateStatistics(String p_strStatisticsBuffer) throws JposException
	{
		checkIfEnabled();
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "CapStatisticsReporting or CapUpdateStatistics is false!");
	}

}
