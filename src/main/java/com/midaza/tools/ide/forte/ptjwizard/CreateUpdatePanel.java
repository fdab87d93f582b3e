package com.midaza.tools.ide.forte.ptjwizard;

/**
 * Wizard step that chooses between the "create" and "update" register methods. These exact strings
 * are read from and written to PtjCompilerWizardModel.
 */
class CreateUpdatePanel extends javax.swing.JPanel implements org.openide.WizardDescriptor.Panel {

    /**
     * Touched only from synchronized methods of this panel.
     */
    private java.util.Collection myChangeListeners = new java.util.ArrayList(3);
    private javax.swing.JRadioButton createButton1;
    private javax.swing.JLabel explanationLabel;
    private javax.swing.JRadioButton updateButton1;

    public CreateUpdatePanel() {
        initComponents();
        // The group makes the two buttons mutually exclusive. It still allows neither to be
        // selected, so isValid stays false until the user picks one.
        javax.swing.ButtonGroup bg = new javax.swing.ButtonGroup();
        bg.add(createButton1);
        bg.add(updateButton1);
    }

    public synchronized void addChangeListener(javax.swing.event.ChangeListener changeListener) {
        myChangeListeners.add(changeListener);
    }

    /**
     * Notifies listeners so the wizard asks isValid again and can enable Next.
     */
    private void createButtonActionPerformed(java.awt.event.ActionEvent event) {
        fireStateChanged(new javax.swing.event.ChangeEvent(this));
    }

    /**
     * The lock is held while listeners run. A listener that adds or removes a listener on this
     * panel during stateChanged modifies the list mid-iteration and gets
     * ConcurrentModificationException.
     */
    protected synchronized void fireStateChanged(javax.swing.event.ChangeEvent changeEvent) {
        for (java.util.Iterator iterator = myChangeListeners.iterator(); iterator.hasNext(); ) {
            ((javax.swing.event.ChangeListener)iterator.next()).stateChanged(changeEvent);
        }
    }

    /**
     *  Gets the component (panel) to be shown in this step of the wizard.
     */
    public java.awt.Component getComponent() {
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
        explanationLabel = new javax.swing.JLabel();
        createButton1 = new javax.swing.JRadioButton();
        updateButton1 = new javax.swing.JRadioButton();

        setLayout(new java.awt.GridBagLayout());

        setBorder(new javax.swing.border.EtchedBorder());
        explanationLabel.setText("Please choose registration method.");
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        add(explanationLabel, gridBagConstraints1);

        createButton1.setToolTipText("create a fresh dictionary/database during registration.");
        createButton1.setLabel("create");
        createButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                createButtonActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        add(createButton1, gridBagConstraints2);

        updateButton1.setToolTipText("Update dictionary/database during registration");
        updateButton1.setLabel("update");
        updateButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.insets = new java.awt.Insets(0, 6, 0, 0);
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        add(updateButton1, gridBagConstraints3);

    }

    /**
     * Test if the panel is correctly filled.
     *
     * This method is called in order to check whether the current
     * panel is valid and the wizard's 'next' and/or 'finish' buttons
     * should be enabled.
     *
     * @return <code>true</code> if the panel is valid and the next
     * panels can be displayed
     */
    public boolean isValid() {
        // Valid only once either button is selected. The JPanel constructor already asks, before
        // the buttons exist.
        return (createButton1 != null) && ((createButton1.isSelected()) || (updateButton1.isSelected()));
    }

    /**
     * Shows the panel alone in a frame.
     */
    public static void main(java.lang.String[] args) {
        javax.swing.JFrame mw = new javax.swing.JFrame();
        mw.getContentPane().add(new CreateUpdatePanel());
        mw.show();
    }

    /**
     *  Initializes the panel using the given settings.
     *
     * @param settings object containing settings of the wizard
     */
    public void readSettings(Object settings) {
        PtjCompilerWizardModel model = (PtjCompilerWizardModel)settings;
        String registerMethod = model.getRegisterMethod();
        // Any other value, including null or "", leaves both buttons unselected; equals on the
        // literal is safe for null.
        createButton1.setSelected("create".equals(registerMethod));
        updateButton1.setSelected("update".equals(registerMethod));
    }

    /**
     *  Removes the given change listener from the listener list.
     *
     * @param changeListener the listener to remove
     */
    public synchronized void removeChangeListener(javax.swing.event.ChangeListener changeListener) {
        myChangeListeners.remove(changeListener);
    }

    /**
     *  Stores the selected registration method into the given settings.
     *
     * @param settings object containing settings of the wizard
     */
    public void storeSettings(Object settings) {
        PtjCompilerWizardModel model = (PtjCompilerWizardModel)settings;
        String registerMethod;
        if (createButton1.isSelected()) {
            registerMethod = "create";
        } else {
            if (updateButton1.isSelected()) {
                registerMethod = "update";
            } else {
                // "" when nothing is selected. The model's isRegisterMethodOk treats it as unset,
                // and save() writes "create" instead.
                registerMethod = "";
            }
        }
        model.setRegisterMethod(registerMethod);
    }

    /**
     * Same notification as the create button, since either choice makes the panel valid.
     */
    private void updateButtonActionPerformed(java.awt.event.ActionEvent evt) {
        fireStateChanged(new javax.swing.event.ChangeEvent(this));
    }

}
