package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.classmodel.ModelDatabase;
import com.midaza.tools.optionseditor.classmodel.ModelIndex;
import com.midaza.tools.optionseditor.classmodel.ModelNodeOrLeaf;
import com.midaza.tools.optionseditor.classmodel.ModelSchema;
import com.midaza.tools.ptj.configuration.Configuration;

import java.util.EventObject;

/**
 * Carries the selected item's type and, for types 1, 4 and 12 only, that item's configuration. For
 * every other type the configuration is null.
 */
public class ItemSelectionEvent extends EventObject {

  private Configuration conf;
  private int type;

  /**
   * Constructor.
   * @param source the source of the event
   * @param leaf the selected tree item
   */
  public ItemSelectionEvent(
      Object source, ModelNodeOrLeaf leaf
  ){
    super(source);

    // Set the type
    this.type = leaf.getType();

    // Each case casts to the matching model class, so a leaf whose type does not match its class
    // throws ClassCastException. A null leaf throws NullPointerException.
    switch (this.type) {
      case 1:
        // Cast to Database and get the configuration
        conf = ((ModelDatabase)leaf).getConfiguration();
        break;
      case 4:
        // Cast to Index and get the configuration
        conf = ((ModelIndex)leaf).getIndexConfiguration();
        break;
      case 12:
        // Cast to Schema and get the configuration
        conf = ((ModelSchema)leaf).getConfiguration();
        break;
      default:
        conf = null;
        break;
    }
  }
	/**
	 * Returns the conf.
	 * @return Configuration
	 */
	public Configuration getConfiguration() {
		return conf;
	}

	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType() {
		return type;
	}

}
