/*
 * Edits the storage and traversal options of one persistent field held in a MemberConfiguration,
 * with nested string and collection sub-panels. The enable flags must be set before
 * setConfigModel, which builds the storage alternatives and adds the optional panels, and before
 * load, which copies model values into the widgets. save, also triggered through
 * SaveListener.dataChanged, writes the widget state back. Changes in the child panels are passed
 * on to this panel's ChangeListeners as ChangeEvents with this panel as their source.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.MemberConfiguration;
import com.midaza.tools.ptj.configuration.PcTypeManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor panel for individual Collection and String class members.
 */
public class MemberPanel extends JPanel implements SaveListener {
    /** Config model representing field to edit */
    private MemberConfiguration configModel;
    /** Type manager handed to the collection member panel */
    private PcTypeManager pcTypeManager;

    Border border1;
    TitledBorder mainBorder;
    JPanel northPanel = new JPanel();
    StringMemberPanel stringMemberPanel = new StringMemberPanel();
    CollectionMemberPanel collectionMemberPanel = new CollectionMemberPanel();
    VerticalFlowLayout verticalFlowLayout2 = new VerticalFlowLayout();
    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Relays child events under this panel's identity. loadStorageChoice also detaches it from
     * storageChoicePanel while it selects a value, so a selection made by code does not look like
     * a user edit.
     */
    private ChangeListener myChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            fireStateChanged(new ChangeEvent(MemberPanel.this));
        }
    };

    private boolean clean;

    /**
     * Copy-on-write list: add and remove replace the Vector instead of changing it, so
     * fireStateChanged can loop over the reference it read without holding the lock.
     */
    private transient Vector changeListeners;

    /* disable/enable the various panels for some member types */
    private boolean serializationChoiceEnabled = true;

    /**
     * This flag and the serialize and reference flags are read only by initStorageChoice during
     * load, so they must be set before load to change which storage buttons appear.
     */
    private boolean embeddedChoiceEnabled = true;

    private boolean referenceChoiceEnabled = true;

    /**
     * This flag and the item-type and incremental flags are read only in setConfigModel, where
     * they decide which panels are added to northPanel; setting them later changes nothing until
     * setConfigModel runs again.
     */
    private boolean storageTypeChoiceEnabled = true;

    private boolean itemTypeChoiceEnabled = true;

    private boolean incrementalChoiceEnabled = true;

    ThreeStatePanel dependPanel = new ThreeStatePanel();

    ThreeStatePanel incrementalPanel = new ThreeStatePanel();

    OptionChoicePanel storageChoicePanel = new OptionChoicePanel();

    /**
     * Built in setConfigModel to wrap whichever concrete alternative the model reports as its
     * default; save tells the choices apart by object identity against these four fields.
     */
    private OptionAlternative defaultAlternative;

    private OptionAlternative referenceAlternative;

    private OptionAlternative serializeAlternative;

    private OptionAlternative embeddedAlternative;

    //==========================================================================
    /** Default constructor. */
    public MemberPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==========================================================================
    public synchronized void addChangeListener(ChangeListener l) {
        // Clones before adding so a fire loop already running keeps its own snapshot; a listener
        // that is already registered is ignored.
        Vector v = changeListeners == null ? new Vector(2) : (Vector) changeListeners
                .clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }

    //==========================================================================
    /*
          * @see SaveListener#dataChanged(SaveEvent)
          */
    public void dataChanged(SaveEvent evt) {
        // Saving is driven from outside: a SaveEvent from the owning editor is what pushes this
        // panel's state into the model.
        save();
    }

    //==========================================================================
    void dependPanel_actionPerformed(ActionEvent e) {
        fireStateChanged(new ChangeEvent(this));
    }

    //==========================================================================
    protected void fireStateChanged(ChangeEvent e) {
        if (changeListeners != null) {
            // Takes a local reference to the current Vector; a listener added or removed during
            // the loop swaps in a new Vector and does not disturb this iteration.
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
            }
        }
    }

    //==========================================================================
    void incrementalPanel_actionPerformed(ActionEvent e) {
        fireStateChanged(new ChangeEvent(this));
    }

    //==========================================================================
    /**
     * Init the storage chooser based on the member's type.
     */
    private void initStorageChoice() throws IOException {

        // Alternatives are collected in a fixed order (serialize, embedded, reference), and the
        // default choice is always last so that it appears as the final radio button.
        Vector alternatives = new Vector(4);
        if (serializationChoiceEnabled)
            alternatives.add(serializeAlternative);
        if (embeddedChoiceEnabled)
            alternatives.add(embeddedAlternative);
        if (referenceChoiceEnabled)
            alternatives.add(referenceAlternative);
        // alt's: order is important: appears in last radio button
        alternatives.add(defaultAlternative);

        // The default is always present, so the chooser is enabled only when at least one concrete
        // mode is allowed; with all three flags false it shows just the default and is disabled.
        storageChoicePanel.setEnabled(alternatives.size() > 1);
        storageChoicePanel.setAlternatives(alternatives);
        storageChoicePanel.init();
    }

    //==========================================================================
    void jbInit() throws Exception {
        // Builds the fixed layout once from the constructor; the collection, incremental and
        // storage panels are added later by setConfigModel, so they come after the string panel.
        border1 = new EtchedBorder(EtchedBorder.RAISED, Color.white, new Color(
                134, 134, 134));
        mainBorder = new TitledBorder(border1, "Field Settings");
        this.setLayout(borderLayout1);
        this.setBorder(mainBorder);
        northPanel.setLayout(verticalFlowLayout2);
        // Registered once here so that edits in either sub-panel reach this panel's listeners.
        collectionMemberPanel.addChangeListener(myChangeListener);
        stringMemberPanel.addChangeListener(myChangeListener);

        dependPanel.setTrueLabel("Dependent");
        dependPanel.setFalseLabel("Self-responsible");
        dependPanel.setTitle("Traversal Behaviour");
        dependPanel.setTrueToolTip("Follow this reference in recursive traversals.");
        dependPanel.setFalseToolTip("Do not follow this reference in recursive traversals.");
        dependPanel.setDefaultToolTip("Use class setting");
        dependPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dependPanel_actionPerformed(e);
            }
        });

        incrementalPanel.setTrueLabel("Incremental");
        incrementalPanel.setFalseLabel("All at once");
        incrementalPanel.setTitle("Blob member storage");
        incrementalPanel.setTrueToolTip("Read/write blob members continously");
        incrementalPanel.setFalseToolTip("Read/write Blob members in one sweep");
        incrementalPanel.setDefaultToolTip("Use class setting");
        incrementalPanel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(ActionEvent e) {
                incrementalPanel_actionPerformed(e);
            }
        });
        storageChoicePanel.setTitle("Storage Mode");

        // stringMemberPanel starts out visible; setStringSettingsEnabled can remove it or add it
        // back later.
        this.add(northPanel, BorderLayout.CENTER);
        northPanel.add(dependPanel, null);
        northPanel.add(stringMemberPanel, null);
    }

    //==========================================================================
    /**
     * load editor components from model.
     */
    public void load() throws IOException {
        // A model is required: without setConfigModel this throws instead of showing empty
        // widgets.
        if (configModel != null) {
            mainBorder.setTitle(new StringBuffer("Field: ").append(
                    configModel.getClassName()).append(".").append(
                    configModel.getName()).toString());
            // The alternatives must be installed before loadStorageChoice selects one of them,
            // because the selection is one of the same object instances.
            initStorageChoice();
            loadStorageChoice();
            // Each three-state panel is given its actual value, its is-default flag and the class
            // default first, and init then refreshes the panel from those settings.
            dependPanel.setActualIsDefault(configModel.getDependIsDefault());
            dependPanel.setActualValue(configModel.getDepend());
            dependPanel.setDefaultValue(configModel.getDependDefault());
            dependPanel.init();
            incrementalPanel
                    .setActualIsDefault(configModel.getIncrementalIsDefault());
            incrementalPanel.setActualValue(configModel.getIncremental());
            incrementalPanel
                    .setDefaultValue(configModel.getIncrementalDefault());
            incrementalPanel.init();
            stringMemberPanel.load();
            collectionMemberPanel.load();
            makeValid();
        } else
            throw new RuntimeException("MemberPanel: no configuration set.");
    }

    //==========================================================================
    /**
     * Makes a choice of one of the alternatives shown in the config panel.
     */
    private void loadStorageChoice() throws IOException {

        // Detached while the stored value is selected and re-attached afterwards, so loading does
        // not fire a change event.
        storageChoicePanel.removeChangeListener(myChangeListener);
        // Explicit serialization wins; otherwise an explicit embedded setting picks embedded or
        // reference; otherwise default. For example, serializedIsDefault=false, serialized=false,
        // embeddedIsDefault=false, embedded=false selects reference.
        if ((!configModel.getSerializedIsDefault()) && configModel.getSerialized()) {
            storageChoicePanel.setSelectedAlternative(serializeAlternative);
        } else if (!configModel.getEmbeddedIsDefault()) {
            if (configModel.getEmbedded())
                storageChoicePanel.setSelectedAlternative(embeddedAlternative);
            else
                storageChoicePanel.setSelectedAlternative(referenceAlternative);
        } else {
            storageChoicePanel.setSelectedAlternative(defaultAlternative);
        }

        storageChoicePanel.addChangeListener(myChangeListener);
    }

    //==========================================================================
    /**
     * Validate children.
     */
    void makeValid() {
        stringMemberPanel.makeValid();
        collectionMemberPanel.makeValid();
    }

    //==========================================================================
    public synchronized void removeChangeListener(ChangeListener l) {
        if ((changeListeners != null) && changeListeners.contains(l)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(l);
            changeListeners = v;
        }
    }

    //==========================================================================
    /**
     * save changes to model.
     */
    void save() {
        if (configModel != null) {
            configModel.setDepend(dependPanel.isActualValue());
            configModel.setDependIsDefault(dependPanel.isActualIsDefault());
            configModel.setIncremental(incrementalPanel.isActualValue());
            configModel.setIncrementalIsDefault(incrementalPanel.isActualIsDefault());

            OptionAlternative selectedAlternative = storageChoicePanel
                    .getSelectedAlternative();

            // Both is-default flags come from the same selection. Choosing embedded writes
            // embeddedIsDefault=false, embedded=true, serializedIsDefault=false, serialized=false.
            // Choosing reference writes all four as false, which loadStorageChoice reads back as
            // reference.
            configModel.setEmbeddedIsDefault(selectedAlternative == defaultAlternative);
            configModel.setEmbedded(selectedAlternative == embeddedAlternative);
            configModel.setSerializedIsDefault(selectedAlternative == defaultAlternative);
            configModel.setSerialized(selectedAlternative == serializeAlternative);

            stringMemberPanel.save();
            collectionMemberPanel.save();
        }
    }

    //==========================================================================
    void serialization3StatePanel_actionPerformed(ActionEvent e) {
        fireStateChanged(new ChangeEvent(this));
    }

    //==========================================================================
    private void setClean(boolean clean) {
        this.clean = clean;
    }

    //==========================================================================
    /**
     * Sets the configuration data model, and initializes its member editors with
     * the contents of the model's collection and string members.
     */
    public void setConfigModel(MemberConfiguration model, PcTypeManager pcTypeManager)
            throws IOException {
        // The model is passed to both sub-panels here; the collection panel also gets the type
        // manager.
        configModel = model;
        stringMemberPanel.setConfigModel(model);
        this.pcTypeManager = pcTypeManager;
        collectionMemberPanel.setConfigModel(model, pcTypeManager);

        // New alternative objects are created on every call, so load must follow before save,
        // because save compares the selection against these new instances by identity.
        referenceAlternative = new OptionAlternative("reference");
        serializeAlternative = new OptionAlternative("serialize");
        embeddedAlternative = new OptionAlternative("embedded");

        // The default button wraps the concrete mode the model reports as its default: embedded if
        // getEmbeddedDefault is true, otherwise serialize if getSerializedDefault is true,
        // otherwise reference.
        if (this.configModel.getEmbeddedDefault()) {
            defaultAlternative = new OptionAlternative("default", embeddedAlternative);
        } else if (this.configModel.getSerializedDefault()) {
            defaultAlternative = new OptionAlternative("default", serializeAlternative);
        } else {
            defaultAlternative = new OptionAlternative("default", referenceAlternative);
        }
        // place panels:
        if (itemTypeChoiceEnabled)
            northPanel.add(collectionMemberPanel, null);
        if (incrementalChoiceEnabled)
            northPanel.add(incrementalPanel, null); // place before
        // storageChoicePanel
        if (storageTypeChoiceEnabled)
            northPanel.add(storageChoicePanel, null);
    }

    public void setEmbeddedChoiceEnabled(boolean embeddedChoiceEnabled) {
        this.embeddedChoiceEnabled = embeddedChoiceEnabled;
    }

    public void setIncrementalChoiceEnabled(boolean incrementalChoiceEnabled) {
        this.incrementalChoiceEnabled = incrementalChoiceEnabled;
    }

    public void setItemTypeChoiceEnabled(boolean itemTypeChoiceEnabled) {
        this.itemTypeChoiceEnabled = itemTypeChoiceEnabled;
    }

    public void setReferenceChoiceEnabled(boolean referenceChoiceEnabled) {
        this.referenceChoiceEnabled = referenceChoiceEnabled;
    }

    public void setSerializeChoiceEnabled(boolean serializationChoiceEnabled) {
        this.serializationChoiceEnabled = serializationChoiceEnabled;
    }

    public void setStorageTypeChoiceEnabled(boolean storageTypeChoiceEnabled) {
        this.storageTypeChoiceEnabled = storageTypeChoiceEnabled;
    }

    public void setStringSettingsEnabled(boolean isStringType) {
        // Adding a component again appends it at the end of northPanel, so after it has been
        // removed the string panel comes back below the other panels.
        if (isStringType)
            northPanel.add(stringMemberPanel);
        else
            northPanel.remove(stringMemberPanel);
    }

    //==========================================================================
}
