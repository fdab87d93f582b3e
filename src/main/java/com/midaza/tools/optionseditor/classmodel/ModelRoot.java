/*
 * Builds the top node of the options editor tree. It always has a root package child, plus
 * optional indexes, schemata and databases nodes, each present only while its configuration has
 * been set through the matching setter. Every child is registered with the inherited pass-up
 * listener, so child events are re-fired from this root. Insert, remove and structure events first
 * call clearCache, which disposes and rebuilds the optional nodes from the stored configurations.
 * getChild, getChildCount and getIndexOfChild derive positions from which optional nodes exist, in
 * the order package, indexes, schemata, databases.
 */
package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.DatabasesConfiguration;
import com.midaza.tools.ptj.configuration.GlobalConfiguration;
import com.midaza.tools.ptj.configuration.GlobalManager;
import com.midaza.tools.ptj.configuration.IndexesConfiguration;
import com.midaza.tools.ptj.configuration.SchemataConfiguration;

/**
 * The root node of the configuration model.
* 
*/

public class ModelRoot extends ModelPiece implements ModelNode {

	private DatabasesConfiguration databasesConfiguration;
    private IndexesConfiguration indexesConfiguration;
    private GlobalManager        globalManager;
    private SchemataConfiguration schemataConfiguration;

	private ModelPackage rootPackage;
	private ModelSchemata modelSchemata;
	private ModelDatabases modelDatabases;
    private ModelIndexes modelIndexes;

	/**
	 * Creates a root model.
	 * 
	 * @param confs the global configuration object
	 */
    ModelRoot(final ClassesPersistenceConfiguration confs) {
        // pathInTree was set by the implicit super() call before this line, so the package node's
        // path is this root's path plus itself, one level below the root.
        rootPackage = new ModelPackage(pathInTree, confs,
            new com.midaza.tools.util.classmodel.Package(
            /* the empty name package */""));

        this.rootPackage.addTreeModelListener(passUpTreeModelListener);

        // The persistence configuration doubles as the GlobalManager that getConfiguration asks;
        // the three optional configurations start null, so a fresh root reports one child until
        // the setters run.
        this.globalManager = confs;
	}

	/**
	 * init everything.
    */

    public void clearCache() {
		// Rebuilds only the optional nodes; rootPackage is kept as it is.
		init();
	}

	/**
	 * returns the child object.
    * 
	 */
    public ModelNodeOrLeaf getChild(int index) {
        // Example: with indexes absent and schemata and databases set, index 1 becomes 0 after the
        // first decrement, skips the indexes block and returns schemata; index 2 returns
        // databases, and index 3 or any negative index falls through to the exception.
        if (index == 0)
            return getRootPackage();
        index--;
        if (modelIndexes != null) {
            if (index == 0)
                return modelIndexes;
            index--;
        }
        if (modelSchemata != null) {
            if (index == 0)
                return modelSchemata;
            index--;
        }
        if (modelDatabases != null) {
            if (index == 0)
                return modelDatabases;
            index--;
        }
		throw new RuntimeException("ModelRoot.getChild(): non-allowed index");
	}

	/**
	 * returns the number of children.
    * 
	 */
    public int getChildCount() {
        // Starts at one for the root package, which is always present, and adds one per optional
        // node, matching the positions getChild walks.
        int count = 1;
        if (modelIndexes != null) {
            count++;
        }
        if (modelSchemata != null) {
            count++;
        }
        if (modelDatabases != null) {
            count++;
        }
		return count;
	}

	public GlobalConfiguration getConfiguration() {
        return this.globalManager.getGlobalConfiguration();
	}

	/**
	 * returns the index of the child.
    * 
	 */
    public int getIndexOfChild(final Object child) {
        int index = 0;
		// Any ModelPackage instance maps to 0 by type rather than identity, and an unrecognised
		// child throws instead of returning -1.
		if (child instanceof ModelPackage) {
            return index;
        }
         index++;
        if (modelIndexes != null) {
            if (index > 0 && child instanceof ModelIndexes) {
                return index;
            }
            index++;
        }
        if (modelSchemata != null) {
            if (index > 0 && child instanceof ModelSchemata) {
                return index;
            }
            index++;
        }
        if (modelDatabases != null) {
            if (index > 0 && child instanceof ModelDatabases) {
                return index;
            }
            index++;
        }
        throw new RuntimeException(
            "ModelRoot.getIndexOfChild(): non-allowed child: " + child);
	}

	public String getName() {
		return "";
	}

	/**
     * returns the {@link #rootPackage}.
	 * 
	 * @return the root package.
	 */
	private ModelPackage getRootPackage() {
		return this.rootPackage;
	}

	public int getType() {
		return 3;
	}

	/**
	 * initalize everything.
	 */
	private void init() {
		this.initDatabases();
		this.initSchemata();
        this.initIndexes();
	}

	private void initDatabases() {

		// An existing node is disposed before the field is overwritten or cleared; a null
		// configuration leaves the child absent, so later children shift down one position.
		if (this.modelDatabases != null)
			this.modelDatabases.dispose();
		if (this.databasesConfiguration == null) {
			this.modelDatabases = null;
		} else {
			this.modelDatabases = new ModelDatabases(this.pathInTree,
                this.databasesConfiguration);
			// This registration is what relays the new node's events from the root and lets them
			// trigger clearCache.
			this.modelDatabases.addTreeModelListener(this.passUpTreeModelListener);
		}
	}

	private void initIndexes() {

		if (this.modelIndexes != null)
			this.modelIndexes.dispose();
		if (this.indexesConfiguration == null) {
			this.modelIndexes = null;
		} else {
			this.modelIndexes = new ModelIndexes(this.pathInTree,
                this.indexesConfiguration);
			this.modelIndexes.addTreeModelListener(this.passUpTreeModelListener);
		}
	}

	private void initSchemata() {

		if (this.modelSchemata != null)
			this.modelSchemata.dispose();
		if (this.schemataConfiguration == null) {
			this.modelSchemata = null;
		} else {
			this.modelSchemata = new ModelSchemata(this.pathInTree,
                this.schemataConfiguration);
			this.modelSchemata.addTreeModelListener(this.passUpTreeModelListener);
		}
}

	/**
	 * Method setDatabasesConfiguration.
	 *  
	 * @param databasesConfiguration
	 */
	public void setDatabasesConfiguration(
        final DatabasesConfiguration databasesConfiguration) {
		// Stores the configuration and rebuilds just the databases node; this method fires no tree
		// event on the root itself.
		this.databasesConfiguration = databasesConfiguration;
		initDatabases();
	}

	/**
	 * Method setIndexesConfiguration.
	 *  
	 * @param indexesConfiguration
	 */
	public void setIndexesConfiguration(
        final IndexesConfiguration indexesConfiguration) {
		this.indexesConfiguration = indexesConfiguration;
		initIndexes();
	}

	/**
	 * Method setSchemataConfiguration.
	 *  
	 * @param schemataConfiguration
	 */
	public void setSchemataConfiguration(
        final SchemataConfiguration schemataConfiguration) {
		this.schemataConfiguration = schemataConfiguration;
		initSchemata();
	}

}
