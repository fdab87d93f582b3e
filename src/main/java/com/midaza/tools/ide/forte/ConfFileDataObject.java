/*
 * Models a plain-text configuration file in the IDE and gives it an editor plus compile, build and
 * clean actions whose default compiler type is found through a class loaded by name. The nested
 * node reparses the file's contents on a shared background request processor when it is created
 * and again on every change to the file. The child list does the parsing; it reports the outcome
 * back through the node's parse error flag, and the node answers by switching its icon.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;
import java.beans.FeatureDescriptor;

import org.openide.compiler.CompilerType;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.loaders.CompilerSupport;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.text.EditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListener;
import org.openide.util.actions.SystemAction;

public class ConfFileDataObject extends MultiDataObject
{
    /**
     * Every node posts its parse requests to this one shared processor, so parsing runs off the
     * caller's thread and never on the file event thread.
     */
    static final RequestProcessor PARSING_RP = new RequestProcessor("FastObjects Context Parsing");

    public ConfFileDataObject(FileObject originalFile, UniFileLoader loader)
        throws DataObjectExistsException
    {
        super(originalFile, loader);

        // Editor support is opened on the primary entry and added as a cookie, so the node's open
        // action can find it and show the file as plain text.
        EditorSupport editorSupport = new EditorSupport(this.getPrimaryEntry());
        editorSupport.setMIMEType("text/plain");
        this.getCookieSet().add(editorSupport);

        // Each of the three compiler cookies overrides only the default compiler type;
        // CompilerType.find returns the registered instance of the PtjCompilerType class, which is
        // loaded on first call and cached in a static field.
        this.getCookieSet().add
        (
            new CompilerSupport.Compile(this.getPrimaryEntry())
            {
                protected CompilerType defaultCompilerType()
                {
                    return CompilerType.find(ptjCompilerTypeClass != null ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")));
                }
            }
        );
        this.getCookieSet().add
        (
            new CompilerSupport.Build(this.getPrimaryEntry())
            {
                protected CompilerType defaultCompilerType()
                {
                    return CompilerType.find(ptjCompilerTypeClass != null ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")));
                }
            }
        );
        this.getCookieSet().add
        (
            new CompilerSupport.Clean(this.getPrimaryEntry())
            {
                protected CompilerType defaultCompilerType()
                {
                    return CompilerType.find(ptjCompilerTypeClass != null ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")));
                }
            }
        );
    }

    /**
     * These static class caches start null and are filled by loadClass the first time each
     * conditional expression runs; later calls reuse the cached Class.
     */
    static Class ptjCompilerTypeClass;
    static Class openActionClass;
    static Class confFileDataObjectClass;
    static Class compilerSupportClass;

    /**
     * Converts the checked ClassNotFoundException into a NoClassDefFoundError, so it can be called
     * inside field initialisers and expressions that declare no checked exceptions.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected Node createNodeDelegate()
    {
        return new ConfFileNode(this);
    }

    public HelpCtx getHelpCtx()
    {
        return new HelpCtx("com.midaza.tools.ide.forte.overview");
    }

    /**
     * Builds the display name from the primary file's name and extension, so "server" with
     * extension "conf" gives "server.conf", while a file with an empty extension, such as
     * "Makefile", keeps just its name with no trailing dot.
     */
    public String getName()
    {
        FileObject fileObject = this.getPrimaryFile();
        String fileName = fileObject.getName();
        String fileNameExt = fileObject.getExt();

        if (fileNameExt.length() == 0)
        {
            return fileName;
        }

        return fileName + "." + fileNameExt;
    }

    public static class ConfFileNode extends DataNode
    {
        private static final String CONFFILE_ICON_BASE =
            "com/midaza/ide/icons/ConfFileObject";
        private static final String CONFFILE_ERROR_ICON_BASE =
            "com/midaza/ide/icons/ConfFileObjectError";

        public ConfFileNode(DataObject dataObject)
        {
            // The one-argument form builds its children from the primary file; parseContext relies
            // on the children being ConfFileChildren.
            this(dataObject, new ConfFileChildren(dataObject.getPrimaryFile()));
        }

        public ConfFileNode(DataObject dataObject, Children children)
        {
            super(dataObject, children);

            // The first parse is requested before the listener is attached, so the node reflects
            // the file's contents even if the file never changes.
            this.requestParseContext();

            this.setDefaultAction
            (
                SystemAction.get(openActionClass != null ? openActionClass : (openActionClass = ConfFileDataObject.loadClass("org.openide.actions.OpenAction")))
            );

            // The listener is kept in a field because WeakListener only holds it weakly; without
            // this strong reference it could be collected and file changes would stop triggering
            // reparses.
            this.fileChangeListener = new FileChangeAdapter()
            {
                public void fileChanged(FileEvent fe)
                {
                    requestParseContext();
                }
            };
            // The weak wrapper is registered on the file, so the file does not keep this node
            // alive.
            dataObject.getPrimaryFile().addFileChangeListener(WeakListener.fileChange(this.fileChangeListener, dataObject.getPrimaryFile()));
        }

        private FileChangeListener fileChangeListener;

        /**
         * Reuses the execution set from the parent sheet if present, otherwise creates one
         * labelled from this package's bundle. It removes the execution and debugger type
         * properties, leaving the compiler support's properties as the set's only additions.
         */
        protected Sheet createSheet()
        {
            Sheet sheet = super.createSheet();
            Sheet.Set execute = sheet.get(NbBundle.getBundle(confFileDataObjectClass != null ? confFileDataObjectClass : (confFileDataObjectClass = ConfFileDataObject.loadClass("com.midaza.tools.ide.forte.ConfFileDataObject"))).getString("LBL_ExecutionSheet")); // NOI18N

            if (execute == null)
            {
                execute = new Sheet.Set();
                execute.setName(NbBundle.getBundle(confFileDataObjectClass != null ? confFileDataObjectClass : (confFileDataObjectClass = ConfFileDataObject.loadClass("com.midaza.tools.ide.forte.ConfFileDataObject"))).getString("LBL_ExecutionSheet"));
                execute.setDisplayName(NbBundle.getBundle(confFileDataObjectClass != null ? confFileDataObjectClass : (confFileDataObjectClass = ConfFileDataObject.loadClass("com.midaza.tools.ide.forte.ConfFileDataObject"))).getString("LBL_ExecutionSheet"));
                execute.setShortDescription(NbBundle.getBundle(confFileDataObjectClass != null ? confFileDataObjectClass : (confFileDataObjectClass = ConfFileDataObject.loadClass("com.midaza.tools.ide.forte.ConfFileDataObject"))).getString("HINT_ExecutionSheet"));
            }

            execute.remove("execution");
            execute.remove("debuggerType");

            // The lookup matches whichever of the compile, build or clean cookies the data object
            // registered, since all three are CompilerSupport subclasses; if none is present, ec
            // is null and the next line throws.
            CompilerSupport ec = (CompilerSupport)this.getCookie(compilerSupportClass != null ? compilerSupportClass : (compilerSupportClass = ConfFileDataObject.loadClass("org.openide.loaders.CompilerSupport")));

            ec.addProperties(execute);

            sheet.put(execute);

            return sheet;
        }

        /**
         * The icon type is ignored; one of two ImageProvider images is chosen only by the parse
         * error flag.
         */
        public Image getIcon(int type)
        {
            if (this.haveParseError)
            {
                return ImageProvider.getInstance().getImage(39);
            }
            else
            {
                return ImageProvider.getInstance().getImage(33);
            }
        }

        /**
         * Throws ClassCastException if the node was built with children other than
         * ConfFileChildren through the two-argument constructor.
         */
        protected void parseContext()
        {
            ((ConfFileChildren)this.getChildren()).refreshArray();
        }

        /**
         * Queues parseContext on the shared processor instead of parsing inline, so constructors
         * and file events return at once.
         */
        void requestParseContext()
        {
            ConfFileDataObject.PARSING_RP.postRequest
            (
                new Runnable()
                {
                    public void run()
                    {
                        parseContext();
                    }
                }
            );
        }


        private boolean haveParseError;

        /**
         * Fires both icon events, so closed and opened icons both redraw after the flag changes.
         */
        void setParseError(boolean haveParseError)
        {
            this.haveParseError = haveParseError;
            this.fireIconChange();
            this.fireOpenedIconChange();
        }
    }

}
