/*
 * Wizard step that lets the user enter a schema name for a compiler wizard model. The wizard calls
 * readSettings to copy the model's schema name into the text field, and storeSettings to write the
 * field's text back. Both methods cast the model to PtjCompilerWizardModel. The panel reports
 * itself valid from construction on, so it never holds the wizard on this step.
 */
package com.midaza.tools.ide.forte.ptjwizard;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

public class SchemaNamePanel extends JPanel implements WizardDescriptor.Panel {
    
    /**
     * Wizard change listeners. Add, remove and fire all synchronize on the panel, so no two of
     * them touch the list at once.
     */
    private Collection myChangeListeners = new ArrayList(3);
    
    private JLabel explanationLabel;
    
    private JTextField schemaNameTextField;
    
    /**
     * The answer returned by isValid. It is set only by makeGuiValid, which always sets it to
     * true.
     */
    private boolean valid;
    
    
    public SchemaNamePanel() {
        initComponents();
        
        makeGuiValid();
    }
    
    public synchronized void addChangeListener(ChangeListener listener) {
        myChangeListeners.add(listener);
    }
    
    protected synchronized void fireStateChanged(ChangeEvent event) {
        for (Iterator i = myChangeListeners.iterator(); i.hasNext(); ) {
            ChangeListener listener = (ChangeListener) i.next();
            listener.stateChanged(event);
        }
    }
    
    public Component getComponent() {
        return this;
    }
    
    public HelpCtx getHelp() {
        return null;
    }
    
    private void initComponents() {
        explanationLabel = new JLabel();
        schemaNameTextField = new JTextField();

        setLayout(new GridBagLayout());

        explanationLabel.setText("Please specify the name of the FastObjects schema");
        // 2 is SwingConstants.LEFT, so the text sits at the left of the label.
        explanationLabel.setHorizontalAlignment(2);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        add(explanationLabel, gridBagConstraints1);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        // In row 1 the field fills the row horizontally, and with weightx 1 it takes all extra
        // width. The 6-pixel left inset indents it below the label.
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints2.weightx = 1.0;
        add(schemaNameTextField, gridBagConstraints2);

    }
    
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Shows the panel alone in a frame, without any wizard or model.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new SchemaNamePanel());
        frame.show();
    }
    
    void makeGuiValid() {
        valid = true;
    }
    
    public void readSettings(Object model) {
        // Throws ClassCastException if the wizard hands over any other model type.
        PtjCompilerWizardModel pecwm = (PtjCompilerWizardModel)model;
        schemaNameTextField.setText(pecwm.getSchemaName());
        
        makeGuiValid();
    }
    
    public synchronized void removeChangeListener(ChangeListener listener) {
        myChangeListeners.remove(listener);
    }
    
    public void storeSettings(Object model) {
        PtjCompilerWizardModel pecwm = (PtjCompilerWizardModel)model;
        pecwm.setSchemaName(schemaNameTextField.getText());
    }
}
