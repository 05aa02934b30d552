/*
 * Shows a modal Swing dialog for an interactive health check of a line display service. Pressing
 * Display clears the display and writes a success message through the service. The outcome goes
 * into the result and exception fields, which a caller reads through the getters once the dialog
 * has closed. If the dialog is closed without pressing Display, result keeps its canceled text and
 * exception stays null. Each further press overwrites both fields with the latest attempt.
 */
package wp.jpos;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.JposException;
import jpos.LineDisplayConst;

public class LineDisplayHealthCheckDialog extends JDialog {

    // === Line display service under test
    private WpLineDisplayService ld;
    
    // === GUI fields
    private JPanel centralPanel;
    /**
     * Created in initComponents, so the constructor must call it before any of these fields are
     * used.
     */
    private JButton closeButton;
    private JButton displayButton; 
    private JLabel msgLabel;
    private JTextField msgTextField;  
     
    // === Fields needed for INTERACTIVE healthcheck
    private String result = "Interactive HCheck: Canceled";
    /**
     * Null unless the last Display attempt threw; result starts with the canceled text, which
     * stays when Display is never pressed.
     */
    private JposException exception;

    
    /** 
     * Creates new form LineDisplayHealthCheckDialog
     * Dialog box for interactive health check.
     */
    public LineDisplayHealthCheckDialog(WpLineDisplayService ld) {
        
        // === Fields for INTERACTIVE healthcheck
        this.ld = ld;
         
        // Layout must be built and packed before setLocationRelativeTo, because centering uses the
        // packed size.
        initComponents();
        // With a null argument, Swing centers the dialog on the screen.
        setLocationRelativeTo(null); 
    }

    
    // === Methods for getting healthcheck result
    
    /*
     * Returns exception.
     */
    public JposException getException() {
        // Returns the exception from the most recent failed attempt, or null after a success or
        // when nothing was tried.
        return exception;
    }
    
    
    /*
     * Returns result.
     */
    public String getResult() {
        // Returns the canceled, successful or error text set by the most recent button action.
        return result;
    }


    // === UI generated code
    
    private void initComponents() {

        centralPanel = new JPanel();
        displayButton = new JButton();
        closeButton = new JButton();
        msgLabel = new JLabel();      
        msgTextField = new JTextField();

        // Closing through the window frame disposes the dialog just as the Close button does,
        // leaving result and exception unchanged.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("LineDisplay Health Check");
        // Modal, so a caller's setVisible(true) blocks until the dialog is disposed; the getters
        // can then be read right away.
        setModal(true);
        setResizable(false);

        centralPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        GridBagLayout centralPanelLayout = new GridBagLayout();
        // Even indices are component columns and odd indices are 5-pixel gap columns; Display at
        // gridx 0 and Close at gridx 2 are split by gap column 1.
        centralPanelLayout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        // Components sit in rows 0, 2 and 4, with 5-pixel gap rows 1 and 3 between them.
        centralPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0};
        centralPanel.setLayout(centralPanelLayout);

        displayButton.setText("Display");
        displayButton.setPreferredSize(new Dimension(100, 30));
        displayButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                displayButtonActionPerformed(evt);
            }
        });
        // Display takes the first cell of row 0 and stretches horizontally within its column.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        centralPanel.add(displayButton, gridBagConstraints);

        closeButton.setText("Close");
        closeButton.setPreferredSize(new Dimension(100, 30));
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        centralPanel.add(closeButton, gridBagConstraints);

        msgLabel.setText("Click [Display] Button");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Spans columns 0 to 4, covering both buttons and the gaps between them.
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        centralPanel.add(msgLabel, gridBagConstraints);

        // Read-only field that shows the exception message after a failure and is emptied after a
        // success.
        msgTextField.setEditable(false);
        msgTextField.setPreferredSize(new Dimension(300, 30));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // Spans all 13 grid columns, so the field sets the full width of the panel.
        gridBagConstraints.gridwidth = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        centralPanel.add(msgTextField, gridBagConstraints);

        // The panel is kept at its preferred size on both axes, so pack sizes the window to the
        // grid, and setResizable(false) keeps that size.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(centralPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(centralPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }


    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        
        // Leaves result and exception as they are, so a canceled or earlier outcome is what the
        // caller reads.
        dispose();
    }


    private void displayButtonActionPerformed(java.awt.event.ActionEvent evt) {
        
        // Clearing first removes earlier content before the two-line message is written.
        try {
            // Clean and show data in the line display
            ld.clearText();
            ld.displayText("Interactive HCheck:\nSuccessful", 
                    LineDisplayConst.DISP_DT_NORMAL);
            
            // Set data (exception is reset to null)
            result = "Interactive HCheck: Successful";
            // Clears any exception left by an earlier failed press, so getException matches the
            // current result.
            exception = null;
            
            // Set the output:
            // --- Message label
            msgLabel.setText("Successful");
            // --- Empty text field
            msgTextField.setText("");

        }
        catch (JposException je) {

            // Set data
            result = "Interactive HCheck: Error - " + je.getMessage();
            // Kept so the caller can read the error code and message of the failure, which the
            // label and text field also show.
            exception = je;
            
            // Set the output: 
            // --- Message label
            msgLabel.setText("Interactive HCheck: Error Code = " + 
                    je.getErrorCode());
            // --- Message text field
            msgTextField.setText(je.getMessage());
        }        
    }
}
