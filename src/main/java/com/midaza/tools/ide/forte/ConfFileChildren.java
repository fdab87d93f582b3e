package com.midaza.tools.ide.forte;

import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.ide.ClassesInterfacesVisitor;
import com.midaza.tools.ide.ContextClassInterfaceIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.openide.TopManager;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Children;
import org.openide.src.ClassElement;

/** Describes the subnodes of a Poet configuration file data node.
 * This is, all classes and interface file, elements that can be found
 * in the Poet configuration file.
 *
 * To begin with, this is just an array of children. If you wish to
 * implement a more sophisticated model, e.g. loading child context
 * only when necessary, be careful to report any changes to the context file
 * node you create through
 * <code>fireSubNodesChange</code> or
 * <code>fireNodesChange</code>.
 * This is important so that the node's getChildren().getNodes() call
 * works right.
 *
 */

public class ConfFileChildren extends Children.Array {
  /**
   * The configuration file parsed again by every initCollection() and refreshArray().
   */
  FileObject fo;

  /** Create the children.
  * @param fo file to work on
  */
  public ConfFileChildren (FileObject fo) {
    super ();
    this.fo = fo;
  }

    /** Parses a Poet configuration file associated with the
     * FileObject passed in the constructor. */
    private Collection getClassesAndInterfaces() throws IOException,
        ContextException {
        // Final so the anonymous visitor below can add to it.
        final ArrayList list = new ArrayList();
        Context context = Context.create();
        File file = NbClassPath.toFile(fo);
        context.read(new FileInputStream(file), file);
        ContextClassInterfaceIterator classIter =
            new ContextClassInterfaceIterator(context);
        classIter.visit(
          new ClassesInterfacesVisitor() {
            // Every node gets a ClassElement looked up by its name. Classes and interfaces differ
            // only in the type string set afterwards.
            private PcClassNode getNode(String classname, Context ctx)
                throws ContextException {
                ClassElement c = ClassElement.forName(classname);
                return new PcClassNode(classname, fo, ctx, c);
            }
            public void onClass(String classname, Context ctx)
            throws ContextException {
                PcClassNode element = getNode(classname, ctx);
                element.setType("class");
                list.add(element);
            }
            public void onInterface(String interfacename, Context ctx)
            throws ContextException {
                PcClassNode interfacen = getNode(interfacename, ctx);
                interfacen.setType("interface");
                list.add(interfacen);
            }
        });
        return list;
  }

  /**
   * On any failure this returns an empty list, so the node shows no children. An IOException is
   * reported and leaves the parse-error flag as it was. A ContextException marks the node as
   * having a parse error.
   */
  protected Collection initCollection () {
    Collection nodes = new ArrayList();
    try {
      nodes = getClassesAndInterfaces();
      ((ConfFileDataObject.ConfFileNode)getNode()).
          setParseError(false);
    }
    catch (IOException ex) {
      TopManager.getDefault().notifyException(ex);
    }
    catch (ContextException cex) {
        ((ConfFileDataObject.ConfFileNode)getNode()).
            setParseError(true);
    }
    return nodes;
  }

    /** The context file has changed; re-parse it and regenerate
        nodes. */
    void refreshArray() {
        // Same error handling as initCollection(). On failure super.nodes keeps the previous
        // children.
        try {
            super.nodes = getClassesAndInterfaces();
            ((ConfFileDataObject.ConfFileNode)getNode()).
                setParseError(false);
        }
        catch (IOException ex) {
            TopManager.getDefault().notifyException(ex);
        }
        catch (ContextException cex) {
            ((ConfFileDataObject.ConfFileNode)getNode()).
                setParseError(true);
        }
        // Runs whether or not parsing succeeded, so the node always shows the current nodes
        // collection.
        refresh();
    }
}
