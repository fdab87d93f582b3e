/*
 * Shows a three-way choice, add/update, skip or remove, above a read-only explanation text, and
 * stores the choice as an int state (ADD 1, LEAVE 0, REMOVE -1). Each radio button click sets the
 * state first and then sends a StateChangedEvent carrying it to the registered listeners. setState
 * only stores the number and leaves the buttons alone, so makeValid has to be called afterwards to
 * bring the selection in line. The listener vector is copy-on-write: add and remove swap in a
 * changed clone while holding the lock, so firing can walk the current vector without locking.
 */
package com.midaza.tools.customization.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class AddRemovePanel extends JPanel {

    private static final boolean DEBUG = false;

    public static final int REMOVE = -1;
    public static final int LEAVE = 0;
    public static final int ADD = 1;

    /**
     * Starts at 0, which is LEAVE, until setState is called, even though jbInit selects the
     * add/update button.
     */
    private int state;

    BorderLayout borderLayout1 = new BorderLayout();
    JPanel mainPanel = new JPanel();
    JRadioButton leaveBox = new JRadioButton();
    JRadioButton removeBox = new JRadioButton();
    JRadioButton addBox = new JRadioButton();
    JPanel explanationPanel = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel instructLabel = new JLabel();
    private transient Vector stateChangedListeners;
    JScrollPane textScrollPane = new JScrollPane();
    JTextPane explanationTextPane = new JTextPane();

    public AddRemovePanel() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // The group makes the three buttons exclusive, so selecting one clears the other two.
        ButtonGroup group = new ButtonGroup();
        group.add(addBox);
        group.add(removeBox);
        group.add(leaveBox);
    }

    /**
     * Sets the state before firing, so getState() in the event and in any listener already gives
     * ADD.
     */
    void addBox_actionPerformed(ActionEvent e) {
        setState(ADD);
        fireDataChanged(new StateChangedEvent( this, getState()));
    }

    /**
     * Add an event listener.
     */
    synchronized public void addStateChangedListener( StateChangedListener l ) {

        // Never changes the published vector in place: it builds a new or cloned one and only
        // replaces the field when the listener was not yet present, so a duplicate add does
        // nothing.
        Vector v = (stateChangedListeners == null) ? new Vector(2) :
            (Vector) stateChangedListeners.clone();

        if (!v.contains( l )) {
            v.addElement( l );
            stateChangedListeners = v;
        }
    }

    /**
     * Fire the event to the listeners.
     */
    protected void fireDataChanged( StateChangedEvent e ) {
        if (stateChangedListeners != null) {
            // Reads the field once without locking; because add and remove only ever replace the
            // vector, this loop runs over a fixed snapshot, and a listener added during firing
            // misses the current event.
            Vector listeners = stateChangedListeners;

            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((StateChangedListener) listeners.elementAt(i)).dataChanged(e);
            }
        }
    }


    public int getState() {
        return state;
    }

    /**
     * Lays out the buttons in a row at the bottom and the explanation in the center, with the
     * scrollable read-only text above the instruction label.
     */
    void jbInit() throws Exception {
        this.setLayout(borderLayout1);
        leaveBox.setToolTipText("Do not modify this component's configuration.");
        leaveBox.setText("skip ");
        leaveBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AddRemovePanel.this.leaveBox_actionPerformed(e);
            }
        });
        removeBox.setToolTipText("Remove this component's configuration from your machine");
        removeBox.setText("remove ");
        removeBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AddRemovePanel.this.removeBox_actionPerformed(e);
            }
        });
        addBox.setToolTipText("Add or update this component's configuration on your machine");
        addBox.setSelected(true);
        addBox.setText("add/update ");
        addBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AddRemovePanel.this.addBox_actionPerformed(e);
            }
        });
        explanationPanel.setLayout(borderLayout2);
        instructLabel.setText("Please make your choice.");
        explanationTextPane.setText("The third-party software required for this component could not be found.  If you have it on your system, please specify the location.  Otherwise choose 'skip'.");
        explanationTextPane.setEditable(false);
        this.add(mainPanel,  BorderLayout.SOUTH);
        mainPanel.add(addBox, null);
        mainPanel.add(leaveBox, null);
        mainPanel.add(removeBox, null);
        this.add(explanationPanel, BorderLayout.CENTER);
        explanationPanel.add(instructLabel, BorderLayout.SOUTH);
        explanationPanel.add(textScrollPane, BorderLayout.CENTER);
        textScrollPane.getViewport().add(explanationTextPane, null);
    }

    void leaveBox_actionPerformed(ActionEvent e) {
        setState(LEAVE);
        fireDataChanged(new StateChangedEvent( this, getState()));
    }

    /**
     * Set Boolean fields consistently from this.state.
     */
    void makeValid() {
        // For ADD, LEAVE or REMOVE, the matching button is set selected and the button group
        // clears the other two.
        removeBox.setSelected(this.state == REMOVE);
        leaveBox.setSelected(this.state == LEAVE);
        addBox.setSelected(this.state == ADD);
    }

    void removeBox_actionPerformed(ActionEvent e) {
        setState(REMOVE);
        fireDataChanged(new StateChangedEvent( this, getState()));
    }

    /**
     * Remove an event listener.
     */
    synchronized public void removeStateChangedListener( StateChangedListener l ) {
        if (stateChangedListeners != null && stateChangedListeners.contains( l )) {
            Vector v = (Vector) stateChangedListeners.clone();
            v.removeElement(l);
            stateChangedListeners = v;
        }
    }

    /**
     * Replaces the default explanation text shown in the scroll pane.
     */
    public void setExplanation1( String text ) {
        explanationTextPane.setText(text);
    }

    /**
     * Set whether the "Remove" button is enabled. You might want
     * to disable it if the customizer should only put stuff into the
     * design time system.
     */
    public void setRemoveAllowed( boolean allowed ) {
        // Only stops user clicks; setState(REMOVE) can still be called from code.
        removeBox.setEnabled(allowed);
    }

    /**
     * @param newState should be one of ADD, LEAVE or REMOVE.
     * You'd generally set ADD as the default value.
     * I don't check for out-of-range values.
     */
    public void setState( int newState ) {
        // Fires no event and does not touch the buttons; call makeValid afterwards to show the new
        // state.
        this.state = newState;
    }
}
