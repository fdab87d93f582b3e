package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.PackageConfiguration;
import com.midaza.tools.ptj.configuration.SchemataManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The <code>PackagePanel</code> Component represents 
 * the Java package Configuration option thru GUI controls.
 */
public class PackagePanel extends JPanel implements SaveListener {

    static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

    /** the editors model */
    private PackageConfiguration configModel;
    
    /** the default Border */
    Border border;
    
    /** the default TitledBorder */
    TitledBorder mainBorder;
                                                                                                            
    /** The panel holding the settings controls */
    JPanel settingsPanel = new JPanel();
    
    /** The default layout */
    BorderLayout borderLayout = new BorderLayout();
                                                                                                                        
    /** The event listeners of this class */
    private transient Vector changeListeners;
    
    /** A ThreeStatePanel controlling the has extent option */
    ThreeStatePanel extentPanel = new ThreeStatePanel();
    
    /* The default layout */
    GridBagLayout gridBagLayout = new GridBagLayout();
    
    /** A ThreeStatePanel controlling the Unicode option */
    ThreeStatePanel unicodePanel = new ThreeStatePanel();
    
    /** A ThreeStatePanel controlling the Incremental option */
    ThreeStatePanel incrementalPanel = new ThreeStatePanel();
    
    /** A panel to occupy unused place. */
    JPanel fillerPanel = new JPanel();
    
    /** Flag indicating if the Unicode setting is allowed for this package */
    private boolean offerUnicodeSetting = true;
    
    /** Flag indicating if the incremental setting is allowed for this package */
    private boolean offerIncrementalSetting = true;
    
    /** Default constructor */
    public PackagePanel() {
        // Any exception from jbInit is only printed, so construction still succeeds and can leave
        // a partly built panel.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a ChangeListener to the set of listeners.
     *
     * @param listener the ChangeListener object to add
     */
    public synchronized void addChangeListener(ChangeListener listener) {
        /*
          Use the 'copy on use' method to avoid the need to
          synchronize the notify method.
        */
        
        Vector targets = (changeListeners == null) ?
            new Vector(2) :
            (Vector) changeListeners.clone();

        //add the listener if it's not already added
        if (!targets.contains(listener)) {
            // The listener is added to a copy, and that copy then replaces the field, so a Vector
            // already handed out is never changed. A duplicate listener is ignored and the field
            // is left as it was.
            targets.addElement(listener);
            changeListeners = targets;
        }
    }

    /**
     * @see SaveListener
     */
    public void dataChanged(SaveEvent e) {
        // Any SaveEvent rewrites the whole package configuration from the current panel states.
        save();
    }

    /**
     * Listens to changes in the extent panel.
     */
    void extentPanel_actionPerformed(ActionEvent e) {
        save();
    }

    /**
     * Fires state change event.
     * 
     * @param e The event to be fired to all listeners.
     */
    protected void fireStateChanged(ChangeEvent e) {
        // The field is read once into a local, so an add or remove that swaps in a new Vector does
        // not affect this loop. The Vector being iterated is never changed afterwards.
        if (changeListeners != null) {
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
            }
        }
    }

    /**
     * Listens to changes in the incremental panel.
     */
    void incrementalPanel_actionPerformed(ActionEvent e) {
        save();
    }

    /**
     * Indicates whether the incremental setting is allowed for this package 
     */
    public boolean isOfferIncrementalSetting() { 
        // This reports the panel's enabled state, not offerIncrementalSetting, and the two match
        // only after makeValid().
        return incrementalPanel.isEnabled(); 
    }
    
    /**
     * Indicates whether the Unicode setting is allowed for this package 
     */
    public boolean isOfferUnicodeSetting() {
        return unicodePanel.isEnabled(); 
    }
    
    /**
     * Build the UI of this Panel.
     */
    void jbInit() throws Exception {
        border =
            new EtchedBorder(
                EtchedBorder.RAISED,
                Color.white,
                new Color(134, 134, 134));
        mainBorder =
            new TitledBorder(
                border,
                "Package Settings");
        this.setLayout(borderLayout);
        this.setBorder(mainBorder);
        settingsPanel.setLayout(gridBagLayout);
        extentPanel.setToolTipText(
            "Switch on extent maintenance for classes in this package");
        extentPanel.setFalseDisplay("Do not maintain extent");
        extentPanel.setFalseLabel("off");
        extentPanel.setFalseToolTip(
            "Switch off extent maintenance for classes in this package");
        extentPanel.setTitle("Extent maintenance");
        extentPanel.setTrueDisplay("Maintain extent");
        extentPanel.setTrueLabel("on");
        // Each option panel writes straight through to the model on every action.
        extentPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                extentPanel_actionPerformed(e);
            }
        });
        unicodePanel.setTitle("String member storage");
        unicodePanel.setDefaultToolTip("Use FastObject's default");
        unicodePanel.setFalseDisplay("ISO Latin 1");
        unicodePanel.setFalseLabel("ISO Latin 1");
        unicodePanel.setFalseToolTip(
            "Store string members as 8-bit ISO-Latin 1");
        unicodePanel.setTrueDisplay("Unicode");
        unicodePanel.setTrueLabel("Unicode");
        unicodePanel.setTrueToolTip(
            "Store strings members as 16-bit unicode");
        unicodePanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                unicodePanel_actionPerformed(e);
            }
        });
        incrementalPanel.setFalseLabel("All at once");
        incrementalPanel.setFalseToolTip("Read/write Blob members in one sweep");
        incrementalPanel.setTitle("Blob storage");
        incrementalPanel.setTrueLabel("Incremental");
        incrementalPanel.setTrueToolTip("Read/write blob members continously");
        incrementalPanel.setDefaultToolTip("Use FastObject's default");
        incrementalPanel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                incrementalPanel_actionPerformed(e);
            }
        });
        // The three option panels take rows 0 to 2. The filler at row 4 has weight 1.0 on both
        // axes, so it takes all spare space and keeps the options packed at the top.
        this.add(settingsPanel, BorderLayout.CENTER);
        settingsPanel.add(extentPanel,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,
                0));
        settingsPanel.add(unicodePanel,
            new GridBagConstraints(
                0,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,
                0));
        settingsPanel.add(incrementalPanel,
            new GridBagConstraints(
                0,
                2,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0,0,0,0),
                0,
                0));
        settingsPanel.add(fillerPanel,
            new GridBagConstraints(
                0,
                4,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0,0,0,0),
                0,
                0));
    }
    
    /**
     * Load GUI components from data.
     */
    public void load() {
        // load() requires setConfigModel to have been called first, otherwise the panel cannot be
        // filled and fails with a RuntimeException.
        if (configModel != null) {
            // update border's title:
            String name = 
                "".equals(configModel.getName()) 
                ? "<default package>" 
                : new StringBuffer()
                .append("'")
                .append(configModel.getName())
                .append("'")
                .toString();
            mainBorder.setTitle(
                new StringBuffer()
                .append("Package: ")
                .append(name)
                .append(" ")
                .toString());

            unicodePanel.setActualIsDefault(configModel.getUnicodeIsDefault());
            unicodePanel.setActualValue(configModel.getUnicode());
            unicodePanel.setDefaultValue(configModel.getUnicodeDefault());
            unicodePanel.init();

            extentPanel.setActualIsDefault(
                configModel.getExtentIsDefault());
            extentPanel.setActualValue(configModel.getHasExtent());
            extentPanel.setDefaultValue(configModel.getHasExtentDefault());
            extentPanel.init();
            
            incrementalPanel.setActualIsDefault(configModel.getIncrementalIsDefault());
            incrementalPanel.setActualValue(configModel.getIncremental());
            incrementalPanel.setDefaultValue(configModel.getIncrementalDefault());
            incrementalPanel.init();
            
            // This runs after all three panels are initialised, so the offer flags and the
            // refreshed defaults are applied on top of the loaded values.
            makeValid();
        } else {
            // this is severe, panel is unusable:
            throw new RuntimeException("PackagePanel.load(): configuration incomplete");
        }
    }
    
    /**
     * Enables the offered settings and validates the panels' values.
     */
    void makeValid() {
        // The enabled state comes from the offer flag, so isOfferUnicodeSetting() reports the flag
        // only after this has run. The extent panel has no such flag.
        unicodePanel.setEnabled(offerUnicodeSetting);
        unicodePanel.setDefaultValue(configModel.getUnicodeDefault());
        unicodePanel.init();
        unicodePanel.makeValid();

        incrementalPanel.setEnabled(offerIncrementalSetting);
        incrementalPanel.setDefaultValue(configModel.getIncrementalDefault());
        incrementalPanel.makeValid();

        extentPanel.makeValid();
    }
    
    /**
     * Remove a ChangeListener from the set of listeners.
     *
     * @param listener the ChangeListener object to remove
     */
    public synchronized void removeChangeListener(ChangeListener listener) {

        /*
          Use the 'copy on use' method to avoid the need to
          synchronize the notify method.
        */
        if (changeListeners != null && changeListeners.contains(listener)) {
            // A copy is changed and then swapped in, so a fireStateChanged loop running on the old
            // Vector still sees the old set. An unknown listener leaves the field untouched.
            Vector tmp = (Vector) changeListeners.clone();
            tmp.removeElement(listener);
            changeListeners = tmp;
        }
    } 
    /**
     * Save back GUI components to data model.
     */
    void save() {
        // Every action writes all three settings back, not just the one that changed. Each is
        // written as an is-default flag, then its value. configModel must be non-null, and no
        // ChangeEvent is fired here.
        configModel.setUnicodeIsDefault(unicodePanel.isActualIsDefault());
        configModel.setUnicode(unicodePanel.isActualValue());

        configModel.setExtentIsDefault(extentPanel.isActualIsDefault());
        configModel.setHasExtent(extentPanel.isActualValue());

        configModel.setIncrementalIsDefault(incrementalPanel.isActualIsDefault());
        configModel.setIncremental(incrementalPanel.isActualValue());
    }


    /**
     * Only the configuration is kept and schemataManager is ignored. Nothing is loaded here, so
     * call load() afterwards.
     */
    public void setConfigModel(PackageConfiguration configModel, 
            SchemataManager schemataManager) {
        this.configModel = configModel;
    }

    /**
     * Set the offerIncrementalSetting attribute of the PackagePanel object.
     * Default is true. If set to false, the incremental setting is disabled.
     */
    public void setOfferIncrementalSetting(boolean offerIncrementalSetting) { 
        // This only takes effect at the next makeValid(), so it must be set before load().
        this.offerIncrementalSetting = offerIncrementalSetting; 
    }
    
    /**
     * Set the offerUnicodeSetting attribute of the PackagePanel object.
     * Default is true. If set to false, the Unicode setting is disabled.
     */
    public void setOfferUnicodeSetting(boolean offerUnicodeSetting) {
        // Like the incremental flag, this only takes effect at the next makeValid(), through
        // load().
        this.offerUnicodeSetting = offerUnicodeSetting; 
    }
    
    /**
     * Listens to changes in the unicode panel.
     */
    void unicodePanel_actionPerformed(ActionEvent e) {
        save();
    }
}
