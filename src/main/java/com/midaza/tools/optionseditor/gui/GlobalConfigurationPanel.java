package com.midaza.tools.optionseditor.gui;

import com.midaza.product.Product;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.ConfigurationToContextVisitor;
import com.midaza.tools.ptj.configuration.GlobalConfiguration;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the global configuration: the backend choice (explicit POET, explicit NAVAJO, or
 * automatic) and the schema name. The database name field is only enabled or disabled here.
 */
public class GlobalConfigurationPanel extends JPanel {

    /**
     * Debug output is on whenever the property is set, whatever its value.
     */
    static final boolean DEBUG = System.getProperty("poet.debug.opted") != null;

    /**
     * The configuration model object.
     */
    private GlobalConfiguration configModel;

    ThreeStatePanel backendPanel = new ThreeStatePanel();

    /**
     * Clean state indication.
     */
    private boolean clean;

    /**
     * Indicates the assumed default backend. This property should be set to
     * the default backend, as determined by the backend detection. A panel
     * displaying the backend will show this value as the label for the default
     * radio button.
     */
    private Backend defaultBackend = Backend.POET;

    /**
     * A set of change listener objects.
     */
    private transient Vector changeListeners;

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    JLabel schemaLabel = new JLabel();

    JTextField schemaTextField = new JTextField();

    JLabel databaseLabel = new JLabel();

    JTextField databaseTextField = new JTextField();

    /**
     * Creates a new instance of this class.
     */
    public GlobalConfigurationPanel() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds a {@link ChangeListener}.
     * @param listener The listener to add. */
    public synchronized void addChangeListener(ChangeListener listener) {
        Vector targets = (this.changeListeners == null) ?
            new Vector(2) : (Vector) this.changeListeners.clone();
        if (!targets.contains(listener)) {
            targets.addElement(listener);
            this.changeListeners = targets;
        }
    }

    /** Updates the panels enabled and disabled state after the backend panel has
     * been changed.
     * @param event The ActionEvent object.
     */
    void backendPanel_actionPerformed(ActionEvent event) {
        // makeValid runs first so the enabled states reflect the new choice before save checks
        // whether the backend panel is enabled.
        makeValid();
        save();
        fireStateChanged(new ChangeEvent(this));
    }

    /* (non-Javadoc)
     * @see com.midaza.tools.optionseditor.gui.SaveListener#dataChanged(com.midaza.tools.optionseditor.gui.SaveEvent)
     */
    public void dataChanged(SaveEvent event) {
        save();
    }

    /**
     * Fires an event to all listeners.
     * @param event The event to fire.
     */
    protected void fireStateChanged(ChangeEvent event) {
        // Dispatch iterates the Vector current at entry. add and removeChangeListener replace the
        // Vector rather than change it, so dispatch is not disturbed by them.
        if (this.changeListeners != null) {
            Vector targets = this.changeListeners;
            int cnt = targets.size();
            for (int i = 0; i < cnt; i++) {
                ((ChangeListener) targets.elementAt(i)).stateChanged(event);
            }
            return;
        }
    }

    /** Returns the assumed default backend.
     * @return The property value.
     */
    public Backend getDefaultBackend() {
        return this.defaultBackend;
    }

    /** Returns the attributed text field object's input state. */
    private boolean hasProperContent(JTextField textField) {
        String name = textField.getText();
        // Null and empty both count as no content; a string of spaces counts as content.
        return ((name != null) && (!"".equals(name)));
    }

    /**
     * Initializes this component.
     * @throws Exception if something goes wrong.
     */
    void jbInit() throws Exception {
        // Starts on the true (POET) value until load replaces it.
        this.backendPanel.setActualValue(true);
        this.backendPanel.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    backendPanel_actionPerformed(e);
                }
            }
        );
        this.backendPanel.setTrueToolTip("Choose FastObjects e7/t7 backend explicitly.");
        this.backendPanel.setFalseToolTip("Choose FastObjects j2 backend explicitly.");
        this.backendPanel.setDefaultToolTip("Determine backend by classpath inspection");
        this.backendPanel.setFalseDisplay("FastObjects j1/j2");
        this.backendPanel.setFalseLabel("j1/j2");
        this.backendPanel.setDefaultLabel("Automatic");
        this.backendPanel.setTitle("FastObjects Backend");
        this.backendPanel.setTrueLabel("e7/t7");
        this.backendPanel.setTrueDisplay("FastObjects e7/t7");
        this.schemaLabel.setToolTipText("");
        this.schemaLabel.setText("schema name:");
        this.setLayout(this.gridBagLayout1);
        this.databaseLabel.setText("database name:");
        this.schemaTextField.setToolTipText("logical name of the dictionary (only FastObjects e7/t7)");
        this.schemaTextField.addFocusListener(
            new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    schemaTextField_focusLost(e);
                }
            }
        );
        this.schemaTextField.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    schemaTextField_actionPerformed(e);
                }
            }
        );
        this.databaseTextField.setToolTipText("Logical name of the database");
        this.add(
            this.schemaLabel,
            new GridBagConstraints(
                0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 6), 0, 0
            )
        );
        // Only this cell has weightx 1.0, but GridBagLayout gives a column the largest weight of
        // its cells, so both text fields in column 1 widen with the panel.
        this.add(
            this.schemaTextField,
            new GridBagConstraints(
                1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 6, 6), 0, 0
            )
        );
        this.add(
            this.databaseLabel,
            new GridBagConstraints(
                0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST,
                GridBagConstraints.NONE,
                new Insets(0, 6, 0, 6), 0, 0
            )
        );
        this.add(
            this.databaseTextField,
            new GridBagConstraints(
                1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(6, 0, 6, 6), 0, 0
            )
        );
        // The backend chooser spans both columns in row 0, above the two label and field rows.
        this.add(
            this.backendPanel,
            new GridBagConstraints(
                0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0
            )
        );
    }

    /**
     * Loads the data into the components.
     */
    public void load() {
        if (DEBUG) {
            System.out.println("GlobalConfigurationPanel.load()");
            ConfigurationToContextVisitor.printConfiguration(
                this.configModel, System.out);
        }
        // The boolean panel maps true to Backend.POET and false to any other backend, for both the
        // default and the actual value.
        this.backendPanel.setDefaultValue(
            this.getDefaultBackend() == Backend.POET);
        this.backendPanel.setActualIsDefault(
            this.configModel.getBackendIsDefault());
        // If the backend cannot be determined, the error is printed and the actual value keeps
        // whatever it held before, so the rest of the panel still loads. Like the lines around it,
        // this needs a model to be set.
        try {
            this.backendPanel.setActualValue(
                this.configModel.getBackend() == Backend.POET);
        }
        catch (Product.DetermineException ex) {
            System.err.println(ex.toString());
        }
        this.backendPanel.init();
        this.schemaTextField.setText(this.configModel.getSchemaName());
        makeValid();
    }

    /**
     * Enables all components in a way so they reflect the configuration state.
     */
    void makeValid() {
        // True means POET.
        boolean isPOET = this.backendPanel.isActualValue();

        // Examples: NAVAJO enables the database field and disables the schema field. POET with an
        // empty schema enables only the schema field. POET with schema "x" enables both.
        this.setDatabaseEnabled(
            !isPOET ||hasProperContent(this.schemaTextField));
        this.setSchemaEnabled(isPOET);

        this.backendPanel.makeValid();
    }

    /** Removes a {@link ChangeListener}.
     * @param listener The listener to remove. */
    public synchronized void removeChangeListener(ChangeListener listener) {
        if (this.changeListeners != null && this.changeListeners.contains(listener)) {
            Vector targets = (Vector) this.changeListeners.clone();
            targets.removeElement(listener);
            this.changeListeners = targets;
        }
    }

    /**
     * Writes the received settings back to the configuration model objects.
     */
    void save() {
        if (this.configModel == null) {
            return;
        }
        // A disabled backend panel leaves the model's backend unchanged.
        if (this.backendPanel.isEnabled()) {
            if (this.backendPanel.isActualIsDefault()) {
                // null records that no backend is chosen explicitly, matching the Automatic
                // button.
                this.configModel.setBackend(null);
            }
            else {
                this.configModel.setBackend(
                    this.backendPanel.isActualValue()
                        ? Backend.POET : Backend.NAVAJO);
            }
        }
        // Written regardless of backend or enabled state, so a schema name typed under POET is
        // kept after switching backends.
        this.configModel.setSchemaName(this.schemaTextField.getText());
    }

    /** Updates the panels enabled and disabled state after the schema name
     * text field has been changed.
     * @param e The ActionEvent object.
     */
    void schemaTextField_actionPerformed(ActionEvent e) {
        // Pressing Enter and losing focus both run the same refresh and save, so the schema name
        // is committed either way.
        makeValid();
        save();
        fireStateChanged(new ChangeEvent(this));
    }

    /** Updates the panels enabled and disabled state after the schema name
     * text field has been changed.
     * @param e The FocusEvent object.
     */
    void schemaTextField_focusLost(FocusEvent e) {
        makeValid();
        save();
        fireStateChanged(new ChangeEvent(this));
    }

    /**
     * Encloses the clean state property.
     * @param clean The new property value.
     */
    private void setClean(boolean clean) {
        this.clean = clean;
    }

    /** Sets the new configuration model. All local settings are merely
     * redundant copies of the values in this object.
     * @param model The new configuration model.
     */
    public void setConfigModel(GlobalConfiguration model) {
        // Setting the model does not reload the display; call load afterwards.
        this.configModel = model;
    }

    /** Sets the enabled status of the database panel.
     * @param status The new status.
     */
    private void setDatabaseEnabled(boolean status) {
        this.databaseTextField.setEnabled(status);
        this.databaseLabel.setEnabled(status);
    }

    /** Sets the assumed default backend.
     * @param defaultBackend The default backend.
     */
    public void setDefaultBackend(Backend defaultBackend) {
        this.defaultBackend = defaultBackend;
    }

    /** Sets the enabled status of the schema panel.
     * @param status The new status.
     */
    private void setSchemaEnabled(boolean status) {
        this.schemaTextField.setEnabled(status);
        this.schemaLabel.setEnabled(status);
    }

}

/* end of file */
