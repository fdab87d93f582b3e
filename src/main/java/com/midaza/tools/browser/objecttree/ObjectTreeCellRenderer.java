package com.midaza.tools.browser.objecttree;

import com.midaza.rt.db.Identifiable;
import com.midaza.rt.generic.GenericObject;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer for trees.
 */
public class ObjectTreeCellRenderer extends DefaultTreeCellRenderer implements DBServiceRetriever {
    private boolean stringDisplayOfReferences = true;
    /**
     * Static, but reassigned by every constructor.
     */
    private static ImageProvider imageProvider;
    private Icon objectsIcon;
    private Icon objectIcon;
    private Icon keyValueIcon;
    private Icon primitiveIcon;
    private Icon collectionIcon;
    private Icon mapIcon;
    private Icon nullIcon;
    private DBServiceRetriever myDBServiceRetriever;

    /**
     * Default constructor.
     * 
     * @param theSrv The <code>DBServiceRetriever</code> object to use.
     */
    public ObjectTreeCellRenderer(final DBServiceRetriever theSrv) {
        imageProvider = ImageProvider.getInstance();

        myDBServiceRetriever = theSrv;
        // objectsIcon is an instance field and is still null here, so every renderer loads its own
        // icons.
        if (objectsIcon == null) {
            initIcons();
        }
    }

    //*----------------------------------------- DBServiceRetriever interface --------------------------------------------------
    /**
     * Returns a reference to the used <code>DBService</code> object.
     * 
     * @return A <code>DBService</code> object.
     */
    public DBService getDBService() {
        return myDBServiceRetriever.getDBService();
    }

    //*---------------------------------- DefaultTreeCellRenderer method overrides --------------------------------------------
    /**
     * Configures the renderer based on the passed in components.
     *
     * @param tree JTree we are rendering in.
     * @param o object in tree.
     * @param sel indicates whether the Node is selected.
     * @param expanded indicates whether the Node is expanded.
     * @param leaf indicates whether the Node is a leaf node.
     * @param row row index of node.
     * @param hasFocus indicates whether the Node has focus.
     * @return A component whose paint() method will render the Node.
     */
    public Component getTreeCellRendererComponent(final JTree tree, final Object o, final boolean sel, final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
        String displayString;
        String toolTipString;

        // Sets up the label's selection, focus and colour state; for AbstractNode values the text,
        // icon and tooltip are then overwritten below.
        super.getTreeCellRendererComponent(tree, o, sel, expanded, leaf, row, hasFocus);

        // Values that are not AbstractNode get the plain default rendering.
        if (!(o instanceof AbstractNode)) {
            return super.getTreeCellRendererComponent(tree, o, sel, expanded, leaf, row, hasFocus);
        }

        if (o instanceof MapEntryNode) {
            // a map entry node
            final MapEntryNode node = (MapEntryNode)o;
            String keyString = null;
            // A null key gets a visible placeholder instead of being passed to the formatter.
            if (node.getKeyObject() == null) {
                keyString = " - null - ";
            } else {
                keyString = CellFormatter.get().formatValue(node.getKeyObject(), getDBService().getPersistenceManager());
            }
            // Displayed as "key : value"; entry nodes have no tooltip.
            displayString = keyString + " : " + CellFormatter.get().formatValue(node.getValueObject(), getDBService().getPersistenceManager());

            toolTipString = null;
            setIcon(keyValueIcon);
        } else {
            final AbstractNode node = (AbstractNode)o;
    
            // this and the next one is because, if in Collection or Map, there is no
            // fieldName, so it doesn't make sense to show an empty fieldName and pollute the display
            final StringBuffer dispBuff = new StringBuffer();
            // getFieldName must not return null. An empty name drops the "name = " prefix, so a
            // collection element shows "int 5" instead of "count = int 5".
            if (!node.getFieldName().equals("")) {
                dispBuff.append(node.getFieldName()).append(" = ");
            }
            dispBuff.append(CellFormatter.get().formatClassName(node.getRealType())).append(" ");
            String fieldString = null;
            final Object actualObject = node.getFieldValue();
            if (actualObject instanceof Identifiable) {
                // For a ReferenceNode the identifier comes from the node's value, which must be a
                // GenericObject, rather than from the field value.
                if (node instanceof ReferenceNode) {
                    // to give the real ObjectIdentifier, if identifiable
                    final GenericObject actualGO = (GenericObject)node.getValue();
                    fieldString = CellFormatter.get().formatObjectIdentifier(actualGO, getDBService().getPersistenceManager());
                } else {
                    fieldString = CellFormatter.get().formatValue(actualObject, getDBService().getPersistenceManager());
                }
            } else {
                fieldString = CellFormatter.get().formatValue(actualObject, getDBService().getPersistenceManager());
            }
            dispBuff.append(fieldString);
            if (node instanceof CollectionNode) {
                dispBuff.append(" ").append(node.getSize()).append(" ").append(CellFormatter.get().formatClassName(node.getItemType()));
    
                // "[Ljava.lang.Object;" is the JVM class name of Object[], and such arrays get
                // their own icon.
                if (node.getRealType().equals("[Ljava.lang.Object;")) // Arrays of Objects displayed differently
                    setIcon(objectsIcon);
                else
                    setIcon(collectionIcon);
            } else if (node instanceof MapNode) {
                // Maps show their full size from getSize, not the number of children built so far.
                dispBuff.append(" ").append(node.getSize());
                setIcon(mapIcon);
            }
            displayString = dispBuff.toString();
    
            // The tooltip uses the declared type and the raw type name, where the display text
            // uses formatClassName.
            final StringBuffer toolString =  new StringBuffer(node.getDeclaredType()).append(" ");
            if (!node.getFieldName().equals("")) {
                toolString.append(node.getFieldName()).append(" = ");
            }
            toolString.append(node.getRealType()).append(" ").append(CellFormatter.get().formatValue(node.getFieldValue(), getDBService().getPersistenceManager()));
            if (node instanceof CollectionNode) {
                toolString.append(" ").append(node.getSize()).append(" ").append(node.getItemType());
            } else if (node instanceof MapNode) {
                toolString.append(" ").append(node.getSize());
            }
            toolTipString = toolString.toString();
    
            // A reference node whose field value is null gets the null icon. Node types not
            // matched here keep the icon set by the super call.
            if (node instanceof ReferenceNode) {
                if (node.getFieldValue() == null) {
                    setIcon(nullIcon);
                } else {
                    setIcon(objectIcon);
                }
            } else if (node instanceof PrimitiveNode) {
                setIcon(primitiveIcon);
            }
        }
        setText(displayString);
        setToolTipText(toolTipString);
        return this;
    }

    //*---------------------------------------- Helper methods ----------------------------------------------------------------
    private void initIcons() {
        // The numbers are image indices in ImageProvider.
        objectsIcon = imageProvider.getIcon(19);
        objectIcon = imageProvider.getIcon(18);
        keyValueIcon = imageProvider.getIcon(17);
        primitiveIcon = imageProvider.getIcon(9);
        collectionIcon = imageProvider.getIcon(14);
        mapIcon = imageProvider.getIcon(11);
        nullIcon = imageProvider.getIcon(20);
    }

    //*---------------------------------- JComponent method overrides ---------------------------------------------------------
    // in here, we force the tree node to use the corresponding LookAndFeel's values.
    public void updateUI() {
        super.updateUI();

        // Icons and colours are re-read from the current look and feel on every updateUI call, so
        // a change of look and feel reaches the tree cells.
        setLeafIcon(UIManager.getIcon("Tree.leafIcon"));
        setClosedIcon(UIManager.getIcon("Tree.closedIcon"));
        setOpenIcon(UIManager.getIcon("Tree.openIcon"));

        setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
        setTextNonSelectionColor(UIManager.getColor("Tree.textForeground"));
        setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
        setBackgroundNonSelectionColor(UIManager.getColor("Tree.textBackground"));
        setBorderSelectionColor(UIManager.getColor("Tree.selectionBorderColor"));
    }
}
