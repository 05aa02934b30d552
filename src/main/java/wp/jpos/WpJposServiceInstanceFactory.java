/*
 * Builds the line display service from a JavaPOS configuration entry. Each optional property found
 * is parsed into WpLineDisplayServiceInitParams, and absent ones keep the defaults of that object.
 * A new WpLineDisplayService is then built from the parameters. Any exception during parsing or
 * construction, such as a non-numeric baudRate, comes out as a JposException with
 * JPOS_E_NOSERVICE.
 */
package wp.jpos;

import gnu.io.SerialPort;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class WpJposServiceInstanceFactory implements JposServiceInstanceFactory {

    /*
     * Creates a JposServiceInstance for the JposEntry.
     *
     * @param logicalDeviceName the LogicalDeviceName of the entry.
     * @param entry the JposEntry containing the service parameters to be used.
     * @return an JposServiceInstance for the entry.
     * @throws JposException in the event of failure to instantiate or
     * initialize the JposServiceInstance.
     */
    @Override
    public JposServiceInstance createInstance(
            String logicalDeviceName, JposEntry entry) throws JposException {

        try {
            WpLineDisplayServiceInitParams initParams = 
                    new WpLineDisplayServiceInitParams();

            if (entry.hasPropertyWithName("portName")) {
                initParams.portName = entry.getPropertyValue(
                        "portName").toString();
            }

            if (entry.hasPropertyWithName("baudRate")) {
                // A non-numeric value makes parseInt throw, which the catch below turns into
                // JPOS_E_NOSERVICE.
                initParams.baudRate = Integer.parseInt(entry.getPropertyValue(
                        "baudRate").toString());
            }

            if (entry.hasPropertyWithName("dataBits")) {
                initParams.dataBits = Integer.parseInt(entry.getPropertyValue(
                        "dataBits").toString());
            }

            if (entry.hasPropertyWithName("stopBits")) {
                String stopBitsStr = entry.getPropertyValue(
                        "stopBits").toString();

                // Only "2" and "1.5" are recognized; any other text, including "1", leaves the
                // default stopBits.
                if (stopBitsStr.equals("2")) {
                    initParams.stopBits = SerialPort.STOPBITS_2;
                } else if (stopBitsStr.equals("1.5")) {
                    initParams.stopBits = SerialPort.STOPBITS_1_5;
                }
            }

            if (entry.hasPropertyWithName("parity")) {
                String parityStr = entry.getPropertyValue(
                        "parity").toString();

                // Matching is case-sensitive, so values such as "odd" or "None" leave the default
                // parity.
                if (parityStr.equals("Odd")) {
                    initParams.parity = SerialPort.PARITY_ODD;
                } else if (parityStr.equals("Even")) {
                    initParams.parity = SerialPort.PARITY_EVEN;
                } else if (parityStr.equals("Mark")) {
                    initParams.parity = SerialPort.PARITY_MARK;
                } else if (parityStr.equals("Space")) {
                    initParams.parity = SerialPort.PARITY_SPACE;
                }
            }

            // Both lists must be present. They are split on commas without trimming, so "437, 850"
            // yields " 850", which parseInt rejects, and creation then fails.
            if (entry.hasPropertyWithName("characterSetList") 
                    && entry.hasPropertyWithName("characterSetCodeList")) {
                
                String[] characterSetList = entry.getPropertyValue(
                        "characterSetList").toString().split(",");
                String[] characterSetCodeList = entry.getPropertyValue(
                        "characterSetCodeList").toString().split(",");

                // Lists of unequal length are ignored together, leaving both parameters at their
                // defaults. Each character set keeps the code page that the defaults pair with it,
                // or Java's "Cp" name for its number.
                if (characterSetList.length == characterSetCodeList.length) {
                    int length = characterSetList.length;
                    // The defaults are saved before the arrays are replaced, so the code page
                    // lookup below still sees them.
                    int[] defaultCharacterSetList = initParams.characterSetList;
                    String[] defaultCodePageName = initParams.codePageName;

                    initParams.characterSetList = new int[length];
                    initParams.characterSetCodeList = new int[length];
                    initParams.codePageName = new String[length];

                    for (int i = 0; i < length; i++) {
                        initParams.characterSetList[i] = Integer.parseInt(
                                characterSetList[i]);
                        initParams.characterSetCodeList[i] = Integer.parseInt(
                                characterSetCodeList[i]);
                        // A set number missing from the defaults, such as 858, gets "Cp858". If it
                        // appears in the defaults, the paired default name replaces that, and the
                        // loop has no break, so the last match wins.
                        initParams.codePageName[i] = "Cp" + initParams.characterSetList[i];
                        for (int j = 0; j < defaultCharacterSetList.length; j++) {
                            if (defaultCharacterSetList[j] == initParams.characterSetList[i]) {
                                initParams.codePageName[i] = defaultCodePageName[j];
                            }
                        }
                    }
                }
            }

            return new WpLineDisplayService(initParams);
        }

        catch (Exception e) {
            // The original exception is passed on as the cause.
            throw new JposException(
                    JposConst.JPOS_E_NOSERVICE, 
                    "Could not create the service instance!", 
                    e);
        }
    }
}
