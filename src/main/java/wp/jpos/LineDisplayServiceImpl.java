/*
 * Drives a two-row, twenty-column serial line display as a JavaPOS-style service. claim opens and
 * configures the serial port and starts a background thread running run; release stops that thread
 * and closes the port. Text and cursor operations build device command bytes in a
 * ByteArrayOutputStream and send them with writeToDevice. Each window's characters live in a
 * LineDisplayWindow, and commitWindow sends only the characters marked modified. The run loop
 * polls DSR for power changes, delivers queued status events unless they are frozen, and advances
 * teletype and marquee output. Most methods and each stage of run lock this object's monitor, and
 * the first setDeviceEnabled(true) after claim initializes the display.
 */
package wp.jpos;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Runnable so that the thread started by claim runs the polling loop in run.
 */
class LineDisplayServiceImpl implements Runnable {
  // Blink Rate Property
  // maximum = 255 * MINIMUM_BLINK_RATE.
  private static final int DEFAULT_BLINK_RATE = 1600;

  // CharacterSet Property.
  private static final int DEFAULT_CHARACTER_SET = 437;

  // DeviceBrightness Property.
  private static final int DEFAULT_DEVICE_BRIGHTNESS = 100;

  // Column/Row/Window Property.
  private static final int DEVICE_COLUMNS = 20;
  /**
   * Text positions are checked against these limits in createWindow; commitWindow adds one to
   * convert them to the device's 1-based coordinates.
   */
  private static final int DEVICE_ROWS = 2;
  /**
   * Windows 1 to DEVICE_WINDOWS can be created; window 0 always exists, so the windows array has
   * DEVICE_WINDOWS + 1 slots.
   */
  private static final int DEVICE_WINDOWS = 4;

  // Misc.
  private static final int MINIMUM_BLINK_RATE = 50;    // milliseconds.
  /**
   * 12750 = 255 * 50, so blinkDisplayScreen never needs more than one byte for the rate.
   */
  private static final int MAXIMUM_BLINK_RATE = 12750;  // milliseconds.

  // Blink Rate Property
  // maximum = 255 * MINIMUM_BLINK_RATE.
  private int blinkRate = DEFAULT_BLINK_RATE;

  // CharacterSet Property.
  private int characterSet;

  // CurrentWindow Property.
  private int currentWindow = 0;

  // DeviceBrightness Property.
  private int deviceBrightness;

  // DeviceEnabled Property.
  private boolean deviceEnabled = false;

  // Internal Use Associated.
  private EventCallbacks eventCallbacks;
  /**
   * Set by claim so that the next setDeviceEnabled(true) resets the defaults and initializes the
   * display once.
   */
  private boolean firstEnabled;
  /**
   * While true, run leaves queued events in place; they are delivered after it is cleared.
   */
  private boolean freezeEvents = false;
  private WpLineDisplayServiceInitParams initParams;
  /**
   * Tracks the blink state last sent by commitWindow, so that setBlinkRate resends the rate only
   * while the display blinks.
   */
  private boolean isDisplayBlinking = false;
  /**
   * Both out and port are assigned in claim and set to null by closePort.
   */
  private OutputStream out;
  /**
   * Filled by enqueueStatusUpdateEvent under the monitor and drained in order by run.
   */
  private Queue events = new LinkedList();
  private SerialPort port;

  // PowerNotify Property.
  private int powerNotify = JposConst.JPOS_PN_DISABLED;
  /**
   * Moved between UNKNOWN, ONLINE and OFF_OFFLINE by checkPowerState; disabling the device or
   * power notification resets it to UNKNOWN.
   */
  private int powerState = JposConst.JPOS_PS_UNKNOWN;

  /**
   * Volatile because run reads it without holding the monitor, while release writes it from
   * another thread.
   */
  private volatile boolean stopRunning = false;
  private Thread thread;
  /**
   * A null slot is free for createWindow; destroyWindow sets a slot back to null.
   */
  private LineDisplayWindow[] windows = new LineDisplayWindow[DEVICE_WINDOWS + 1];   // windows[0] is the default window.

  /**
   * Opens nothing; only window 0 is created, with its viewport and window both covering the full 2
   * by 20 device at row 0, column 0.
   */
  public LineDisplayServiceImpl(WpLineDisplayServiceInitParams initParams, EventCallbacks eventCallbacks) {
    this.initParams = initParams;
    this.eventCallbacks = eventCallbacks;

    // The default window.
    windows[0] = new LineDisplayWindow(0, 0, DEVICE_ROWS, DEVICE_COLUMNS, DEVICE_ROWS, DEVICE_COLUMNS, 0);
  }

  /**
   * The third byte is the rate in 50 ms units, so 0 turns blinking off and 1600 is sent as 32; the
   * rate must not exceed 12750 for the byte to hold it.
   */
  private void blinkDisplayScreen(ByteArrayOutputStream baos, int blinkRate) {
    baos.write(0x1f);
    baos.write('E');
    baos.write(blinkRate / MINIMUM_BLINK_RATE);
  }

  /**
   * Maps 0 to 100 onto levels 0 to 4; for example 59 gives 2 and 100 gives 5, which is capped to
   * 4. Callers pass only values of 20 or more, so the level sent is 1 to 4.
   */
  private void brightnessAdjustment(ByteArrayOutputStream baos, int brightness) {
    baos.write(0x1f);
    baos.write('X');
    int brightnessToWrite = brightness / 20;
    if (brightnessToWrite > 4) {
      brightnessToWrite = 4;
    }
    baos.write(brightnessToWrite);
  }

  /**
   * From UNKNOWN, one event is always queued, for ONLINE or OFF_OFFLINE depending on DSR; from a
   * known state, an event is queued only when DSR changes. run calls this while holding the
   * monitor, so the inner lock is re-entrant.
   */
  private void checkPowerState() {
    synchronized (this) {
      boolean dsr = port.isDSR();
      switch (powerState) {
        case JposConst.JPOS_PS_UNKNOWN:
          if (dsr) {
            powerState = JposConst.JPOS_PS_ONLINE;
          }
          else {
            powerState = JposConst.JPOS_PS_OFF_OFFLINE;
          }
          enqueueStatusUpdateEvent(powerState);
          break;
        case JposConst.JPOS_PS_ONLINE:
          if (!dsr) {
            powerState = JposConst.JPOS_PS_OFF_OFFLINE;
            enqueueStatusUpdateEvent(powerState);
          }
          break;
        case JposConst.JPOS_PS_OFF_OFFLINE:
          if (dsr) {
            powerState = JposConst.JPOS_PS_ONLINE;
            enqueueStatusUpdateEvent(powerState);
          }
          break;
      }
    }
  }

  /**
   * A timeout of -1 is accepted and passed unchanged to CommPortIdentifier.open; anything lower is
   * rejected before the port is touched.
   */
  public void claim(int timeout) throws JposException {
    if (timeout < -1) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "Timeout is invalid!");
    }

    boolean isFailed = true;
    try {
      CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(initParams.portName);
      port = (SerialPort) portId.open(this.getClass().getName(), timeout);
      port.setSerialPortParams(initParams.baudRate, initParams.dataBits, initParams.stopBits, initParams.parity);
      out = port.getOutputStream();

      // Reset on every claim, so the display is initialized again on the first enable after each
      // claim.
      firstEnabled = true;
      // Cleared so that a thread started after an earlier release does not exit on its first loop
      // check.
      stopRunning = false;
      thread = new Thread(this);
      // Started only after the port and its stream are ready, because run may write to the device
      // as soon as the device is enabled.
      thread.start();
      isFailed = false;
    }
    catch (IOException e) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "I/O exception!");
    }
    catch (NoSuchPortException e) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "No such port!");
    }
    catch (PortInUseException e) {
      throw new JposException(JposConst.JPOS_E_TIMEOUT, "The port is in use!");
    }
    catch (UnsupportedCommOperationException e) {
      throw new JposException(JposConst.JPOS_E_FAILURE, "Unsupported comm operation!");
    }
    finally {
      // Runs before the mapped JposException propagates, so a port that was opened but failed
      // configuration is closed again.
      if (isFailed) {
        closePort();
      }
    }
  }

  /**
   * Immediate and teletype windows are cleared and sent at once. A waiting marquee clears only its
   * staging buffer, marqueeText. A running marquee is rejected before the cursor is reset to 0,0.
   */
  public void clearText() throws JposException {
    synchronized (this) {
      LineDisplayWindow w = windows[currentWindow];
      switch (w.getMode()) {
        case LineDisplayWindow.IMMEDIATE_MODE:
        case LineDisplayWindow.TELETYPE_MODE:
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          selectDisplay(baos);
          w.clearText(w.text);
          commitWindow(baos, currentWindow);
          writeToDevice(baos);
          break;
        case LineDisplayWindow.MARQUEE_INIT_MODE:   // Marquee mode, waiting.
          w.clearText(w.marqueeText);
          break;
        case LineDisplayWindow.MARQUEE_ON_MODE:   // Marquee mode, running.
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode!");
      }
      w.cursorColumn = 0;
      w.cursorRow = 0;
    }
  }

  /**
   * Checks each field and sets it to null, so it can be called repeatedly, including from claim's
   * failure path and from release.
   */
  private void closePort() {
    if (out != null) {
      try {
        out.close();
      }
      catch (IOException ignored) {
      }
      out = null;
    }
    if (port != null) {
      port.close();
      port = null;
    }
  }

  /**
   * Sends 1 for any cursor type other than DISP_CT_NONE, so the blink flag that setCursorType adds
   * does not change the byte sent.
   */
  private void commitCursor() throws JposException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    selectDisplay(baos);
    switch (windows[currentWindow].cursorType) {
      case LineDisplayConst.DISP_CT_NONE:
        selectCursorDisplay(baos, 0);
        break;
      default:
        selectCursorDisplay(baos, 1);
        break;
    }
    writeToDevice(baos);
  }

  /**
   * Collects commands in a private buffer and appends them to the caller's buffer only when
   * deviceBrightness is at least 20. Modified flags are cleared even when the bytes are discarded,
   * which is why refreshWindows marks everything modified when output resumes.
   */
  private void commitWindow(ByteArrayOutputStream baos, int window) {
    ByteArrayOutputStream originalBaos = baos;
    baos = new ByteArrayOutputStream();

    LineDisplayWindow w = windows[window];

    // Converts to the device's 1-based range. For example, a viewport at row 1, column 5, height 1
    // and width 10 gives x1=6, y1=2, x2=15, y2=2.
    int x1 = w.viewportColumn + 1;
    int y1 = w.viewportRow + 1;
    int x2 = w.viewportColumn + w.viewportWidth;
    int y2 = w.viewportRow + w.viewportHeight;
    setWindowRange(baos, 1, x1, y1, x2, y2);

    // Only immediate mode reads the text buffer shifted by rowMapping and columnMapping; the other
    // modes show the buffer from row 0, column 0.
    boolean isImmediateMode = LineDisplayWindow.IMMEDIATE_MODE == w.getMode();

    LineDisplayChar lastChar = null;
    for (int viewportRow = w.viewportRow; viewportRow < w.viewportRow + w.viewportHeight; viewportRow++) {
      // A cursor move is emitted before the first modified character of each run in a row. An
      // unmodified character ends the run, so if columns 0-2 and 5 are modified, two moves are
      // sent.
      boolean toMoveCursor = true;

      int row = viewportRow - w.viewportRow;
      if (isImmediateMode) {
        row += w.rowMapping;
      }

      for (int viewportColumn = w.viewportColumn; viewportColumn < w.viewportColumn + w.viewportWidth; viewportColumn++) {
        int column = viewportColumn - w.viewportColumn;
        if (isImmediateMode) {
          column += w.columnMapping;
        }

        LineDisplayChar c = w.getChar(w.text, row, column);
        if (c.isModified) {
          if (toMoveCursor) {
            moveCursor(baos, viewportColumn + 1, viewportRow + 1);
            toMoveCursor = false;
          }

          boolean toOutputAttribute = false;
          boolean toOutputCharacterSet = false;

          // The first character sent in a commit always carries its attribute and character set.
          // Later characters send them only when they differ from the previously sent character,
          // even if that character was on an earlier row.
          if (null == lastChar) {
            toOutputAttribute = true;
            toOutputCharacterSet = true;
          }
          else {
            if (c.attribute != lastChar.attribute) {
              toOutputAttribute = true;
            }
            if (c.characterSet != lastChar.characterSet) {
              toOutputCharacterSet = true;
            }
          }

          if (toOutputAttribute) {
            boolean blink;
            boolean reverse;
            switch (c.attribute) {
              case LineDisplayConst.DISP_DT_BLINK:
                blink = true;
                reverse = false;
                break;
              case LineDisplayConst.DISP_DT_REVERSE:
                blink = false;
                reverse = true;
                break;
              case LineDisplayConst.DISP_DT_BLINK_REVERSE:
                blink = true;
                reverse = true;
                break;
              default:   // Normal.
                blink = false;
                reverse = false;
                break;
            }

            // Blinking applies to the whole screen, so a blink attribute sends the stored rate and
            // any other attribute sends 0.
            blinkDisplayScreen(baos, blink ? blinkRate : 0);
            isDisplayBlinking = blink;

            selectReverseCharacter(baos, reverse);
          }

          if (toOutputCharacterSet) {
            selectCharacterSet(baos, c.characterSet);
          }

          baos.write(c.value);

          // Once cleared, the character is skipped by later commits until it changes or a refresh
          // marks it modified again.
          c.setModified(false);
          lastChar = c;
        }
        else {
          toMoveCursor = true;
        }
      }
    }

    // The cancel form writes only the mode bytes; the zero coordinates are not sent.
    setWindowRange(baos, 0, 0, 0, 0, 0);

    if (deviceBrightness >= 20) {
      byte[] bytes = baos.toByteArray();

      originalBaos.write(bytes, 0, bytes.length);
    }
  }

  /**
   * Validates the viewport against the 2 by 20 device, then the window size. For example, a
   * viewport of 1 by 10 with a window of 1 by 40 passes, while a 2 by 40 window on that viewport
   * fails because it is larger in both directions. The lowest free slot from 1 upward is used and
   * becomes current.
   */
  public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth)
      throws JposException {
    // To check viewport row & column value.
    if ((viewportRow < 0) || (viewportRow >= DEVICE_ROWS)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport row is invalid!");
    }
    if ((viewportColumn < 0) || (viewportColumn >= DEVICE_COLUMNS)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport column is invalid!");
    }

    // To check viewport height & width value.
    if ((viewportHeight <= 0) || (viewportRow + viewportHeight > DEVICE_ROWS)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport height is invalid!");
    }
    if ((viewportWidth <= 0) || (viewportColumn + viewportWidth > DEVICE_COLUMNS)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The viewport width is invalid!");
    }

    // To check window height & width value.
    if (windowHeight <= 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window height is invalid!");
    }
    if (windowWidth <= 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window width is invalid!");
    }

    // A window must be at least as large as the viewport.
    if (windowHeight * windowWidth < viewportHeight * viewportWidth) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window size must be at least as large as the viewport size!");
    }

    // Programmer should not create large windows bigger in both directions than the viewport size.
    if ((windowHeight > viewportHeight) && (windowWidth > viewportWidth)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window size may only be larger than the viewport size in one direction!");
    }

    boolean found = false;
    synchronized (this) {
      for (int i = 1; i <= DEVICE_WINDOWS; i++) {
        if (null == windows[i]) {
          windows[i] = new LineDisplayWindow(viewportRow, viewportColumn, viewportHeight, viewportWidth, windowHeight, windowWidth, i);
          // Makes the new window current, which also sends its cursor state, so the port must
          // already be claimed.
          setCurrentWindow(i);
          found = true;
          break;
        }
      }
    }

    // Checked after the lock is released; the exception reports that all DEVICE_WINDOWS slots are
    // taken.
    if (!found) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "All available windows are already in use!");
    }
  }

  /**
   * Frees the slot and makes window 0 current again, which sends window 0's cursor state; the
   * characters already on the display are left in place.
   */
  public void destroyWindow() throws JposException {
    synchronized (this) {
      if (0 == currentWindow) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Window 0 may not be destroyed!");
      }
      windows[currentWindow] = null;
      setCurrentWindow(0);
    }
  }

  /**
   * Only DISP_DI_OUTPUT is accepted. obj must be a byte array, data is not read, and the bytes are
   * sent as given without the selectDisplay prefix.
   */
  public void directIO(int command, int[] data, Object obj) throws JposException {
    synchronized (this) {
      switch (command) {
        case WpLineDisplayConst.DISP_DI_OUTPUT: {   // Raw bytes to the device.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          byte[] bytes = (byte[]) obj;

          baos.write(bytes, 0, bytes.length);
          writeToDevice(baos);
          break;
        }
        default:
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid!");
      }
    }
  }

  /**
   * Converts the string using the code page whose index in characterSetList matches characterSet;
   * an unsupported encoding returns quietly with nothing displayed. The cursor is copied into pos,
   * advanced by the private displayText, and written back only when cursorUpdate is set.
   */
  public void displayText(String data, int attribute) throws JposException {
    synchronized (this) {
      LineDisplayWindow w = windows[currentWindow];
      LineDisplayPosition pos = new LineDisplayPosition(w.cursorRow, w.cursorColumn);
      byte[] bytes;

      try {
        int codePage = findCharacterSetListIndex(characterSet);
        bytes = data.getBytes(initParams.codePageName[codePage]);
      }
      catch (UnsupportedEncodingException ex) {
        return;
      }

      switch (w.getMode()) {
        case LineDisplayWindow.IMMEDIATE_MODE: {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          selectDisplay(baos);
          displayText(bytes, 0, bytes.length, attribute, w, w.text, pos, false);
          commitWindow(baos, currentWindow);
          writeToDevice(baos);
          break;
        }
        case LineDisplayWindow.TELETYPE_MODE:
          // Teletype output is queued for run to draw one byte at a time. The read-only pass below
          // moves pos to the end position without touching the buffer, so the cursor properties
          // reflect the end at once.
          w.enqueue(bytes, attribute);
          displayText(bytes, 0, bytes.length, attribute, w, w.text, pos, true);
          break;
        case LineDisplayWindow.MARQUEE_INIT_MODE:   // Marquee mode, waiting.
          displayText(bytes, 0, bytes.length, attribute, w, w.marqueeText, pos, false);
          break;
        case LineDisplayWindow.MARQUEE_ON_MODE:   // Marquee mode, running.
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee On Mode!");
      }

      if (w.cursorUpdate) {
        w.cursorColumn = pos.column;
        w.cursorRow = pos.row;
      }
    }
  }

  /**
   * Handles at most count bytes starting at index. A carriage return sets column 0, and a line
   * feed sets column to w.columns, so the next printable byte wraps. For example, "\r\n" followed
   * by "A" puts A at column 0 of the next row. At the last row, a wrap scrolls the buffer up one
   * row and fills the last row with 127.
   */
  private void displayText(byte[] bytes, int index, int count, int attribute, LineDisplayWindow w, LineDisplayChar[][] text, LineDisplayPosition pos,
                           boolean readOnly) {
    while ((index < bytes.length) && (count > 0)) {
      if (0x0d == bytes[index]) {   // Carriage return.
        pos.column = 0;
      }
      else if (0x0a == bytes[index]) {   // Line feed.
        pos.column = w.columns;
      }
      else {   // Printable character.
        // For example, in a 20-column window at row 0, column 19, "AB" puts A at column 19, which
        // moves the column to 20; B then wraps to row 1, column 0.
        if (pos.column == w.columns) {
          pos.column = 0;

          if (pos.row == w.rows - 1) {
            // In read-only mode, only pos moves; at the last row it stays on that row because
            // nothing scrolls.
            if (!readOnly) {
              for (int row = 0; row < w.rows; row++) {
                int fromRow = row + 1;
                if (fromRow >= w.rows) {
                  w.fillRow(text, row, 127);
                }
                else {
                  w.copyRow(text, fromRow, text, row);
                }
              }
            }
          }
          else {
            pos.row++;
          }
        }

        if (!readOnly) {
          w.setChar(text, pos.row, pos.column, bytes[index], attribute, characterSet);
        }

        pos.column++;
      }

      index++;
      count--;
    }
  }

  /**
   * Events raised while the device is disabled are dropped rather than queued.
   */
  private void enqueueStatusUpdateEvent(int status) {
    if (deviceEnabled) {
      events.add(new StatusUpdateEvent(eventCallbacks.getEventSource(), status));
    }
  }

  public int getBlinkRate() {
    synchronized (this) {
      return blinkRate;
    }
  }

  public int getCharacterSet() {
    synchronized (this) {
      return characterSet;
    }
  }

  /**
   * Joins the configured sets in list order, so a list of 437 and 850 gives "437,850".
   */
  public String getCharacterSetList() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < initParams.characterSetList.length; i++) {
      sb.append(initParams.characterSetList[i]);
      if (i != initParams.characterSetList.length - 1) {
        sb.append(',');
      }
    }
    return sb.toString();
  }

  /**
   * Returns the current window's width, which may be larger than DEVICE_COLUMNS; getDeviceColumns
   * returns the fixed device width.
   */
  public int getColumns() {
    synchronized (this) {
      return windows[currentWindow].columns;
    }
  }

  public int getCurrentWindow() {
    synchronized (this) {
      return currentWindow;
    }
  }

  public int getCursorColumn() {
    synchronized (this) {
      return windows[currentWindow].cursorColumn;
    }
  }

  public int getCursorRow() {
    synchronized (this) {
      return windows[currentWindow].cursorRow;
    }
  }

  public int getCursorType() {
    synchronized (this) {
      return windows[currentWindow].cursorType;
    }
  }

  public boolean getCursorUpdate() {
    synchronized (this) {
      return windows[currentWindow].cursorUpdate;
    }
  }

  public int getDeviceBrightness() {
    synchronized (this) {
      return deviceBrightness;
    }
  }

  public int getDeviceColumns() {
    return DEVICE_COLUMNS;
  }

  public int getDeviceRows() {
    return DEVICE_ROWS;
  }

  public int getDeviceWindows() {
    return DEVICE_WINDOWS;
  }

  /**
   * Returns the first matching index, or -1. The same index selects entries in codePageName and
   * characterSetCodeList, so those arrays must line up with characterSetList.
   */
  private int findCharacterSetListIndex(int characterSet) {
    int result = -1;

    for (int i = 0; i < initParams.characterSetList.length; i++) {
      if (initParams.characterSetList[i] == characterSet) {
        result = i;
        break;
      }
    }

    return result;
  }

  public boolean getFreezeEvents() {
    synchronized (this) {
      return freezeEvents;
    }
  }

  public int getInterCharacterWait() {
    synchronized (this) {
      return windows[currentWindow].interCharacterWait;
    }
  }

  public int getMarqueeFormat() {
    synchronized (this) {
      return windows[currentWindow].marqueeFormat;
    }
  }

  public int getMarqueeRepeatWait() {
    synchronized (this) {
      return windows[currentWindow].marqueeRepeatWait;
    }
  }

  public int getMarqueeType() {
    synchronized (this) {
      return windows[currentWindow].marqueeType;
    }
  }

  public int getMarqueeUnitWait() {
    synchronized (this) {
      return windows[currentWindow].marqueeUnitWait;
    }
  }

  public int getPowerNotify() {
    synchronized (this) {
      return powerNotify;
    }
  }

  public int getPowerState() {
    synchronized (this) {
      return powerState;
    }
  }

  public int getRows() {
    synchronized (this) {
      return windows[currentWindow].rows;
    }
  }

  /**
   * Sent only during the first enable after a claim, before the brightness and cursor settings
   * that follow it.
   */
  private void initializeDisplay(ByteArrayOutputStream baos) {
    baos.write(0x1b);
    baos.write('@');
  }

  /**
   * x is the 1-based column and y the 1-based row, each sent as a single byte.
   */
  public void moveCursor(ByteArrayOutputStream baos, int x, int y) {
    baos.write(0x1f);
    baos.write('$');
    baos.write(x);
    baos.write(y);
  }

  /**
   * Called about once per millisecond from run with the monitor held. In teletype mode, the head
   * request alternates between drawing one byte and waiting interCharacterWait ms, so a 5-byte
   * request takes at least five waits and is removed only after the wait that follows its last
   * byte. Requests in one window run strictly in order.
   */
  private void processWindow(LineDisplayWindow w) throws JposException {
    switch (w.getMode()) {
      case LineDisplayWindow.TELETYPE_MODE: {
        LineDisplayTeletypeRequest req = (LineDisplayTeletypeRequest) w.requests.peek();
        if (null == req) {
          break;
        }

          switch (req.state) {
              case LineDisplayTeletypeRequest.OUTPUT_STATE: {   // Display the next character.
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();

                  selectDisplay(baos);
                  displayText(req.data, req.index, 1, req.attribute, w, w.text, req.pos, false);
                  commitWindow(baos, w.number);
                  writeToDevice(baos);

                  req.index++;
                  req.waitStartTime = System.currentTimeMillis();
                  req.state = LineDisplayTeletypeRequest.WAITING_STATE;
                  break;
              }
              case LineDisplayTeletypeRequest.WAITING_STATE:   // Wait between characters.
                  if ((System.currentTimeMillis() - req.waitStartTime) >= w.interCharacterWait) {
                      if (req.index >= req.data.length) {
                          w.requests.remove();
                      } else {
                          req.state = LineDisplayTeletypeRequest.OUTPUT_STATE;
                      }
                  }
                  break;
          }
        break;
      }
      case LineDisplayWindow.MARQUEE_ON_MODE: {   // Marquee mode, running.
        processWindowMarqueeOnMode(w);
        break;
      }
    }
  }

  /**
   * Each output step fills the viewport from marqueeText and sends it, then waits before moving to
   * the next step. Steps run from 0 to columns-1 and then wrap to 0. Viewport column c shows
   * marquee column marqueeColumnBegin + c; any column outside the display range is blanked.
   */
  private void processWindowMarqueeOnMode(LineDisplayWindow w) throws JposException {
    switch (w.marqueeState) {
      case LineDisplayWindow.OUTPUT_STATE: {   // Display the current step.
        int marqueeColumnDisplayBegin;
        int marqueeColumnDisplayEnd;
        int marqueeColumnBegin;

        // In place format, early steps reveal text without shifting it. For left with a window of
        // 40 columns and a viewport of 20, step 3 shows marquee columns 0-3 in viewport columns
        // 0-3. For right, step 0 shows only column 39 in viewport column 19. From step 20 on, it
        // scrolls like walk.
        if (LineDisplayConst.DISP_MF_PLACE == w.marqueeFormat) {
          if (w.marqueeStep < w.viewportWidth) {   // Don't need to wrap.
            if (LineDisplayConst.DISP_MT_LEFT == w.marqueeType) {
              marqueeColumnDisplayBegin = 0;
              marqueeColumnDisplayEnd = w.marqueeStep + 1;
              marqueeColumnBegin = 0;
            }
            else {
              marqueeColumnDisplayBegin = w.columns - w.marqueeStep - 1;
              marqueeColumnDisplayEnd = w.columns;
              marqueeColumnBegin = w.columns - w.viewportWidth;
            }
          }
          else {   // Need to wrap.
            marqueeColumnDisplayBegin = 0;
            marqueeColumnDisplayEnd = w.columns;

            if (LineDisplayConst.DISP_MT_LEFT == w.marqueeType) {
              marqueeColumnBegin = w.marqueeStep - w.viewportWidth + 1;
            }
            else {
              marqueeColumnBegin = w.columns - w.marqueeStep - 1;
            }
          }
        }
        else {
          // In walk format with left, 40 columns and a viewport of 20: step 0 gives a begin of
          // -19, so only marquee column 0 appears, at viewport column 19. Step 39 shows columns
          // 20-39. Right starts at 39 and enters from the left edge.
          marqueeColumnDisplayBegin = 0;
          marqueeColumnDisplayEnd = w.columns;

          if (LineDisplayConst.DISP_MT_LEFT == w.marqueeType) {
            marqueeColumnBegin = w.marqueeStep - w.viewportWidth + 1;
          }
          else {
            marqueeColumnBegin = w.columns - w.marqueeStep - 1;
          }
        }

        for (int row = 0; row < w.viewportHeight; row++) {
          int marqueeColumn = marqueeColumnBegin;
          int column = 0;

          while (column < w.viewportWidth) {
            if ((marqueeColumn < marqueeColumnDisplayBegin) || (marqueeColumn >= marqueeColumnDisplayEnd)) {
              // Blank cells get attribute 0 and character set 437, the same value as
              // DEFAULT_CHARACTER_SET.
              w.setChar(w.text, row, column, 127, 0, 437);
            }
            else {
              LineDisplayChar fromChar = w.getChar(w.marqueeText, row, marqueeColumn);
              w.setChar(w.text, row, column, fromChar.value, fromChar.attribute, fromChar.characterSet);
            }

            column++;
            marqueeColumn++;
          }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        selectDisplay(baos);
        commitWindow(baos, w.number);
        writeToDevice(baos);

        w.marqueeWaitStartTime = System.currentTimeMillis();
        w.marqueeState = LineDisplayWindow.WAITING_STATE;
        break;
      }
      case LineDisplayWindow.WAITING_STATE:   // Wait before the next step.
        int marqueeWait;
        // After the last step, the pause is marqueeRepeatWait before the cycle restarts; every
        // other step waits marqueeUnitWait.
        if (w.marqueeStep == w.columns - 1) {   // The last step.
          marqueeWait = w.marqueeRepeatWait;
        }
        else {
          marqueeWait = w.marqueeUnitWait;
        }

        if ((System.currentTimeMillis() - w.marqueeWaitStartTime) >= marqueeWait) {
          w.marqueeStep++;
          if (w.marqueeStep == w.columns) {
            w.marqueeStep = 0;
          }
          w.marqueeState = LineDisplayWindow.OUTPUT_STATE;
        }
        break;
    }
  }

  /**
   * Also makes the window current, then marks every character modified so the whole window is sent
   * again; a running marquee is rejected.
   */
  public void refreshWindow(int window) throws JposException {
    synchronized (this) {
      if ((window < 0)
          || (window > DEVICE_WINDOWS)
          || (null == windows[window])
          || (LineDisplayWindow.MARQUEE_ON_MODE == windows[window].getMode())) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The window is invalid or has not been created, or in Marquee On Mode!");
      }
      LineDisplayWindow w = windows[window];

      setCurrentWindow(window);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      selectDisplay(baos);
      w.setAllCharsModified(true);
      commitWindow(baos, window);
      writeToDevice(baos);
    }
  }

  /**
   * Used when brightness crosses 20. Going below sends only 0x0c. Going above resends every
   * existing window in index order, so where windows overlap, the higher-numbered window ends up
   * on top.
   */
  private void refreshWindows(ByteArrayOutputStream baos) {
    if (deviceBrightness < 20) {
      baos.write(0x0c);
    }
    else {
      for (int i = 0; i <= DEVICE_WINDOWS; i++) {
        LineDisplayWindow w = windows[i];
        if (w != null) {
          w.setAllCharsModified(true);
          commitWindow(baos, w.number);
        }
      }
    }
  }

  /**
   * Not synchronized, so the loop can take the monitor while release waits for it. Joining before
   * closePort keeps the thread from writing after the port is closed. Clearing events stops stale
   * events from reaching the next claim.
   */
  public void release() {
    if (thread != null) {
      if (thread.isAlive()) {
        stopRunning = true;
        try {
          thread.join();
        }
        catch (InterruptedException ignored) {
        }
      }
      thread = null;
    }
    closePort();
    events.clear();
  }

  /**
   * Each pass takes the monitor in three separate sections so that callers can interleave between
   * them. Events are fired on this thread with the monitor held. Exceptions from a window, such as
   * an offline error from writeToDevice, are swallowed so the loop keeps running. The 1 ms sleep
   * sets the polling interval, so waits last at least their configured time.
   */
  public void run() {
    while (!stopRunning) {
      synchronized (this) {
        if (deviceEnabled && (JposConst.JPOS_PN_ENABLED == powerNotify)) {
          checkPowerState();
        }
      }

      synchronized (this) {
        while (!events.isEmpty() && !freezeEvents) {
          eventCallbacks.fireStatusUpdateEvent((StatusUpdateEvent) events.remove());
        }
      }

      synchronized (this) {
        if (deviceEnabled) {
          for (int i = 0; i <= DEVICE_WINDOWS; i++) {
            LineDisplayWindow w = windows[i];
            if (w != null) {
              try {
                processWindow(w);
              }
              catch (Exception ignored) {
              }
            }
          }
        }
      }

      try {
        Thread.sleep(1);
      }
      catch (InterruptedException ignored) {
      }
    }
  }

  /**
   * Units and direction are checked before locking. Only immediate mode can scroll; w.scrollText
   * shifts the buffer, and commitWindow sends the characters that changed.
   */
  public void scrollText(int direction, int units) throws JposException {
    switch (direction) {
      case LineDisplayConst.DISP_ST_UP:
      case LineDisplayConst.DISP_ST_DOWN:
      case LineDisplayConst.DISP_ST_LEFT:
      case LineDisplayConst.DISP_ST_RIGHT:
        if (units <= 0) {
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "The units is illegal!");
        }

        synchronized (this) {
          LineDisplayWindow w = windows[currentWindow];

          if (LineDisplayWindow.IMMEDIATE_MODE != w.getMode()) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Teletype Mode or Marquee Mode!");
          }

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          selectDisplay(baos);
          w.scrollText(direction, units);
          commitWindow(baos, w.number);
          writeToDevice(baos);
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The direction is illegal!");
    }
  }

  /**
   * An unlisted set writes nothing, so the device keeps the previous table. The table byte comes
   * from characterSetCodeList at the matching index, and the second command sends 8 only for set
   * 897 and 0 for all others.
   */
  private void selectCharacterSet(ByteArrayOutputStream baos, int characterSet) {
    int characterCodeTable;
    int internationalCharacterSet;

    int foundIndex = findCharacterSetListIndex(characterSet);
    if (-1 == foundIndex) {
      return;
    }

    characterCodeTable = initParams.characterSetCodeList[foundIndex];
    internationalCharacterSet = ((897 == characterSet) ? 8 : 0);

    baos.write(0x1b);
    baos.write('t');
    baos.write(characterCodeTable);
    baos.write(0x1b);
    baos.write('R');
    baos.write(internationalCharacterSet);
  }

  private void selectCursorDisplay(ByteArrayOutputStream baos, int cursor) {
    baos.write(0x1f);
    baos.write('C');
    baos.write(cursor);
  }

  /**
   * Starts every command batch built in this class, except the raw bytes sent by directIO.
   */
  private void selectDisplay(ByteArrayOutputStream baos) {
    baos.write(0x1b);
    baos.write('=');
    baos.write(2);
  }

  private void selectReverseCharacter(ByteArrayOutputStream baos, boolean reverse) {
    baos.write(0x1f);
    baos.write('r');
    baos.write((reverse ? 1 : 0));
  }

  /**
   * Rounds to the nearest multiple of 50 and clamps to 50-12750. For example, 1624 becomes 1649
   * and then 1600, 1625 becomes 1650, 10 becomes 0 and then 50, and 20000 becomes 12750. The
   * device is updated only while it blinks; otherwise the rate is stored for the next blink
   * commit.
   */
  public void setBlinkRate(int blinkRate) throws JposException {
    if (blinkRate <= 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The blink rate is invalid!");
    }

    blinkRate = blinkRate + (MINIMUM_BLINK_RATE / 2);
    blinkRate = blinkRate - (blinkRate % MINIMUM_BLINK_RATE);
    if (blinkRate > MAXIMUM_BLINK_RATE) {
      blinkRate = MAXIMUM_BLINK_RATE;
    }
    else if (blinkRate < MINIMUM_BLINK_RATE) {
      blinkRate = MINIMUM_BLINK_RATE;
    }

    synchronized (this) {
      if (isDisplayBlinking) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        selectDisplay(baos);
        blinkDisplayScreen(baos, blinkRate);
        writeToDevice(baos);
      }
      this.blinkRate = blinkRate;
    }
  }

  /**
   * Only sets in characterSetList are accepted. The change affects text displayed later;
   * characters already in the buffers keep their stored set.
   */
  public void setCharacterSet(int characterSet) throws JposException {
    int foundIndex = findCharacterSetListIndex(characterSet);
    if (-1 == foundIndex) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The character set is invalid!");
    }

    synchronized (this) {
      this.characterSet = characterSet;
    }
  }

  /**
   * Accepts only existing windows from 0 to DEVICE_WINDOWS, then sends the new window's cursor
   * state, which needs a claimed port.
   */
  public void setCurrentWindow(int currentWindow) throws JposException {
    synchronized (this) {
      if ((currentWindow < 0) || (currentWindow >= windows.length)
          || (null == windows[currentWindow])) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The new current window value is invalid!");
      }
      this.currentWindow = currentWindow;
      commitCursor();
    }
  }

  /**
   * Column may equal w.columns, the past-the-end position, which displayText treats as full so the
   * next character wraps; row must be strictly less than w.rows.
   */
  public void setCursorColumn(int cursorColumn) throws JposException {
    synchronized (this) {
      LineDisplayWindow w = windows[currentWindow];

      if ((cursorColumn < 0) || (cursorColumn > w.columns)) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The cursor column is invalid!");
      }
      w.cursorColumn = cursorColumn;
    }
  }

  public void setCursorRow(int cursorRow) throws JposException {
    synchronized (this) {
      LineDisplayWindow w = windows[currentWindow];

      if ((cursorRow < 0) || (cursorRow >= w.rows)) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The cursor row is invalid!");
      }
      w.cursorRow = cursorRow;
    }
  }

  public void setCursorType(int cursorType) throws JposException {
    synchronized (this) {
      // Strip the blink flag.
      cursorType = cursorType & 0xefffffff;
      switch (cursorType) {
        case LineDisplayConst.DISP_CT_NONE:
        case LineDisplayConst.DISP_CT_UNDERLINE:
        {
          if (LineDisplayConst.DISP_CT_NONE != cursorType) {   // Add blink.
            cursorType = cursorType | LineDisplayConst.DISP_CT_BLINK;
          }
          windows[currentWindow].cursorType = cursorType;
          commitCursor();
          break;
        }
        default:
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "CursorType is illegal!");
      }
    }
  }

  public void setCursorUpdate(boolean cursorUpdate) throws JposException {
    synchronized (this) {
      windows[currentWindow].cursorUpdate = cursorUpdate;
    }
  }

  /**
   * Crossing 20 in either direction triggers a refresh. For example, 50 to 10 sends only 0x0c, 10
   * to 50 resends all windows and then level 2, 50 to 80 sends only level 4, and 5 to 10 sends
   * nothing.
   */
  public void setDeviceBrightness(int deviceBrightness) throws JposException {
    if ((deviceBrightness < 0) || (deviceBrightness > 100)) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device brightness is invalid!");
    }

    synchronized (this) {
      boolean toRefreshWindows = false;

      if (this.deviceBrightness < 20) {   // If the current value is form feed mode.
        if (deviceBrightness >= 20) {   // If the new value is brightness adjustment mode.
          toRefreshWindows = true;
        }
      }
      else {    // If the current value is brightness adjustment mode.
        if (deviceBrightness < 20) {   // If the new value is form feed mode.
          toRefreshWindows = true;
        }
      }
      this.deviceBrightness = deviceBrightness;

      if ((deviceBrightness >= 20) || (toRefreshWindows)) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        selectDisplay(baos);
        if (toRefreshWindows) {
          refreshWindows(baos);
        }
        if (deviceBrightness >= 20) {
          brightnessAdjustment(baos, deviceBrightness);
        }
        writeToDevice(baos);
      }
    }
  }

  public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
    synchronized (this) {
      if (deviceEnabled) {
        // Only the first enable after a claim resets the character set and brightness. It then
        // initializes the device, stops blinking, sets the brightness, hides the cursor, and
        // clears and sends window 0. Later enables send nothing.
        if (firstEnabled) {
          characterSet = DEFAULT_CHARACTER_SET;
          deviceBrightness = DEFAULT_DEVICE_BRIGHTNESS;

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          selectDisplay(baos);
          initializeDisplay(baos);
          blinkDisplayScreen(baos, 0);
          brightnessAdjustment(baos, deviceBrightness);
          selectCursorDisplay(baos, 0);
          LineDisplayWindow w = windows[0];
          w.clearText(w.text);
          commitWindow(baos, 0);
          writeToDevice(baos);

          firstEnabled = false;
        }
      }
      else {
        // Resetting to UNKNOWN makes checkPowerState queue a fresh state event after the next
        // enable when power notification is on.
        powerState = JposConst.JPOS_PS_UNKNOWN;
      }
      // Stored last, so checkPowerState and window processing in run do not start until the
      // first-enable output above has been written.
      this.deviceEnabled = deviceEnabled;
    }
  }

  public void setFreezeEvents(boolean freezeEvents) {
    synchronized (this) {
      this.freezeEvents = freezeEvents;
    }
  }

  /**
   * Rejected in either marquee mode. Setting 0 immediately finishes every pending teletype request
   * of the current window, drawing each one's remaining bytes from req.index at req.pos and
   * sending them.
   */
  public void setInterCharacterWait(int interCharacterWait) throws JposException {
    if (interCharacterWait < 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The inter-character wait is invalid!");
    }
    synchronized (this) {
      LineDisplayWindow w = windows[currentWindow];
      int mode = w.getMode();

      if ((LineDisplayWindow.MARQUEE_INIT_MODE == mode)
          || (LineDisplayWindow.MARQUEE_ON_MODE == mode)) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "In Marquee Mode!");
      }
      w.interCharacterWait = interCharacterWait;
      if (0 == w.interCharacterWait) {
        while (!w.requests.isEmpty()) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          selectDisplay(baos);
          LineDisplayTeletypeRequest req = (LineDisplayTeletypeRequest) w.requests.remove();
          displayText(req.data, req.index, req.data.length - req.index, req.attribute, w, w.text, req.pos, false);
          commitWindow(baos, w.number);
          writeToDevice(baos);
        }
      }
    }
  }

  /**
   * Marquee settings require a current window other than 0, because window 0 cannot hold a
   * marquee.
   */
  public void setMarqueeFormat(int marqueeFormat) throws JposException {
    switch (marqueeFormat) {
      case LineDisplayConst.DISP_MF_WALK:
      case LineDisplayConst.DISP_MF_PLACE:
        synchronized (this) {
          if (0 == currentWindow) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation cannot be performed when current window is 0!");
          }

          windows[currentWindow].marqueeFormat = marqueeFormat;
        }
        break;
      default:
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee format is invalid!");
    }
  }

  public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException {
    if (marqueeRepeatWait < 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee repeat wait is invalid!");
    }
    synchronized (this) {
      if (0 == currentWindow) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation cannot be performed when current window is 0!");
      }
      windows[currentWindow].marqueeRepeatWait = marqueeRepeatWait;
    }
  }

  public void setMarqueeType(int marqueeType) throws JposException {
    synchronized (this) {
      if (0 == currentWindow) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation cannot be performed when current window is 0!");
      }
      LineDisplayWindow w = windows[currentWindow];

      // Setting the same type again has no effect, so the INIT handling below runs only on a
      // change.
      if (marqueeType == w.marqueeType) {
        return;
      }

      switch (marqueeType) {
        case LineDisplayConst.DISP_MT_NONE:
          break;
        case LineDisplayConst.DISP_MT_LEFT:
        case LineDisplayConst.DISP_MT_RIGHT:
          // Scrolling needs a window wider than its viewport, so there is something to move
          // through the viewport.
          if (w.columns <= w.viewportWidth) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Window width must be greater than viewport width!");
          }
          break;
        case LineDisplayConst.DISP_MT_INIT:
          // Moving from NONE to INIT copies the visible text rows into marqueeText as the starting
          // content. Moving from a running type to INIT resets the animation to step 0 in the
          // output state.
          if (LineDisplayConst.DISP_MT_NONE == w.marqueeType) {
            for (int row = 0; row < w.rows; row++) {
              w.copyRow(w.text, row, w.marqueeText, row);
            }
          }
          else {
            w.marqueeStep = 0;
            w.marqueeState = LineDisplayWindow.OUTPUT_STATE;
          }
          break;
        default:
          throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee type is invalid!");
      }
      w.marqueeType = marqueeType;
    }
  }

  public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException {
    if (marqueeUnitWait < 0) {
      throw new JposException(JposConst.JPOS_E_ILLEGAL, "The marquee unit wait is invalid!");
    }
    synchronized (this) {
      if (0 == currentWindow) {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "This operation cannot be performed when current window is 0!");
      }
      windows[currentWindow].marqueeUnitWait = marqueeUnitWait;
    }
  }

  /**
   * Any value is stored as given; disabling also resets the power state, so enabling again reports
   * the current state anew.
   */
  public void setPowerNotify(int powerNotify) {
    synchronized (this) {
      if (JposConst.JPOS_PN_DISABLED == powerNotify) {
        powerState = JposConst.JPOS_PS_UNKNOWN;
      }
      this.powerNotify = powerNotify;
    }
  }

  /**
   * The set form sends the 1-based corners x1,y1 and x2,y2; the cancel form (setOrCancel 0) ends
   * after its fourth byte.
   */
  private void setWindowRange(ByteArrayOutputStream baos, int setOrCancel, int x1, int y1, int x2, int y2) {
    baos.write(0x1b);
    baos.write('W');
    baos.write(1);
    baos.write(setOrCancel);
    if (1 == setOrCancel) {
      baos.write(x1);
      baos.write(y1);
      baos.write(x2);
      baos.write(y2);
    }
  }

  /**
   * A low DSR raises OFFLINE with nothing written. Otherwise the whole buffer goes to the port
   * stream in one writeTo; the port must have been opened by claim.
   */
  public void writeToDevice(ByteArrayOutputStream baos) throws JposException {
    synchronized (this) {
      if (!port.isDSR()) {
        throw new JposException(JposConst.JPOS_E_OFFLINE, "The device is offline!");
      }

      try {
        baos.writeTo(out);
        baos.flush();
      }
      catch (IOException e) {
        throw new JposException(JposConst.JPOS_E_FAILURE, "I/O exception!");
      }
    }
  }
}
