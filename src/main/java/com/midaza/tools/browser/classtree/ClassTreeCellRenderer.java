/*
 * Renders the nodes of the class trees. Class nodes get class icons and, for classes with an
 * extent, an instance count; package and named-roots nodes get their own icons; field, index and
 * index-entry nodes use their own icons and text. The icons are loaded once into static fields
 * shared by all instances. Until setDBServiceRetriever is called, each cell keeps the default
 * rendering from DefaultTreeCellRenderer.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.jdo.Extents;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Component;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ClassTreeCellRenderer extends DefaultTreeCellRenderer
  implements DBServiceRetriever {

  /**
   * Loaded by the first constructor; pcClassIcon being null marks them as not yet loaded.
   */
  private static Icon pcClassIcon;
  private static Icon pcClassOpenIcon;
  private static Icon fieldIcon;
  private static Icon indexIcon;
  private static Icon indexOpenIcon;
  private static Icon packageIcon;
  private static Icon packageOpenIcon;
  private DBServiceRetriever dbServiceRetriever;

  public ClassTreeCellRenderer() {
    if (pcClassIcon == null)
      initIcons();
  }
  public DBService getDBService() {
    return dbServiceRetriever.getDBService();
  }
  public Component getTreeCellRendererComponent(JTree tree, Object value,
    boolean sel, boolean expanded, boolean leaf, int row,
    boolean hasFocus) {

    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
      row, hasFocus);

    // Without a retriever there is no PersistenceManager, so the default label and icon from super
    // stay.
    if (dbServiceRetriever == null) return this;

    // Fetched for every cell, because the extent counts and the field formatting need it.
    PersistenceManager pm =
      getDBService().getPersistenceManager();
    String label;
    if (value instanceof PersClassTreeNode) {
      PersClassTreeNode node = (PersClassTreeNode) value;
      setToolTipText(node.getToolTip());
      label = CellFormatter.get().formatClassName(node.getLongName());
      Object userObject = node.getUserObject();
      if (userObject != null) { // it's a class node
        if (expanded)
          setIcon(pcClassOpenIcon);
        else
          setIcon(pcClassIcon);
        ClassMetaData meta = (ClassMetaData) userObject;
        // Appends the extent size, for example " [12]"; a size of -1 is shown as " [0]".
        if (meta.getHasExtent()) {
          try {
            int size = Extents.size
              (GenericSupport.getExtent(pm, meta.getName(), true));
            label += " [" + (size == -1 ? 0 : size) + "]";
          } catch (JDOUserException e) {
            // On failure the exception message replaces the whole label, class name included.
            label = e.getMessage();
          }
        }
      } else { // it's a package node or the named roots node
        // Compares the formatted label, not the long name, to recognise the named-roots node.
        if (!label.equals("NAMED_ROOTS")) {
          if (expanded) setIcon(packageOpenIcon);
          else setIcon(packageIcon);
        } else
          setIcon(ImageProvider.getInstance().getIcon(16));
      }
    } else
    if (value instanceof FieldTreeNode) {
      setIcon(fieldIcon);
      // Field text and tooltip both come from CellFormatter, using the same PersistenceManager.
      ClassInfo.FieldInfo fi = ((FieldTreeNode) value).getValue();
      label = CellFormatter.get().formatValue(fi, pm);
      setToolTipText(CellFormatter.get().formatToolTip(fi, pm));
    } else
    if (value instanceof IndexTreeNode) {
      if (expanded) setIcon(indexOpenIcon);
      else setIcon(indexIcon);
      setToolTipText(null);
      label = String.valueOf(value);
    } else
    if (value instanceof IndexEntryTreeNode) {
      setIcon(fieldIcon);
      setToolTipText(null);
      label = String.valueOf(value);
    } else {
      setToolTipText(null);
      label = String.valueOf(value);
    }

    setText(label);
    return this;
  }
  private final void initIcons() {
    ImageProvider provider = ImageProvider.getInstance();
    pcClassIcon = provider.getIcon(8);
    pcClassOpenIcon = provider.getIcon
      (8, 1);
    fieldIcon = provider.getIcon(9);
    indexIcon = provider.getIcon(4);
    indexOpenIcon = provider.getIcon
      (4, 1);
    packageIcon = provider.getIcon(7);
    packageOpenIcon = provider.getIcon
			(7, 1);
  }
  public void setDBServiceRetriever(DBServiceRetriever r) {
    dbServiceRetriever = r;
  }
  /**
   * Re-reads the look-and-feel defaults so colours and default icons follow a UI change; the
   * per-cell setIcon calls still override the icons.
   */
  public void updateUI() {
    super.updateUI();
    setLeafIcon(UIManager.getIcon("Tree.leafIcon"));
    setClosedIcon(UIManager.getIcon("Tree.closedIcon"));
    setOpenIcon(UIManager.getIcon("Tree.openIcon"));
    setTextSelectionColor(UIManager.getColor("Tree.selectionForeground"));
    setTextNonSelectionColor(UIManager.getColor("Tree.textForeground"));
    setBackgroundSelectionColor(UIManager.getColor("Tree.selectionBackground"));
    setBackgroundNonSelectionColor(UIManager.getColor("Tree.textBackground"));
    setBorderSelectionColor(UIManager.getColor(
        "Tree.selectionBorderColor"));
  }
}
