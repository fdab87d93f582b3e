/*
 * Renders cells of the options model tree, taking the icon from the node's numeric type through
 * the shared ImageProvider and the label and tooltip from the node's class. A single renderer
 * instance serves every cell. getTreeCellRendererComponent stores the node before calling the base
 * class, because the base class asks for the icon through the overridden getters, which read that
 * field. It then overwrites the text and returns itself.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.browser.CellFormatter;
import com.midaza.tools.misc.gui.ImageProvider;
import com.midaza.tools.optionseditor.classmodel.ModelDatabases;
import com.midaza.tools.optionseditor.classmodel.ModelField;
import com.midaza.tools.optionseditor.classmodel.ModelIndexes;
import com.midaza.tools.optionseditor.classmodel.ModelNodeOrLeaf;
import com.midaza.tools.optionseditor.classmodel.ModelPackage;
import com.midaza.tools.optionseditor.classmodel.ModelRoot;
import com.midaza.tools.optionseditor.classmodel.ModelSchemata;
import com.midaza.tools.util.classmodel.AbstractField;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Format the properties tree cell.
 *
 *
 */
public class HierarchyTreeCellRenderer extends DefaultTreeCellRenderer {

  static final boolean DEBUG=false;

  /**
   * Node of the cell being painted; it holds the value from the most recent
   * getTreeCellRendererComponent call.
   */
  private ModelNodeOrLeaf displayValue;
  private ImageProvider imageProvider;

  private static String ROOT_DISPLAY = "Global";
  private static String DEFAULT_PACKAGE_DISPLAY = "Packages";
  private static String INDEXES_DISPLAY = "Indexes";
  private static String SCHEMATA_DISPLAY = "Schemata";
  private static String DATABASES_DISPLAY = "Databases";

  HierarchyTreeCellRenderer(){
    this.imageProvider = ImageProvider.getInstance();
  }

  public Icon getClosedIcon() {
    return imageProvider.getIcon(getDisplayType());
  }

  // maps the model type to the image type; all known types but 16 share the number
  private int getDisplayType() {
   // Types 10, 11, 14 and any other unlisted value give -1, which is passed to the ImageProvider
   // unchanged; for example type 16 asks for image 40, while type 11 asks for -1.
   switch (displayValue.getType()) {
    case 0:
     return 0;
    case 1:
	 return 1;
    case 2:
	 return 2;
    case 3:
     return 3;
    case 4:
     return 4;
    case 5:
     return 5;
    case 6:
     return 6;
    case 7:
	 return 7;
    case 8:
	 return 8;
    case 9:
	 return 9;
    case 12:
	 return 12;
    case 13:
     return 13;
    case 15:
	 return 15;
    case 16:
	 return 40;
    default:
	 return -1;
   }
  }

  public Icon getLeafIcon() {
   return imageProvider.getIcon(getDisplayType());
  }

  public Icon getOpenIcon() {
    // Uses the same image number as the closed icon, with 1 as the provider's second argument.
    return imageProvider.getIcon(getDisplayType(), 1);
  }

  public Component getTreeCellRendererComponent(JTree tree,
      Object value, boolean sel, boolean expanded,
      boolean leaf, int row, boolean hasFocus){
    // Throws ClassCastException if the tree holds any value that is not a ModelNodeOrLeaf.
    displayValue = (ModelNodeOrLeaf) value;
    super.getTreeCellRendererComponent(tree, displayValue, sel, expanded, leaf, row, hasFocus);

    // Runs after super, which has already set a text from the value, so these labels replace it.
    setDisplayString();

    return this;
  }

  private void setDisplayString() {

   // tooltips only for root, fields and packages
   if (displayValue instanceof ModelRoot)
   { setText(ROOT_DISPLAY);
    setToolTipText("Global settings"); }
   else
   if (displayValue instanceof ModelSchemata)
   { setText(SCHEMATA_DISPLAY);
    // Cleared explicitly, since the reused component would otherwise keep the tooltip of the cell
    // painted before.
    setToolTipText(null); }
   else
   if (displayValue instanceof ModelIndexes)
   { setText(INDEXES_DISPLAY);
    setToolTipText(null); }
   else
   if (displayValue instanceof ModelDatabases)
   { setText(DATABASES_DISPLAY);
    setToolTipText(null); }
   else
   if (displayValue instanceof ModelField)
   { AbstractField me = ((ModelField) displayValue).getField();
    // For a field of type java.lang.String named x, the label is the CellFormatter form of
    // "java.lang.String x", while the tooltip keeps the raw string.
    setText(CellFormatter.get().formatClassName(me.getTypeName() + " " + me.getName()));
    setToolTipText(me.getTypeName() + " " + me.getName()); }
   else
   if (displayValue instanceof ModelPackage)
   { // handle default package
   if (((ModelPackage) displayValue).isDefaultPackage())
    { setText(DEFAULT_PACKAGE_DISPLAY);
    setToolTipText("Settings of default package"); }
   else
    { setText(displayValue.getName());
    setToolTipText("Settings of package " + ((ModelPackage)displayValue).getPackage()); } }
   else
   { setText(displayValue.getName());
    setToolTipText(null); }
  }
}
