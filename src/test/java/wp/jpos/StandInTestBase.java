package wp.jpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Starts the display's stand-in once for the test JVM: socat's pseudo-terminal at the port the
 * test jpos.xml names, its DSR line answered by stubs/dsr.c (preloaded by the build). What the
 * display receives is kept as ISO-8859-1 text, one char a byte.
 */
abstract class StandInTestBase {

    static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
    static final File DSR_OFF = new File(System.getenv("WP_DSR_OFF_FILE"));
    static final String INIT = "\u001b=\u0002\u001b@\u001fE\u0000\u001fX\u0004\u001fC\u0000";
    static final String ROW_1 = "\u001f$\u0001\u0001";
    static final String ROW_2 = "\u001f$\u0001\u0002";
    static final String NORMAL = "\u001fE\u0000\u001fr\u0000\u001bt\u0000\u001bR\u0000";
    static final String BLANK_ROW = times(20, '\u007f');
    private static final String MARK = "\u0000mark\u0000";
    private static final StringBuffer received = new StringBuffer();
    private static Process socat;

    protected final LineDisplay display = new LineDisplay();

    @BeforeClass
    public static void startStandIn() throws Exception {
        if (socat != null)
            return;
        socat = new ProcessBuilder("socat", "-u", "PTY,raw,echo=0,link=" + PORT, "STDOUT").start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        final InputStream in = socat.getInputStream();
        Thread reader = new Thread(() -> {
            try {
                for (int b = in.read(); b != -1; b = in.read())
                    received.append((char) b);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitUntil(() -> new File(PORT).exists());
    }

    @After
    public void closeDisplay() throws Exception {
        DSR_OFF.delete();
        if (display.getState() != JposConst.JPOS_S_CLOSED)
            display.close();
    }

    /** Opens, claims and enables the logical name, and returns what the display received. */
    String enable(String logicalName) throws Exception {
        display.open(logicalName);
        display.claim(1000);
        display.setDeviceEnabled(true);
        return sent();
    }

    /** Opens, claims and enables the display with PowerNotify on, and returns the statuses it reports. */
    List<Integer> enableWithPowerNotify() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        display.addStatusUpdateListener(e -> statuses.add(e.getStatus()));
        display.open("Display");
        display.claim(1000);
        display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        display.setDeviceEnabled(true);
        return statuses;
    }

    /** Everything the display received since the last call: a directIO mark shows it all came. */
    String sent() throws Exception {
        display.directIO(WpLineDisplayConst.DISP_DI_OUTPUT, null, MARK.getBytes(StandardCharsets.ISO_8859_1));
        waitUntil(() -> received.indexOf(MARK) >= 0);
        synchronized (received) {
            int end = received.indexOf(MARK);
            String result = received.substring(0, end);
            received.delete(0, end + MARK.length());
            return result;
        }
    }

    /** Everything the display received until it holds the text given, read with sent(). */
    String sentUntil(String expected) throws Exception {
        final StringBuilder result = new StringBuilder();
        waitUntil(() -> result.append(sent()).indexOf(expected) >= 0);
        return result.toString();
    }

    /** Clicks the buttons of the health check dialog, in turn, once it shows. */
    static void clickLater(String... buttons) {
        new Thread(() -> {
            try {
                for (String text : buttons) {
                    waitUntil(() -> button(text) != null);
                    SwingUtilities.invokeAndWait(button(text)::doClick);
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    static AbstractButton button(String text) {
        for (Window window : Window.getWindows())
            if (window instanceof JDialog && window.isShowing())
                for (Component c : ((JDialog) window).getContentPane().getComponents())
                    for (Component b : ((Container) c).getComponents())
                        if (b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()))
                            return (AbstractButton) b;
        return null;
    }

    /** What a window's commit sends: its range (1-based corners), then the rows given, then the cancel. */
    static String commit(int x1, int y1, int x2, int y2, String rows) {
        return "\u001b=\u0002\u001bW\u0001\u0001" + (char) x1 + (char) y1 + (char) x2 + (char) y2 + rows + "\u001bW\u0001\u0000";
    }

    static String window0(String rows) {
        return commit(1, 1, 20, 2, rows);
    }

    interface Call {
        void run() throws Exception;
    }

    static String times(int count, char c) {
        return new String(new char[count]).replace('\u0000', c);
    }

    static void assertError(int errorCode, Call call) throws Exception {
        try {
            call.run();
            fail("no JposException");
        } catch (JposException e) {
            assertEquals(e.getMessage(), errorCode, e.getErrorCode());
        }
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
