/*
 * Holds one display cell, with its character value, attribute and character set, and a modified
 * flag that setValue raises and setModified sets to any value.
 */
package wp.jpos;

class LineDisplayChar {

   public int attribute = 0;
   public int characterSet;
   public int value;

   public boolean isModified;

   public LineDisplayChar() {
      characterSet = 437;
      value = 127;
      isModified = false;
   }

   void setModified(boolean isModified) {
      this.isModified = isModified;
   }

   void setValue(int value, int attribute, int characterSet) {
      this.attribute = attribute;
      this.characterSet = characterSet;
      this.value = value;
      isModified = true;
   }

}
