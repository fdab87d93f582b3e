/*
 * Last page of the registration wizard: it shows, read-only, the registration mode, working
 * directory and schema name held in a PtjCompilerWizardModel. The constructor builds the labels
 * with placeholder values, and readSettings overwrites them from the model each time the wizard
 * hands over its settings, so readSettings must run before the page shows real data. storeSettings
 * writes nothing back and isValid always returns true, so this page never blocks finishing.
 */
package com.midaza.tools.ide.forte.ptjwizard;

public class FinalPanel extends javax.swing.JPanel implements org.openide.WizardDescriptor.Panel {

    /**
     * Listeners registered by the wizard through addChangeListener and dropped by
     * removeChangeListener; a Vector, whose own synchronized methods guard these add and remove
     * calls, which are not synchronized here.
     */
    private java.util.Collection myChangeListeners = new java.util.Vector(3);
    private javax.swing.JLabel explLabel2;
    private javax.swing.JLabel explLabel3;
    private javax.swing.JLabel explanationLabel;
    private javax.swing.JLabel item1Label;
    private javax.swing.JLabel item2Label;
    private javax.swing.JLabel item3Label;
    /**
     * The three value labels sit beside the item labels and are the only labels that readSettings
     * changes.
     */
    private javax.swing.JLabel value1Label;
    private javax.swing.JLabel value2Label;
    private javax.swing.JLabel value3Label;

    /**
     * Builds the full layout; the values stay at their placeholder texts until readSettings is
     * called.
     */
    public FinalPanel() {
        initComponents();
    }

    public void addChangeListener(javax.swing.event.ChangeListener changeListener) {
        myChangeListeners.add(changeListener);
    }

    /**
     *  Gets the component (panel) to be shown in this step of the wizard.
     */
    public java.awt.Component getComponent() {
        // The panel is its own wizard component, so the same instance is shown each time the
        // wizard returns to this step.
        return this;
    }

    /**
     *  Provides the panel with help.
     *
     * @return the help for this panel or
     *  <code>null</code> if no help is provided
     */
    public org.openide.util.HelpCtx getHelp() {
        return null;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // The layout uses two columns: rows 0 to 2 hold explanatory text spanning both columns,
        // and rows 3 to 5 pair a right-aligned item name in column 0 with a left-aligned value in
        // column 1.
        explanationLabel = new javax.swing.JLabel();
        item1Label = new javax.swing.JLabel();
        value1Label = new javax.swing.JLabel();
        item2Label = new javax.swing.JLabel();
        value2Label = new javax.swing.JLabel();
        item3Label = new javax.swing.JLabel();
        value3Label = new javax.swing.JLabel();
        explLabel2 = new javax.swing.JLabel();
        explLabel3 = new javax.swing.JLabel();

        setLayout(new java.awt.GridBagLayout());

        setBorder(new javax.swing.border.EtchedBorder());
        // The explanation texts come from the shared Bundle resource of the forte package; a
        // missing bundle or key makes getBundle or getString throw MissingResourceException, and
        // the panel cannot be built.
        explanationLabel.setText(java.util.ResourceBundle.getBundle("com/midaza/tools/ide/forte/Bundle").getString("LBL_PtjCustomizerFinal1"));
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        add(explanationLabel, gridBagConstraints1);

        item1Label.setText("Registration mode:");
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        add(item1Label, gridBagConstraints2);

        // Placeholder text, replaced by readSettings with the register method.
        value1Label.setText("jLabel3");
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        add(value1Label, gridBagConstraints3);

        item2Label.setText("Working directory:");
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 4;
        gridBagConstraints4.ipadx = 1;
        gridBagConstraints4.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.EAST;
        add(item2Label, gridBagConstraints4);

        value2Label.setText("jLabel5");
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 1;
        gridBagConstraints5.gridy = 4;
        gridBagConstraints5.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints5.anchor = java.awt.GridBagConstraints.WEST;
        add(value2Label, gridBagConstraints5);

        item3Label.setText("Schema Name:");
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 5;
        gridBagConstraints6.ipadx = 1;
        gridBagConstraints6.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.EAST;
        add(item3Label, gridBagConstraints6);

        value3Label.setText("jLabel7");
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 5;
        gridBagConstraints7.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.WEST;
        add(value3Label, gridBagConstraints7);

        // explLabel2 and explLabel3 are given their text here but placed at rows 1 and 2, so the
        // two lines follow the first explanation line.
        explLabel2.setText(java.util.ResourceBundle.getBundle("com/midaza/tools/ide/forte/Bundle").getString("LBL_PtjCustomizerFinal2"));
        explLabel3.setText(java.util.ResourceBundle.getBundle("com/midaza/tools/ide/forte/Bundle").getString("LBL_PtjCustomizerFinal3"));
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 0;
        gridBagConstraints11.gridy = 1;
        gridBagConstraints11.gridwidth = 2;
        gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
        add(explLabel2, gridBagConstraints11);

        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 2;
        gridBagConstraints12.gridwidth = 2;
        // The bottom inset of 6 leaves a gap between the last explanation line and the summary
        // rows below it.
        gridBagConstraints12.insets = new java.awt.Insets(0, 0, 6, 0);
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.WEST;
        add(explLabel3, gridBagConstraints12);

    }

    /**
     * Always true: the page has nothing to fill in, so the wizard may finish as soon as it is
     * reached.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Shows the panel alone in a frame for a quick look; readSettings is not called, so the
     * placeholder values appear.
     */
    public static void main(String args[]) {
        javax.swing.JFrame mw = new javax.swing.JFrame();
        mw.getContentPane().add(new FinalPanel());
        mw.show();
    }

    /**
     *  Initializes the panel using the given settings.
     *
     * @param settings object containing settings of the wizard
     */
    public void readSettings(Object settings) {
        // The settings object must be a PtjCompilerWizardModel, or the cast throws
        // ClassCastException.
        PtjCompilerWizardModel model = (PtjCompilerWizardModel)settings;
        value1Label.setText(model.getRegisterMethod());
        // Needs a non-null working directory, since toString is called on it; a null register
        // method or schema name only leaves that value label empty.
        value2Label.setText(model.getWorkingDir().toString());
        value3Label.setText(model.getSchemaName());
    }

    /**
     *  Removes the given change listener from the listener list.
     *
     * @param changeListener the listener to remove
     */
    public void removeChangeListener(javax.swing.event.ChangeListener changeListener) {
        myChangeListeners.remove(changeListener);
    }

    /**
     *  Stores nothing; this panel only displays the settings.
     *
     * @param settings object containing settings of the wizard
     */
    public void storeSettings(Object settings) {
    }

}
