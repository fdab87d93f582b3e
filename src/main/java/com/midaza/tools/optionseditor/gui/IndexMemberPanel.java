/*
 * Edits one index member's settings held in an IndexMemberConfiguration, using a sort-order
 * selector, a string comparison selector and a significance sub-panel. Callers must pass the
 * configuration and the indexed field to setConfigModel before load. load copies each setting's
 * actual, is-default and default values into the selectors and retitles the border with the index,
 * member and type names. save writes the selector states back and leaves significance to its
 * sub-panel. Changes in any of the three children are forwarded to registered ChangeListeners
 * through fireStateChanged.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.ConfigurationToContextVisitor;
import com.midaza.tools.ptj.configuration.IndexMemberConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Define the member of an index. For a pre-selected member (field) display:
 *
 * <ol> <br>- the sort order (ascending, descending or default),
 * <br>- the string comparison method (binary, lexical or default),
 * <br>- the significance settings. </ol>
 */

public class IndexMemberPanel extends JPanel
{
  /**
   * Fixed once when the class loads, from whether the property exists at all. Its value is
   * ignored, so any value turns on the configuration dump in load.
   */
  static final boolean DEBUG = (System.getProperty("poet.debug.opted") != null);
    private IndexMemberConfiguration configModel;
    private AbstractField field;
    VerticalFlowLayout verticalFlowLayout1 =
        new VerticalFlowLayout();
    Border border1;
    TitledBorder mainBorder;
    Border border2;
    Border border3;
    TitledBorder sortOrderBorder;
    Border border4;
    TitledBorder titledBorder4;
    Border border5;
    ThreeStatePanel ascendingDescendingPanel = new ThreeStatePanel();
    ThreeStatePanel naturalLexicalPanel = new ThreeStatePanel();
    private boolean clean;
    /**
     * add and remove always swap in a new Vector instead of changing this one, so an iteration in
     * fireStateChanged keeps a stable list. Marked transient, so listeners are not serialized.
     */
    private transient Vector changeListeners;
    SignificancePanel significancePanel1 = new SignificancePanel();

    public IndexMemberPanel()
    {
        // Exceptions from jbInit are printed rather than rethrown, so construction still returns
        // an instance even if the layout was only partly built.
        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public synchronized void addChangeListener(ChangeListener changeListener)
    {
        // Copy-on-write: clone the current list, or start one with capacity 2. A listener that is
        // already registered is not added twice, and in that case the field is left unchanged.
        Vector newListeners =
                changeListeners == null ? new Vector(2)
                                        : (Vector)changeListeners.clone();
        if (!newListeners.contains(changeListener))
        {
            newListeners.addElement(changeListener);
            changeListeners = newListeners;
        }
    }

    void ascendingDescendingPanel_actionPerformed(ActionEvent e)
    {
        // The selector's ActionEvent becomes the source of the new ChangeEvent, not this panel.
        fireStateChanged( new ChangeEvent( e ) );
    }

    protected void fireStateChanged(ChangeEvent e)
    {
        if (changeListeners != null)
        {
            // Reads the field once into a local. The loop then walks one consistent snapshot even
            // if add or remove replaces the Vector meanwhile, since this method is not
            // synchronized.
            Vector listeners = changeListeners;
            int count = listeners.size();
            for (int i = 0; i < count; ++i)
            {
                ((ChangeListener)listeners.elementAt(i)).stateChanged(e);
            }
        }
    }

    public int getDefaultSignificance()
    {
        return significancePanel1.getDefaultSignificance();
    }

    public boolean isAllowStringSettings()
    {
        // String settings count as allowed exactly when the comparison selector is enabled, which
        // setAllowStringSettings controls.
        return naturalLexicalPanel.isEnabled();
    }

    void jbInit() throws Exception
    {
        border1 = new EtchedBorder(EtchedBorder.RAISED,java.awt.Color.white,new Color(134, 134, 134));
        mainBorder = new TitledBorder(border1,
            "Index Member");
        border2 = new EtchedBorder(EtchedBorder.RAISED,java.awt.Color.white,new Color(142, 142, 142));
        border3 = new EtchedBorder(EtchedBorder.RAISED,java.awt.Color.white,new Color(142, 142, 142));
        sortOrderBorder = new TitledBorder(border3,
            "Sort order");
        border4 = new EtchedBorder(EtchedBorder.RAISED,java.awt.Color.white,new Color(142, 142, 142));
        titledBorder4 = new TitledBorder(border4,
            "String comparison method");
        border5 = BorderFactory.createEmptyBorder();
        this.setLayout(verticalFlowLayout1);
        this.setBorder(mainBorder);
        // For this selector true means descending and false means ascending. The initial true is
        // replaced by the model's value in load.
        ascendingDescendingPanel.setActualValue(true);
        ascendingDescendingPanel.setFalseLabel("ascending");
        ascendingDescendingPanel.setTitle("Sort order");
        ascendingDescendingPanel.setTrueLabel("descending");
        ascendingDescendingPanel.setTrueToolTip("Descending sort order");
        ascendingDescendingPanel.setFalseToolTip("Ascending sort order");
        ascendingDescendingPanel.setDefaultToolTip("Use default.");
        ascendingDescendingPanel.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            ascendingDescendingPanel_actionPerformed(e);
                        }
                    });
        // For this selector true means lexical and false means binary.
        naturalLexicalPanel.setActualValue(true);
        naturalLexicalPanel.setFalseLabel("binary");
        naturalLexicalPanel.setTitle("String comparison method");
        naturalLexicalPanel.setTrueLabel("lexical");
        naturalLexicalPanel.setTrueToolTip("Compare Strings with respect to the language specific ordering");
        naturalLexicalPanel.setFalseToolTip("Compare Strings with respect to ASCII code order");
        naturalLexicalPanel.setDefaultToolTip("Use the default.");
        naturalLexicalPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                naturalLexicalPanel_actionPerformed(e);
            }
        });
        // Significance events are passed on as they are, while the two selectors' ActionEvents are
        // wrapped in a new ChangeEvent.
        significancePanel1.addChangeListener(new javax.swing.event.ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                significancePanel1_stateChanged(e);
            }
        });
        // The order of adding fixes the vertical stacking: comparison method on top, then sort
        // order, then significance.
        this.add(naturalLexicalPanel, null);
        this.add(ascendingDescendingPanel, null);
        this.add(significancePanel1, null);
    }

    /**
     * Requires setConfigModel first. A null model throws a RuntimeException. The field is
     * dereferenced for the title, so a null field fails with a NullPointerException.
     */
    public void load()
    {
        if (configModel != null)
        {
            if ( DEBUG )
            {
                System.out.println( "IndexMemberPanel.load()" );
                ConfigurationToContextVisitor.printConfiguration( configModel, System.out );
            }

            // Produces a title of the form Index: 'name'  Member: 'full name'  Type: 'type name',
            // with two spaces between the parts.
            mainBorder.setTitle(new StringBuffer("Index: '")
                                .append(configModel.getIndexName())
                                .append("'  Member: '")
                                .append(field.getFullName())
                                .append("'  Type: '")
                                .append(field.getTypeName())
                                .append("'")
                                .toString());
            // Actual value, is-default flag and default value are all set before init() is called
            // on the selector, and the comparison selector follows the same order.
            this.ascendingDescendingPanel.setActualValue(configModel.
                    getDescending());
            this.ascendingDescendingPanel.setActualIsDefault(configModel.
                    getDescendingIsDefault());
            this.ascendingDescendingPanel.setDefaultValue(configModel.getDescendingDefault());
            ascendingDescendingPanel.init();
            this.naturalLexicalPanel.setActualValue(configModel.getLexicalOrder());
            this.naturalLexicalPanel.setActualIsDefault(configModel.
                    getLexicalOrderIsDefault());
            this.naturalLexicalPanel.setDefaultValue(configModel.getLexicalOrderDefault());
            naturalLexicalPanel.init();
            // The significance sub-panel loads from the same model object it received in
            // setConfigModel.
            significancePanel1.load();
            // Validation runs last, after every child holds its new state.
            makeValid();
        }
        else
        {
            throw new RuntimeException(
            "IndexMemberPanel.load(): configuration incomplete");
        }
    }

    public void makeValid()
    {
        naturalLexicalPanel.makeValid();
        ascendingDescendingPanel.makeValid();
        significancePanel1.makeValid();
    }

    void naturalLexicalPanel_actionPerformed(ActionEvent e)
    {
       fireStateChanged( new ChangeEvent( e ) );
    }

    public synchronized void removeChangeListener(
        ChangeListener changeListener)
    {
        // Clones only when the listener is present, so removing an unknown listener, or removing
        // from an empty list, changes nothing.
        if (changeListeners != null &&
            changeListeners.contains(changeListener))
        {
            Vector newListeners = (Vector)changeListeners.clone();
            newListeners.removeElement(changeListener);
            changeListeners = newListeners;
        }
    }

    public void save()
    {
        // Unlike load, a missing model is silently ignored here. For each selector the is-default
        // flag is written before the value.
        if ( configModel != null )
        {
            configModel.setDescendingIsDefault(
                this.ascendingDescendingPanel.isActualIsDefault());
            configModel.setDescending(this.ascendingDescendingPanel.
                                              isActualValue());
            configModel.setLexicalOrderIsDefault(
                this.naturalLexicalPanel.isActualIsDefault());
            configModel.setLexicalOrder(this.naturalLexicalPanel.
            isActualValue());
            significancePanel1.save();
        }
    }

    public void setAllowStringSettings(boolean allow)
    {
        // Disabling string settings also disables the significance panel, while the sort order
        // selector stays enabled.
        naturalLexicalPanel.setEnabled(allow);
        significancePanel1.setEnabled(allow);
    }

    private void setClean(boolean setClean)
    {
        this.clean = setClean;
    }

    public void setConfigModel(IndexMemberConfiguration configModel, AbstractField field)
    {
        this.configModel = configModel;
        this.field = field;
        // The model is shared with the significance panel, so both write into the same object on
        // save.
        significancePanel1.setConfigModel( configModel );
    }

    public void setDefaultSignificance(int newDefaultSignificance)
    {
        significancePanel1.setDefaultSignificance(newDefaultSignificance);
    }

    void significancePanel1_stateChanged(ChangeEvent e)
    {
        // Passes the sub-panel's event through unchanged.
        fireStateChanged(e);
    }
}
