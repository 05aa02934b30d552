/*
 * Models one display window, a text buffer of rows by columns cells seen through a viewport that
 * may be smaller, with cursor, marquee and teletype settings and a queue of pending teletype
 * requests. getMode works out how output is handled from marqueeType and interCharacterWait. If
 * the window and viewport match in size on a scroll axis, scrolling moves the buffer contents.
 * Otherwise it moves the rowMapping or columnMapping offset and marks every text cell modified.
 * The cell helpers take the buffer as a parameter, so the same code serves both text and
 * marqueeText, and setChar and getChar ignore positions outside the window.
 */
package wp.jpos;

import java.util.LinkedList;
import java.util.Queue;

import jpos.LineDisplayConst;

class LineDisplayWindow {

   @SuppressWarnings("FieldMayBeFinal")
   public int columns;
   /**
    * Horizontal offset of the viewport into the window; scrollText keeps it between 0 and columns
    * minus viewportWidth.
    */
   public int columnMapping;
   @SuppressWarnings("FieldMayBeFinal")
   public int rows;
   /**
    * Vertical offset of the viewport into the window; scrollText keeps it between 0 and rows minus
    * viewportHeight.
    */
   public int rowMapping;
   @SuppressWarnings("FieldMayBeFinal")
   public int viewportRow;
   @SuppressWarnings("FieldMayBeFinal")
   public int viewportColumn;
   @SuppressWarnings("FieldMayBeFinal")
   public int viewportHeight;
   @SuppressWarnings("FieldMayBeFinal")
   public int viewportWidth;
   @SuppressWarnings("FieldMayBeFinal")
   public int number;

   public int cursorColumn;
   public int cursorRow;
   public int cursorType;
   public boolean cursorUpdate;

   public int marqueeFormat;
   public int marqueeRepeatWait;
   public int marqueeState;
   public int marqueeStep;
   public int marqueeType;
   public int marqueeUnitWait;
   public long marqueeWaitStartTime;

   public int interCharacterWait;

   /**
    * Second buffer with the same size as text, filled with default cells by the constructor.
    */
   public LineDisplayChar[][] marqueeText;
   public LineDisplayChar[][] text;

   /**
    * Raw queue of LineDisplayTeletypeRequest objects added by enqueue; clearText empties it.
    */
   public Queue requests;
    
   /**
    * Values returned by getMode.
    */
   public static final int IMMEDIATE_MODE = 0;
   public static final int TELETYPE_MODE = 1;
   public static final int MARQUEE_INIT_MODE = 2;
   public static final int MARQUEE_ON_MODE = 3;

   /**
    * States for marqueeState, which starts at OUTPUT_STATE.
    */
   public static final int OUTPUT_STATE = 0;
   public static final int WAITING_STATE = 1;

    LineDisplayWindow(
            int viewportRow, 
            int viewportColumn, 
            int viewportHeight,
            int viewportWidth, 
            int windowHeight, 
            int windowWidth, 
            int number) {

        this.columnMapping = 0;
        this.cursorColumn = 0;
        this.cursorRow = 0;
        this.cursorType = 0;
        this.cursorUpdate = true;
        this.interCharacterWait = 0;
        this.marqueeFormat = 0;
        this.marqueeRepeatWait = 0;
        this.marqueeState = OUTPUT_STATE;
        this.marqueeStep = 0;
        this.marqueeType = 0;
        this.marqueeUnitWait = 0;
        this.requests = new LinkedList();
        this.rowMapping = 0;
        this.viewportColumn = viewportColumn;
        this.viewportRow = viewportRow;
        this.viewportHeight = viewportHeight;
        this.viewportWidth = viewportWidth;
        this.number = number;
        // Buffer size comes from the window dimensions, while the viewport dimensions set how much
        // of it shows.
        this.columns = windowWidth;
        this.rows = windowHeight;
        this.marqueeText = new LineDisplayChar[rows][columns];
        this.text = new LineDisplayChar[rows][columns];

        // Every cell gets its own default object (value 127, set 437), so getChar never returns
        // null for a position inside the window.
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                this.marqueeText[row][column] = new LineDisplayChar();
                this.text[row][column] = new LineDisplayChar();
            }
        }
    }

   /**
    * Resets both offsets, drops pending requests and fills every row of the given buffer with 127,
    * attribute 0 and set 437, which marks each cell modified.
    */
   public void clearText(LineDisplayChar[][] text) {

      columnMapping = 0;
      rowMapping = 0;

      requests.clear();

      for (int row = 0; row < rows; row++) {
         fillRow(text, row, 127);
      }
   }

   /**
    * Copies one column across all rows; fromColumn must lie inside the window, because getChar
    * returns null outside it and from would then be null.
    */
   public void copyColumn(LineDisplayChar[][] fromText, int fromColumn, LineDisplayChar[][] toText, int toColumn) {

      for (int row = 0; row < rows; row++) {
         LineDisplayChar from = getChar(fromText, row, fromColumn);
         setChar(toText, row, toColumn, from.value, from.attribute, from.characterSet);
      }
   }

   /**
    * Copies one row across all columns; fromRow must lie inside the window for the same reason.
    */
   public void copyRow(LineDisplayChar[][] fromText, int fromRow, LineDisplayChar[][] toText, int toRow) {

      for (int column = 0; column < columns; column++) {
         LineDisplayChar from = getChar(fromText, fromRow, column);
         setChar(toText, toRow, column, from.value, from.attribute, from.characterSet);
      }
   }

   public void enqueue(byte[] data, int attribute) {
      // Takes a fresh position from the current cursor, so later cursor moves do not shift where
      // this request starts.
      LineDisplayTeletypeRequest req = new LineDisplayTeletypeRequest(data, attribute, new LineDisplayPosition(cursorRow, cursorColumn));
      requests.add(req);
   }

   public void fillColumn(LineDisplayChar[][] text, int column, int value) {

      for (int row = 0; row < rows; row++) {
         // Uses attribute 0 and set 437, the same as a newly built LineDisplayChar.
         setChar(text, row, column, value, 0, 437);
      }
   }

   public void fillRow(LineDisplayChar[][] text, int row, int value) {

      for (int column = 0; column < columns; column++) {
         setChar(text, row, column, value, 0, 437);
      }
   }

   /**
    * Returns null for any position outside rows and columns.
    */
   public LineDisplayChar getChar(LineDisplayChar[][] text, int row, int column) {

      if (column < 0 || column >= columns || row < 0 || row >= rows) {
         return null;
      } else {
         return text[row][column];
      }
   }

   /**
    * With marqueeType DISP_MT_NONE, interCharacterWait 0 gives IMMEDIATE_MODE and 50 gives
    * TELETYPE_MODE; DISP_MT_INIT gives MARQUEE_INIT_MODE, and any other type gives
    * MARQUEE_ON_MODE.
    */
   public int getMode() {
      switch (marqueeType) {

         case LineDisplayConst.DISP_MT_NONE:
            return 0 == interCharacterWait ? IMMEDIATE_MODE : TELETYPE_MODE;

         case LineDisplayConst.DISP_MT_INIT:
            return MARQUEE_INIT_MODE;
      }
      return MARQUEE_ON_MODE;
   }

   public void scrollText(int direction, int units) {
      // An unknown direction falls through the switch and changes nothing.
      switch (direction) {
         case LineDisplayConst.DISP_ST_UP:

            if (rows == viewportHeight) {

                // Going top to bottom reads each source row before it is overwritten; with rows 4
                // and units 1, rows 0 to 2 take rows 1 to 3 and row 3 is filled with 127.
                for (int row = 0; row < rows; row++) {
                    int fromRow = row + units;

                    if (fromRow >= rows) {
                        fillRow(text, row, 127);
                    } else {
                        copyRow(text, fromRow, text, row);
                    }
                }
            } else {
                // With rows 6 and viewportHeight 2 the maximum is 4, so rowMapping 3 scrolled up
                // by 2 is clamped from 5 to 4.
                int maxRowMapping = rows - viewportHeight;
                rowMapping += units;
                if (rowMapping > maxRowMapping) {
                    rowMapping = maxRowMapping;
                }
                setAllCharsModified(true);
            }
            break;

         case LineDisplayConst.DISP_ST_DOWN:

             if (rows == viewportHeight) {

                 // Going bottom to top keeps each upper source row intact until it has been copied
                 // down.
                 for (int row = rows - 1; row >= 0; row--) {
                     int fromRow = row - units;
                     if (fromRow < 0) {
                         fillRow(text, row, 127);
                     } else {
                         copyRow(text, fromRow, text, row);
                     }
                 }
             } else {
                 rowMapping -= units;
                 if (rowMapping < 0) {
                     rowMapping = 0;
                 }
                 setAllCharsModified(true);
             }
            break;

         case LineDisplayConst.DISP_ST_LEFT:

            if (columns == viewportWidth) {
                // Going left to right reads each source column before it is overwritten, and
                // columns shifted in from past the right edge are filled with 127.
                for (int column = 0; column < columns; column++) {
                    int fromColumn = column + units;

                    if (fromColumn >= columns) {
                        fillColumn(text, column, 127);
                    } else {
                        copyColumn(text, fromColumn, text, column);
                    }
                }
            } else {
                int maxColumnMapping = columns - viewportWidth;
                columnMapping += units;
                if (columnMapping > maxColumnMapping) {
                    columnMapping = maxColumnMapping;
                }
                setAllCharsModified(true);
            }
            break;

         case LineDisplayConst.DISP_ST_RIGHT:
            
            if (columns == viewportWidth) {
                // Going right to left keeps each left source column intact until it has been
                // copied right.
                for (int column = columns - 1; column >= 0; column--) {
                    int fromColumn = column - units;
                    if (fromColumn < 0) {
                        fillColumn(text, column, 127);
                    } else {
                        copyColumn(text, fromColumn, text, column);
                    }
                }
            } else {
                columnMapping -= units;
                if (columnMapping < 0) {
                    columnMapping = 0;
                }
                setAllCharsModified(true);
            }
            break;
      }
   }

   /**
    * Writes outside the window are dropped without any error.
    */
   public void setChar(LineDisplayChar[][] text, int row, int column, int value, int attribute, int characterSet) {

      if (column < 0 || column >= columns || row < 0 || row >= rows) {
         return;
      } else {
         text[row][column].setValue(value, attribute, characterSet);
      }
   }

    /**
     * Touches only text and not marqueeText.
     */
    public void setAllCharsModified(boolean isModified) {
        
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                
                text[row][column].setModified(isModified);
            }
        }
    }
}
