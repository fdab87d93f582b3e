/*
 * A node action that toggles, file by file, whether ConfFileDataLoader claims the selected files.
 * It is enabled only when every selected node offers a DataObject that, after following shadows to
 * their originals, is not a folder. Performing it flips attributes on every file of each object
 * and then invalidates the object, so its files are recognized anew.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.misc.gui.ImageProvider;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.Iterator;

import org.openide.TopManager;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataShadow;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

/** An action which toggles the recognition of a given file as an options file.
 */
public class RecognizeAsOptionsFileAction extends NodeAction {
    /**
     * Class caches filled on first use by the ternaries in the methods below.
     */
    static Class confFileDataLoaderClass;
    static Class dataObjectClass;
    static Class recognizeAsOptionsFileActionClass;

    public RecognizeAsOptionsFileAction() {
        super();
        // The icon is fetched once from the shared ImageProvider and stored as the action's icon
        // property.
        putProperty("icon", ImageProvider.getInstance().getIcon(33));
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }

    /**
     * An empty selection enables the action, since the loop never runs. The first node with no
     * DataObject, or one that resolves to a folder, disables it.
     */
    protected boolean enable( Node[] nodes )
    {
        for (int i = 0; i < nodes.length; i++) {
            DataObject dobj = (DataObject) nodes[i].getCookie((dataObjectClass != null) ? dataObjectClass : (dataObjectClass = loadClass("org.openide.loaders.DataObject")));
            if (dobj==null)
                return false;
            // A shadow may point at another shadow, so the loop follows the chain until it reaches
            // a non-shadow object.
            while( dobj instanceof DataShadow )
                        dobj = ((DataShadow)dobj).getOriginal();
            if( dobj instanceof DataFolder )
                return false;
        }
        return true;
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("com.midaza.tools.ide.forte.HOMEID");
    }

    public String getName() {
        return
            NbBundle.getBundle((recognizeAsOptionsFileActionClass != null) ? recognizeAsOptionsFileActionClass : (recognizeAsOptionsFileActionClass = loadClass("com.midaza.tools.ide.forte.RecognizeAsOptionsFileAction"))).getString("LBL_RecognizeAsOptionsFileAction");
    }

    /**
     * Uses the loader instance registered for ConfFileDataLoader. Each node is processed on its
     * own, so a failure on one is reported and the remaining nodes still run.
     */
    protected void performAction (Node[] nodes) {
        DataLoader loader=DataLoader.getLoader((confFileDataLoaderClass != null) ? confFileDataLoaderClass : (confFileDataLoaderClass = loadClass("com.midaza.tools.ide.forte.ConfFileDataLoader")));
        for(int i=0;i<nodes.length;i++)
        {
            try
            {
                DataObject dobj = (DataObject)nodes[i].getCookie((dataObjectClass != null) ? dataObjectClass : (dataObjectClass = loadClass("org.openide.loaders.DataObject")));
                while( dobj instanceof DataShadow )
                        dobj = ((DataShadow)dobj).getOriginal();
                // Set the attribute for all files
                for (Iterator it = dobj.files().iterator (); it.hasNext ();) {
                    FileObject fobj=(FileObject)it.next();
                    // A file already assigned to this loader is released: the assigned-loader
                    // attribute is cleared and the options flag is set false. Any other file gets
                    // the flag set true and is marked, so each call flips the state.
                    if(loader.getClass().getName().equals(fobj.getAttribute("NetBeansAttrAssignedLoader")))
                    {
                        fobj.setAttribute("NetBeansAttrAssignedLoader",null);
                        fobj.setAttribute("com.midaza.tools.ide.forte.IsOptionsFile",Boolean.FALSE);
                    }
                    else
                    {
                        fobj.setAttribute("com.midaza.tools.ide.forte.IsOptionsFile",Boolean.TRUE);
                        // mark the file so that this loader recognizes it
                        loader.markFile(fobj);
                    }
                }
                // invalidate the data object so the file gets recognized anew
                dobj.setValid(false);
            }
            catch(IOException e)
            {
                // Both attribute and invalidation failures are passed to TopManager's exception
                // notifier instead of stopping the loop.
                TopManager.getDefault().notifyException(e);
            }
            catch(PropertyVetoException e)
            {
                TopManager.getDefault().notifyException(e);
            }
        }
    }
}
