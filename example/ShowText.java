import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;

/**
 * The POS application's part: opens the display named in jpos.xml through JavaPOS, shows the text
 * given on the command line and closes it.
 */
public class ShowText {

    public static void main(String[] args) throws JposException {
        LineDisplay display = new LineDisplay();
        display.open("WpLineDisplay");
        try {
            display.claim(1000);
            display.setDeviceEnabled(true);
            display.displayText(String.join(" ", args), LineDisplayConst.DISP_DT_NORMAL);
        } finally {
            display.close();
        }
    }
}
