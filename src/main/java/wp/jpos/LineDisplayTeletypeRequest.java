/*
 * Describes one queued text output: its bytes, its attribute and its start position, with a read
 * index starting at 0 and a state starting at OUTPUT_STATE.
 */
package wp.jpos;

class LineDisplayTeletypeRequest {

   public byte[] data;
   public int index;
   public int state;
   @SuppressWarnings("FieldMayBeFinal")
   public long waitStartTime;
   public int attribute;

   LineDisplayPosition pos;

   public static final int OUTPUT_STATE = 0;
   public static final int WAITING_STATE = 1;

   public LineDisplayTeletypeRequest(byte[] data, int attribute, LineDisplayPosition pos) {
      this.index = 0;
      this.state = OUTPUT_STATE;
      
      this.attribute = attribute;
      this.data = data;
      this.pos = pos;
   }

}
