/*
 * Presents a schemata configuration as a tree node whose children are ModelSchema wrappers, one
 * per schema configuration, built lazily and cached until clearCache. The constructor subscribes
 * to configuration changes and turns type 0 changes into a structure-changed event on this node's
 * path. dispose unsubscribes that listener when the node is dropped.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ConfigurationChangeEvent;
import com.midaza.tools.ptj.configuration.ConfigurationChangeListener;
import com.midaza.tools.ptj.configuration.SchemaConfiguration;
import com.midaza.tools.ptj.configuration.SchemataConfiguration;

import java.util.Arrays;

import javax.swing.event.TreeModelEvent;
import javax.swing.tree.TreePath;

/**
* 
* Wrapper for a schemata configuration model object.
* 
*/
public class ModelSchemata extends ModelPiece implements ModelNode {

	private ModelSchema[] schemata;

	private SchemataConfiguration schemataConfiguration;

	private ConfigurationChangeListener confChangeListener;

	/**
	 * Creates an schemata model object wrapping a configuration object.
	 * 
	 * @param selfTreePath the current tree path
	 * @param configModel the configuration object
	 */
	public ModelSchemata(final TreePath selfTreePath,
        final SchemataConfiguration configModel) {
		super(selfTreePath);
		this.schemataConfiguration = configModel;
		// Keeping the listener in a field lets dispose remove this exact instance later.
		configModel.addConfigurationChangeListener(confChangeListener = new ConfigurationChangeListener() {

			public void confChanged(final ConfigurationChangeEvent ce) {
				if (ce.getType() == 0) {
					// The schemata cache is not cleared here; the event carries the configuration
					// as source, and listeners decide how to rebuild.
					ModelSchemata.this.fireTreeStructureChanged(new TreeModelEvent(
                        ce.getSource(), ModelSchemata.this.pathInTree));
				}
			}

		});
	}

	private ModelSchema[] _getSchemata() {
        SchemaConfiguration[] schemaConf = this.schemataConfiguration
            .getSchemaConfiguration();
        // The wrapper array has the same length and order as the configuration array, so child i
        // wraps schema configuration i.
        ModelSchema[] result = new ModelSchema[schemaConf.length];

        for (int i = 0; i < schemaConf.length; i++) {
			result[i] = new ModelSchema(schemaConf[i]);
		}

		return result;
	}

	public void clearCache() {
		this.schemata = null;
	}

	/**
	 * Stops listening to the configuration, for a node that the root replaces.
	 */
	void dispose() {
		this.schemataConfiguration.removeConfigurationChangeListener(confChangeListener);
	}

	public ModelNodeOrLeaf getChild(final int index) {
		// An index outside the cached array throws ArrayIndexOutOfBoundsException.
		return getSchemata()[index];
	}

	public int getChildCount() {
		return getSchemata().length;
	}

	public int getIndexOfChild(final Object child) {
        // Lookup uses equals, which ModelSchema inherits from Object, so only the exact wrappers
        // in the current cache match; a wrapper created before clearCache yields -1.
        return Arrays.asList(this.getSchemata()).indexOf(child);
	}

	public String getName() {
		return "";
	}

	/**
	 * with cached query.
	 *
	 * @return the available schemata
	 */
	private ModelSchema[] getSchemata() {

		if (this.schemata == null) {
			this.schemata = _getSchemata();
		}

		return this.schemata;
	}

	public int getType() {
		return 13;
	}

}
