/*
 * Lists the index definitions used by one class and lets the user add, remove or edit them.
 * setConfigModel supplies the IndexesController and the ClassConfiguration. load() throws when the
 * class configuration is missing; otherwise it builds an IndexesListPanel from the class's used
 * index names and configurations, then sets the enabled states. Adding goes through the controller
 * and removing goes through the class configuration, and both rebuild the list afterwards. Edit
 * requests are passed to the controller. Change events from whichever list panel is current are
 * forwarded to this panel's listeners.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel with a list of index definitions applying to a class and controls for adding, removing and displaying these index definitions.
 *
 */
public class IndexesChoicePanel extends JPanel {
    /**
     * One shared instance is attached to each rebuilt list panel, so every list forwards to the
     * same handler.
     */
    private ChangeListener indexesListChangeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            indexesListPanel_stateChanged(e);
        }
    };
    public IndexesChoicePanel() {
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private ClassConfiguration classConfiguration;
    private static boolean DEBUG = false;
    BorderLayout borderLayout1 = new BorderLayout();
    JLabel indexCoiceLabel = new JLabel();
    JPanel indexControlPanel = new JPanel();
    JButton newIndexButton = new JButton();
    JScrollPane indexsScrollPane = new JScrollPane();
    /**
     * An empty list shown until load() or another rebuild replaces it.
     */
    IndexesListPanel indexesListPanel = new IndexesListPanel();
    private transient Vector changeListeners;
    private IndexesController indexesController;
    /**
     * Copy-on-write, as in fireStateChanged: a duplicate listener is ignored, and the first add
     * creates the vector.
     */
    public synchronized void addChangeListener(ChangeListener listener) {
        Vector changeListenersClone = changeListeners == null ?
            new Vector(2) :
            (Vector) changeListeners.clone();
        if (!changeListenersClone.contains(listener)) {
            changeListenersClone.addElement(listener);
            changeListeners = changeListenersClone;
        }
    }

    public void editIndex(IndexConfiguration config) {
        if (DEBUG)
            System.out.println("IndexesChoicePanel.editIndex(): ");
        // A null configuration is ignored. Otherwise the controller from setConfigModel must
        // already be set.
        if (config != null) {
            indexesController.editIndex(config);
        }
    }

    protected void fireStateChanged(ChangeEvent event) {
        if (changeListeners != null) {
            // Iterates a snapshot reference, so listener changes during notification do not affect
            // this pass.
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(event);
            }
        }
    }

    void indexesListPanel_stateChanged(ChangeEvent event) {
        fireStateChanged(event);
    }

    /**
     * Throws away the current list panel and builds a new one from the class configuration's used
     * index names and configurations, with the change listener attached. Adding it to the viewport
     * replaces the viewport's previous view. notLoadable is not filled in here.
     */
    void initIndexes(Collection notLoadable) {
          indexesListPanel = new IndexesListPanel();
          String[] usedIndexNames = classConfiguration.getUsedIndexes();
          IndexConfiguration[] indicesForClass = classConfiguration.getUsedIndexConfigurations();
          indexesListPanel.init(indicesForClass, usedIndexNames, this);
          indexesListPanel.addChangeListener(indexesListChangeListener);
          indexsScrollPane.getViewport().add(indexesListPanel, null);
    }

    void jbInit() throws Exception {
        indexCoiceLabel.setText("Uses index definitions: ");
        indexCoiceLabel.setVerticalAlignment(SwingConstants.TOP);
        this.setLayout(borderLayout1);
        this.setMinimumSize(new Dimension(100, 100));
        this.setPreferredSize(new Dimension(193, 100));
        newIndexButton.setText("Add new");
        newIndexButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                newIndexButton_actionPerformed(e);
            }
        });

        this.add(indexCoiceLabel, BorderLayout.WEST);
        this.add(indexControlPanel, BorderLayout.SOUTH);
        indexControlPanel.add(newIndexButton, null);
        this.add(indexsScrollPane, BorderLayout.CENTER);
        indexsScrollPane.getViewport().add(indexesListPanel, null);
    }
    /**
     * Requires setConfigModel first.
     */
    public void load() {
        if (null != classConfiguration) {
            Set notFound = new HashSet();
            this.initIndexes(notFound);
            if (!notFound.isEmpty()) {
                System.err.println("Could not find the following classes: " + notFound.toString());
            }
           // Runs after the rebuild, so the enabled states apply to the new list panel.
           makeValid();
        } else {
            throw new RuntimeException("IndexesChoicePanel.load(): configuration incomplete. ");
        }
    }
    /**
     * Enable components.
     */
    void makeValid() {
        if (DEBUG)
            System.out.println("IndexesChoicePanel.makeValid() ");
        indexesListPanel.makeValid();
        // The button is enabled only when this panel is enabled and the controller allows another
        // index for this class name. Both setConfigModel values must therefore be set.
        newIndexButton.setEnabled(isEnabled()
        		&& indexesController.canAddIndex(classConfiguration.getName()));
    }
    void newIndexButton_actionPerformed(ActionEvent e) {
        if (DEBUG) System.out.println("IndexesChoicePanel.newIndexButton_actionPerformed: " + e);
        indexesController.addIndex(classConfiguration.getName());
        // The list is rebuilt from classConfiguration, so it shows whatever addIndex changed
        // there.
        this.initIndexes(new HashSet());
        makeValid();
    }
    public synchronized void removeChangeListener(ChangeListener listener) {
        if (changeListeners != null && changeListeners.contains(listener)) {
            Vector v = (Vector) changeListeners.clone();
            v.removeElement(listener);
            changeListeners = v;
        }
    }
    /**
     * Remove index configuration model from class configuration (option) and gui.
     * @param index the index configuration
     */
    public void removeIndex(IndexConfiguration index) {
        if (DEBUG)  {
            System.out.println("IndexesChoicePanel.removeIndex(): " + index);
            System.out.println(Arrays.asList(classConfiguration.getUsedIndexes()));
        }
        if (index != null) {
            // Removes by name from the class configuration only; the controller is not involved. A
            // null index still causes a rebuild.
            classConfiguration.removeUsedIndex(index.getName());
        }
        this.initIndexes(new HashSet());
        makeValid();
    }
    public void save() {
        if (DEBUG)  {
            System.out.println("IndexesChoicePanel.save() ");
        }
    }
    public void setConfigModel(IndexesController indexesController, ClassConfiguration classConfiguration) {
        this.indexesController = indexesController;
        this.classConfiguration = classConfiguration;
    }
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Passes this panel's resulting enabled state down to the list panel that is current at
        // the time of the call.
        indexesListPanel.setEnabled(isEnabled());
    }
    public void setOfferNewIndex(boolean bool) {
        // Sets the button directly; the next makeValid call recomputes it from the enabled state
        // and canAddIndex.
        newIndexButton.setEnabled(bool);
    }
}
