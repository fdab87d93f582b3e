/*
 * Steps through a list of customizer panels one at a time in its center, with Previous/Next on the
 * left, Finish/Cancel/Help on the right and a splash label at the west edge. Panels are appended
 * with addCustomizerPanel; init then initializes each one, subscribes to its AllowedControlsEvents
 * and shows the first. Before moving to another panel or finishing, the current panel's customizer
 * is checked, and a failure is shown in a dialog and blocks the move. makeValid recomputes which
 * buttons are enabled from the current index, the panel's okToLeave and the seen flags. Finish and
 * Cancel go out as ControlEvents to the listeners, while Help is handled here.
 */
package com.midaza.tools.customization.gui;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.customization.ConfigurationInconsistentException;
import com.midaza.tools.customization.ManuallyInstalledException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CustomizeSequencePanel
        extends JPanel
        implements AllowedControlsListener, TextListener {

    public static final boolean DEBUG = false;

    /**
     * Starts empty and grows by one element on each addCustomizerPanel; the order added is the
     * order shown.
     */
    private AbstractCustomizerPanel[] thePanels = new AbstractCustomizerPanel[0];

    /**
     * Index into thePanels of the panel on display; it is meaningful only after init has run with
     * at least one panel.
     */
    private int currentPanelNumber;

    public static final int MAX_PANEL_NUMBER = 10;

    /**
     * seen[i] becomes true once updateMainPanel has displayed panel i; it is indexed in parallel
     * with thePanels and holds MAX_PANEL_NUMBER entries.
     */
    private boolean[] seen = new boolean[ MAX_PANEL_NUMBER ];

    private static final String ENDLINE = "\n";

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel buttonPanel = new JPanel();
    /**
     * Placeholder center holding designOnlyPanel until updateMainPanel swaps in the first real
     * panel; init removes it when there are no panels.
     */
    AbstractCustomizerPanel mainPanel = new AbstractCustomizerPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JBuilderCustomizerPanel designOnlyPanel = new JBuilderCustomizerPanel();
    JPanel leftButtonPanel = new JPanel();
    JPanel rightButtonPanel = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JButton previousButton = new JButton();
    JButton nextButton = new JButton();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    JButton helpButton = new JButton();
    private transient Vector controlListeners;
    JLabel jLabel1 = new JLabel();

    public CustomizeSequencePanel() {
        enableEvents( AWTEvent.WINDOW_EVENT_MASK );
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    synchronized public void addControlListener( ControlListener l ) {

        // Copy-on-write, so fireDataChanged can iterate without locking, and a duplicate listener
        // is not added twice.
        Vector v = (controlListeners == null) ? new Vector(2) :
            (Vector) controlListeners.clone();

        if (!v.contains( l )) {
            v.addElement( l );
            controlListeners = v;
        }
    }

    public void addCustomizerPanel( AbstractCustomizerPanel theCustomizerPanel ) {
        // Copies the array into a list, appends, and copies back into an array one longer; for
        // example, two panels become a three-element array with the new panel last.
        List l = new Vector( Arrays.asList( thePanels ));
        l.add( theCustomizerPanel );
        thePanels = (AbstractCustomizerPanel []) l.toArray( new AbstractCustomizerPanel[ thePanels.length + 1 ] );
    }

    /**
     * Whether every panel has been shown at least once.
     */
    private boolean allSeen() {
        // Checks only as many flags as there are panels, so unused entries of seen are ignored;
        // with no panels it returns true.
        for ( int i = 0; i < thePanels.length; i++ ) {
            if (!seen[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the current panel's customizer; report any problem to the user
     * and return whether the panel may be left.
     */
    private boolean allowToLeaveCustomizer() {
        try {
            // check() reports a problem by throwing; each of the three caught exceptions shows a
            // dialog and falls through to false, and any other exception propagates to the caller.
            this.thePanels[ currentPanelNumber ].getCustomizer().check();
            return true;
        }
        catch ( ManuallyInstalledException e ) {
            FileLocation location = e.getLocation();
            // The "(Check ...)" line is included only when the exception carries a location.
            JOptionPane.showMessageDialog( this,
                                           "Error: It seems that you have a manual installation of this item." + ENDLINE +
                                           ((location != null) ? "(Check " + location + ".)" + ENDLINE : "") +
                                           e.getMessage() + ENDLINE +
                                           "Please choose 'skip' now, remove the installation manually, and run this IDE Customization Tool later.",
                                           "Unable to maintain manual installation",
                                           JOptionPane.ERROR_MESSAGE );
        }
        catch (ConfigurationInconsistentException e) {
            JOptionPane.showMessageDialog( this,
                                           "Error: " + e.getMessage() + ENDLINE +
                                           "Please fix the problem or choose 'skip'." + ENDLINE +
                                           "(You can run this customization tool later.)",
                                           "Inconsistent Specification",
                                           JOptionPane.ERROR_MESSAGE );
        }
        catch ( IOException e ) {
            JOptionPane.showMessageDialog( this,
                                           "Unforseen error: " + e.toString() + "\n Please fix problem or choose 'skip'.",
                                           "Unforseen Error",
                                           JOptionPane.ERROR_MESSAGE );
        }

        return false;
    }

    void cancelButton_actionPerformed(ActionEvent e) {
        fireDataChanged( ControlEvent.makeCancel( this ));
    }

    /**
     * A panel reported that its allowed controls changed, so the button enablement is recomputed.
     */
    public void dataChanged( AllowedControlsEvent e ) {
        this.makeValid();
    }

    /**
     * Fire the event to the listeners.
     */
    protected void fireDataChanged( ControlEvent e ) {
        if (controlListeners != null) {
            // Snapshot of the copy-on-write vector; listeners registered during this loop are not
            // called for this event.
            Vector listeners = controlListeners;

            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ControlListener) listeners.elementAt(i)).dataChanged(e);
            }
        }
    }

    void helpButton_actionPerformed(ActionEvent e) {
        // Help opens the current panel's own dialog and fires no ControlEvent.
        thePanels[ currentPanelNumber ].showHelpDialog();
    }

    public void init() {
        // Must run after all panels are added: a panel added later is neither initialized nor
        // subscribed. Each panel is initialized before this panel listens to it.
        for ( int i = 0; i < thePanels.length; i++ ) {
            thePanels[i].init();
            thePanels[i].addAllowedControlsListener( this );
        }

        // With panels, the first one is shown and the buttons are set. Without any, the center and
        // the Previous/Next group are removed, leaving Finish/Cancel/Help, and the user is told.
        if ( thePanels.length > 0 ) {
            currentPanelNumber = 0;
            updateMainPanel();
            makeValid();
        }
        else {
            this.remove( mainPanel );
            this.buttonPanel.remove( this.leftButtonPanel );
            JOptionPane.showMessageDialog( this, "No customization items available", "Customization Message", JOptionPane.INFORMATION_MESSAGE );
        }
    }

    /**
     * Buttons go along the bottom, with Finish/Cancel/Help grouped on the east side and
     * Previous/Next on the west; the center starts as the placeholder panel and the splash label
     * sits at the west edge.
     */
    private void jbInit() throws Exception {
        this.setLayout( borderLayout1 );
        this.mainPanel.setLayout( borderLayout2 );
        buttonPanel.setLayout( borderLayout3 );
        previousButton.setText( "Previous" );
        previousButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomizeSequencePanel.this.previousButton_actionPerformed(e);
            }
        });
        nextButton.setText( " Next " );
        nextButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomizeSequencePanel.this.nextButton_actionPerformed(e);
            }
        });
        cancelButton.setText( "Cancel" );
        cancelButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomizeSequencePanel.this.cancelButton_actionPerformed(e);
            }
        });
        okButton.setText( "Finish" );
        okButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomizeSequencePanel.this.okButton_actionPerformed(e);
            }
        });
        helpButton.setText( " Help" );
        helpButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CustomizeSequencePanel.this.helpButton_actionPerformed(e);
            }
        });
        this.add( buttonPanel,  BorderLayout.SOUTH);
        buttonPanel.add( rightButtonPanel, BorderLayout.EAST);
        rightButtonPanel.add( okButton, null );
        rightButtonPanel.add( cancelButton, null );
        rightButtonPanel.add( helpButton, null );
        buttonPanel.add( leftButtonPanel, BorderLayout.WEST);
        leftButtonPanel.add( previousButton, null );
        leftButtonPanel.add( nextButton, null );
        this.add( mainPanel, BorderLayout.CENTER );
        mainPanel.add( designOnlyPanel, BorderLayout.CENTER );
        this.add( jLabel1, BorderLayout.WEST );
    }

    /**
     * Configure controls ready for user interaction.
     * Don't let the `finish' button be pushed if it means
     * that you haven't seen all the user interface elements
     * or haven't casted an eye over the current one.
     * Don't let the previous button be pushed if we are at the beginning.
     * Same for next.
     */
    public void makeValid() {
        // Make forward/back buttons enabled as appropriate
        final boolean okToLeave = thePanels[ currentPanelNumber ].okToLeave();
        // Example with 3 panels at index 2: Previous depends only on okToLeave, and Next is false
        // because 2 < 2 fails; both also need the current panel to allow leaving.
        previousButton.setEnabled( (currentPanelNumber > 0) && okToLeave );
        nextButton.setEnabled(     (currentPanelNumber < (thePanels.length - 1)) && okToLeave );
        // Requires the current panel to have a customizer set, or building the tooltip fails.
        helpButton.setToolTipText( "Help for " + thePanels[ currentPanelNumber ].getCustomizer().getComponentFullName() );

        // Make `Finish' button enabled as appropriate
        okButton.setEnabled( allSeen() && okToLeave );

        // Make this update the display
        this.validate();
        // Requires this panel to already sit in a container; validating the parent makes the
        // swapped center panel lay out.
        this.getParent().validate();
        this.repaint();
    }

    void nextButton_actionPerformed(ActionEvent e) {
        // Bounds are not checked here; the index stays in range only because makeValid disables
        // Next on the last panel.
        if (allowToLeaveCustomizer()) {
            // updateMainPanel marks the new panel seen before makeValid runs, so reaching the last
            // unseen panel can enable Finish at once.
            currentPanelNumber++;
            updateMainPanel();
            makeValid();
        }
    }

    void okButton_actionPerformed(ActionEvent e) {
        // Even with Finish enabled, the current panel's check must pass before listeners are told
        // to finish.
        if (allowToLeaveCustomizer()) {
            fireDataChanged(ControlEvent.makeFinish( this ));
        }
    }

    void previousButton_actionPerformed(ActionEvent e) {
        if (allowToLeaveCustomizer()) {
            // As with Next, the lower bound relies on makeValid disabling Previous at index 0.
            currentPanelNumber--;
            updateMainPanel();
            makeValid();
        }
    }

    /**
     * Remove an event listener.
     */
    synchronized public void removeControlListener( ControlListener l ) {

        if (controlListeners != null && controlListeners.contains( l )) {
            Vector v = (Vector) controlListeners.clone();

            v.removeElement( l );

            controlListeners = v;
        }
    }

    public void save() {
        // Saves every panel in order, whatever its state and whether or not it was shown.
        for ( int i = 0; i < thePanels.length; i++ ) {
            thePanels[i].save();
        }
    }

    /**
     * Call this if you want to use a custom picture for the splash screen --
     * the big image that lies on the left side of the customizer.
     */
    public void setSplashImage( Icon icon ) {
        jLabel1.setIcon( icon );
    }

    public void textValueChanged( TextEvent e ) {
    }

    /**
     * Show the current panel in the center and mark it as seen.
     */
    private void updateMainPanel() {
        // Marks the panel seen, then swaps the old center component for the current panel; the
        // caller's makeValid does the validate and repaint.
        seen[ currentPanelNumber ] = true;
        this.remove( mainPanel );
        this.mainPanel = thePanels[ currentPanelNumber ];
        this.add( mainPanel, BorderLayout.CENTER );
    }
}
