/*
 * Shows a vertical list of IndexMemberDisplayLine rows, one for each field in an index. init
 * stores the available fields, the IndexConfiguration and the controller, creates one row per
 * selected field name, and then load rebuilds the visible children from memberLines. An edit in
 * any row fires an InputPresentEvent and a ChangeEvent. Removing a row drops it from memberLines,
 * rebuilds the panel and reports whether any rows remain. save writes the chosen field names to
 * the configuration and then lets each row save itself.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.Field;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * List panel for indexed member fields.
 */
class MembersListPanel extends JPanel {

    static final boolean DEBUG = PanelControllerImpl.DEBUG;

    static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

    /** Available field choices */
    private AbstractField[] fields;

    /** List of displayed lines */
    Vector memberLines = new Vector();

    /**
     * Configuration model representing values to load into the fields drop down
     */
    private IndexConfiguration indexConfiguration;

    /**
     * Copy-on-write like changeListeners: registration swaps in a cloned Vector, so firing
     * iterates a stable snapshot.
     */
    private transient Vector inputPresentListeners;

    private transient Vector changeListeners;

    private IndexesController indexesController;

    //==========================================================================
    public synchronized void addChangeListener(ChangeListener l) {
        Vector v = changeListeners == null ? new Vector(2) : (Vector) changeListeners
                .clone();
        if (!v.contains(l)) {
            v.addElement(l);
            changeListeners = v;
        }
    }

    //==========================================================================
    public synchronized void addInputPresentListener(InputPresentListener l) {
        Vector v = inputPresentListeners == null ? new Vector(2) : (Vector) inputPresentListeners
                .clone();
        if (!v.contains(l)) {
            v.addElement(l);
            inputPresentListeners = v;
        }
    }

    //==========================================================================
    /**
     * Add a field panel.
     */
    public IndexMemberDisplayLine addNewMemberLine() {
        // Each row is given the fields array, the configuration and the controller stored by init,
        // so rows must be created only after init has set them.
        final IndexMemberDisplayLine line = new IndexMemberDisplayLine();
        line.setConfigModel(indexConfiguration, fields);
        line.setIndexesController(indexesController);
        line.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (MembersListPanel.TRACE_EVENTS) {
                    System.out.println(new StringBuffer(
                            "MembersListPanel event: ").append(e).toString());
                }
                // Any edit within a row counts as complete input, so input-present listeners
                // always get true here.
                fireDataChanged(new InputPresentEvent(this, true));
                fireStateChanged(new ChangeEvent(MembersListPanel.this));
            }
        });
        line.addRemoveListener(new RemoveListener() {
            public void removeItem(RemoveEvent e) {
                if (MembersListPanel.TRACE_EVENTS) {
                    System.out.println(new StringBuffer(
                            "MembersListPanel event: ").append(e).toString());
                }
                // The row is removed from the model first; load then rebuilds the children without
                // it, and validate and repaint update the display at once.
                memberLines.remove(line);
                load();
                validate();
                repaint();
                // After a removal, input counts as present only if at least one row remains;
                // removing the last row reports false.
                fireDataChanged(new InputPresentEvent(this, !memberLines.isEmpty()));
            }
        });
        // The row is added to the model but not to the panel; it becomes visible only on the next
        // load.
        memberLines.add(line);
        line.load();
        return line;
    }

    //==========================================================================
    /**
     * Input change
     */
    protected void fireDataChanged(InputPresentEvent e) {
        if (TRACE_EVENTS) {
            System.out.println(new StringBuffer("MembersListPanel, fire: ").append(e)
                    .toString());
        }
        if (inputPresentListeners != null) {
            // Reads the current listener Vector once; a registration made during the loop replaces
            // the field without affecting this pass.
            Vector listeners = inputPresentListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((InputPresentListener) listeners.elementAt(i)).dataChanged(e);
            }
        }

    }

    //==========================================================================
    /**
     * Any change
     */
    protected void fireStateChanged(ChangeEvent e) {
        if (TRACE_EVENTS) {
            System.out.println(new StringBuffer("MembersListPanel, fire:").append(e)
                    .toString());
        }
        if (changeListeners != null) {
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((ChangeListener) listeners.elementAt(i)).stateChanged(e);
            }
        }

    }

    //==========================================================================
    private IndexMemberDisplayLine getMemberLine(int i) {
        return (IndexMemberDisplayLine) memberLines.elementAt(i);
    }

    //==========================================================================
    String[] getSelectedFields() {
        // Returns one name per row, in row order; every row must have a field selected, because
        // getField() is dereferenced for each row.
        int num = getSelectedFieldsNum();
        String result[] = new String[num];
        int k = 0;
        for (int i = 0; i < memberLines.size(); i++) {
            result[k++] = getMemberLine(i).getField().getFullName();
        }
        return result;
    }

    //==========================================================================
    int getSelectedFieldsNum() {
        return memberLines.size();
    }

    //==========================================================================
    /**
     * Sets the list of available fields in drop down and adds a line for
     * each selected field.
     */
    void init(AbstractField fields[], String[] selectedFields,
            IndexConfiguration configModel, IndexesController indexesController) {
        setLayout(new VerticalFlowLayout());
        this.fields = fields;
        this.indexConfiguration = configModel;
        this.indexesController = indexesController;
        int height = 0;
        // One row per selected name, in the given order; an empty array produces an empty list.
        for (int i = 0; i < selectedFields.length; i++) {
            IndexMemberDisplayLine disp = addNewMemberLine();
            disp.setSelectedField(selectedFields[i]);
            height += disp.getPreferredSize().height;
        }
        // Builds the visible rows from the rows just created.
        load();
    }

    //==========================================================================
    /**
     * Load UI contents from model
     */
    public void load() {
        // Empties the panel and re-adds every row after reloading it; invalidate marks the layout
        // for recomputation.
        removeAll();
        for (int i = 0; i < memberLines.size(); i++) {
            IndexMemberDisplayLine disp = getMemberLine(i);
            disp.load();
            add(disp);
        }
        invalidate();
    }

    //==========================================================================
    /* Utility function for testing. */
    public static void main(String[] args) {
        // Test harness: three fields, one of them declared in a superclass, and a member list that
        // includes "c", which matches none of them; the controller is null.
        JFrame frame = new JFrame();
        Field fields[] = { new Field("int", "a", 0, "Test"),
                new Field("langer.name.Person", "inh", 0, "x.SuperClass"),
                new Field("java.lang.String", "b", 0, "Test") };

        String[] members = { "a", "c", "b" };

        IndexConfiguration configModel = new ClassesPersistenceConfiguration()
                .getNewIndexConfiguration();
        configModel.setClassName("Test");
        MembersListPanel panel = new MembersListPanel();
        panel.init(fields, members, configModel, null);
        panel.load();
        frame.getContentPane().add(panel);
        frame.pack();
        frame.setVisible(true);
        panel.makeValid();
    }

    //==========================================================================
    public void makeValid() {
        for (int i = 0; i < memberLines.size(); i++) {
            getMemberLine(i).makeValid();
        }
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
    public synchronized void removeInputPresentListener(InputPresentListener l) {
        if ((inputPresentListeners != null) && inputPresentListeners.contains(l)) {
            Vector v = (Vector) inputPresentListeners.clone();
            v.removeElement(l);
            inputPresentListeners = v;
        }
    }

    public void save() {
        // Writes the list of names first and then lets each row store its own settings.
        indexConfiguration.setMembers(getSelectedFields());
        for (int i = 0; i < memberLines.size(); i++) {
            getMemberLine(i).save();
        }
    }
    //==========================================================================
}
