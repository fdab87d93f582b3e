package com.midaza.tools.optionseditor.classmodel;

import com.midaza.tools.ptj.configuration.ConfigurationChangeEvent;
import com.midaza.tools.ptj.configuration.ConfigurationChangeListener;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
* 
* Abstract ModelPiece
* 
*/
public abstract class ModelPiece {

    /**
     * Read once at class load; tracing is on when the property is set to any value.
     */
    static final boolean TRACE_EVENTS = System.getProperty("poet.debug.events.opted") != null;
    
    /**
	 * Keep track of the tree path
	 */
	protected TreePath pathInTree;
    
	/**
	 * list of listeners to the tree model.
	 */
	private transient Vector treeModelListeners;
    
	// listener in case sub parts are composed of tree model themselves.
	protected TreeModelListener passUpTreeModelListener = new TreeModelListener() {

		// These forward events from sub-models to this piece's own listeners. Events that change
		// the set of children clear the cache first, so listeners see the rebuilt children.
		public void treeNodesChanged(TreeModelEvent e) {
            fireTreeNodesChanged(e);
		}
		public void treeNodesInserted(TreeModelEvent e) {
            clearCache();
            fireTreeNodesInserted(e);
		}
		public void treeNodesRemoved(TreeModelEvent e) {
            clearCache();
            fireTreeNodesRemoved(e);
		}
		public void treeStructureChanged(TreeModelEvent e) {
            clearCache();
			fireTreeStructureChanged(e);
		}

	};
    
	protected ConfigurationChangeListener passUpConfigurationChangeListener = new ConfigurationChangeListener() {

		public void confChanged(ConfigurationChangeEvent ce) {
            // A configuration change is reported as a node change at this piece's own path. The
            // event source is this anonymous listener, not the piece.
            fireTreeNodesChanged(new TreeModelEvent(this, pathInTree));
		}

	};
	
	/**
     * creates a Model piece with rootbased path.
	 */
    ModelPiece() {
        // A root piece's path holds only the piece itself.
        pathInTree = new TreePath(this);
    }

	/**
     * creates a model piece with a new treepath.
     */
	ModelPiece(final TreePath p) {
		// A child piece's path is the parent's path plus this piece. It is set before subclass
		// constructors run.
		pathInTree = p.pathByAddingChild(this);
	}

	/**
	 * Adds a listener for the TreeModelEvent posted after the tree changes.
	 */
    synchronized public void addTreeModelListener(TreeModelListener l) {
        // Copy-on-write: the vector is replaced, never changed in place. A fire loop that holds
        // the old vector is then unaffected by adds during dispatch. A listener already present is
        // not added twice.
        Vector v = treeModelListeners == null ? new Vector(2)
            : (Vector) treeModelListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            treeModelListeners = v;
        }
    }

	/**
	 * clear the cache in order to force regeneration.
	 */
	abstract public void clearCache();

	/**
	 * Notifies all listeners that have registered interest for notification on
     * this event type.
	 */
	protected void fireTreeNodesChanged(TreeModelEvent e) {
        if (TRACE_EVENTS)
            System.out
                .println(getClass().getName() + ": fireTreeNodesChanged()");
        if (treeModelListeners != null) {
            // Takes a snapshot of the vector. Listeners added or removed during dispatch take
            // effect on the next fire.
            Vector listeners = treeModelListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TreeModelListener) listeners.elementAt(i))
                    .treeNodesChanged(e);
            }
        }
	}

	/**
	 * Notifies all listeners that have registered interest for notification on
     * this event type.
	 */
	protected void fireTreeNodesInserted(TreeModelEvent e) {
        if (treeModelListeners != null) {
            Vector listeners = treeModelListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TreeModelListener) listeners.elementAt(i))
                    .treeNodesInserted(e);
            }
        }
	}

	/**
	 * Notifies all listeners that have registered interest for notification on
     * this event type.
	 */
	protected void fireTreeNodesRemoved(TreeModelEvent e) {
        if (treeModelListeners != null) {
            Vector listeners = treeModelListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((TreeModelListener) listeners.elementAt(i))
                    .treeNodesRemoved(e);
            }
        }
	}

	/**
	 * Notifies all listeners that have registered interest for notification on
     * this event type.
	 */
	protected void fireTreeStructureChanged(TreeModelEvent e) {
        if (TRACE_EVENTS) {
            System.out.println(getClass().getName()
                + " firing structure change: "
                + Arrays.asList(e.getPath()));
        }
        if (treeModelListeners != null) {
            Vector listeners = treeModelListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                if (TRACE_EVENTS) {
                    System.out.println("informing: "
                        + listeners.elementAt(i));
                }

                ((TreeModelListener) listeners.elementAt(i))
                    .treeStructureChanged(e);
            }
        }
	}

	/**
	 * Removes a listener previously added with
     * <I>addTreeModelListener()</I>.
	 */
    synchronized public void removeTreeModelListener(TreeModelListener l) {
        // Removing a listener that is not registered does nothing and makes no copy.
        if (treeModelListeners != null && treeModelListeners.contains(l)) {
            Vector v = (Vector) treeModelListeners.clone();
            v.removeElement(l);
            treeModelListeners = v;
        }
	}

}
