/*
 * Pairs a row with a column; enqueue uses it to record the cursor position.
 */
package wp.jpos;

class LineDisplayPosition {

   public int column;
   public int row;

   LineDisplayPosition(int row, int column) {
      this.column = column;
      this.row = row;
   }

}
