/*
 * Child list of a JDO file node, with one PcClassNode per non-built-in class read from the file.
 * initCollection fills the list on first use, and refreshArray reparses and replaces it on
 * request. A successful parse clears the parent node's parse error flag. An IOException is passed
 * to the IDE's exception notifier and the list keeps an empty or earlier collection.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.ide.util.JdoUserOptionsRetriever;
import com.midaza.tools.registration.RegistrationInteractionDumper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.openide.TopManager;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.nodes.Children;

public class JdoFileChildren extends Children.Array
{
    private FileObject fo;

    public JdoFileChildren(FileObject jdoFileObject)
    {
        this.fo = jdoFileObject;
    }

    /**
     * Parses the file on disk through JdoUserOptionsRetriever and pairs each non-built-in class's
     * metadata with the source element found under the same class name.
     */
    private Collection getClassesAndInterfaces()
        throws java.io.IOException
    {
        File sourceFile =  NbClassPath.toFile(this.fo);

        JdoUserOptionsRetriever jdoParser = new JdoUserOptionsRetriever(new RegistrationInteractionDumper());

        Collection nodes = new ArrayList();
        Iterator classesAndInterfacesIter = jdoParser.readUserOptionsForFile(sourceFile);

        while (classesAndInterfacesIter.hasNext())
        {

            com.midaza.rt.metadata.ClassMetaData classMetaData = (com.midaza.rt.metadata.ClassMetaData)classesAndInterfacesIter.next();

            if (!classMetaData.isBuiltIn()) {

                org.openide.src.ClassElement classElement = org.openide.src.ClassElement.forName(classMetaData.getName());

                nodes.add(new PcClassNode(classMetaData, classElement));
            }
        }
        return nodes;
    }

    @Override
    protected Collection initCollection()
    {
        // Returned unchanged when parsing fails, so the node shows no children instead of failing.
        Collection nodes = new java.util.ArrayList();

        try
        {
            // The flag is cleared only after parsing succeeds, and the cast requires the parent
            // node to be a JdoFileNode.
            nodes = this.getClassesAndInterfaces();
            ((JdoFileDataObject.JdoFileNode)this.getNode()).setParseError(false);
        }
        catch (IOException ioe)
        {
            TopManager.getDefault().notifyException(ioe);
        }

        return nodes;
    }

    void refreshArray()
    {
        try
        {
            // Assigns the inherited nodes collection directly; on an IOException the earlier
            // collection stays and is still refreshed below.
            this.nodes = this.getClassesAndInterfaces();
        ((JdoFileDataObject.JdoFileNode)this.getNode()).setParseError(false);
        }
        catch (IOException ioe)
        {
            TopManager.getDefault().notifyException(ioe);
        }

        // Pushes the current nodes collection to the displayed children.
        super.refresh();
    }

}
