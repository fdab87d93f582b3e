/*
 * Recognizes JDO option files and wraps each as a JdoFileDataObject whose primary entry fills
 * templates with name, date, time and user values. A file is claimed either when its
 * ATTR_IS_OPTIONS_FILE attribute is Boolean.TRUE or when its extension matches the "jdo" list that
 * initialize registers. initialize also sets the display name and the context-menu actions, then
 * creates the shared static output tab, its writer and a CompilationWindowCollector, each only
 * when still null. reset swaps in a fresh tab and writer once initialize has run. Class objects
 * are resolved through class$ on first use and cached in static fields.
 */
package com.midaza.tools.ide.forte;

import java.io.IOException;
import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;

import org.openide.TopManager;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataLoader;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.FileEntry;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.MapFormat;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

/** Represents a loader for JDO Option files.
 *
 */
public class JdoFileDataLoader extends UniFileLoader {
    
    
    /**
     * Output tab shared by every loader instance; created at most once by initialize and replaced
     * by reset.
     */
    public static InputOutput inOut;
    /**
     * Writer of the current inOut tab; reset reassigns it whenever it replaces the tab.
     */
    public static OutputWriter outp;
    /**
     * Collector built around outp by initialize; reset does nothing while this is still null, so
     * it marks whether initialize has run.
     */
    public static CompilationWindowCollector outputReporter;
    /**
     * Attribute key that findPrimaryFile checks; a file whose attribute under this key is
     * Boolean.TRUE is claimed whatever its extension.
     */
    static final String ATTR_IS_OPTIONS_FILE
        = "com.midaza.tools.ide.forte.IsJdoOptionsFile";

    /**
     * Each of these caches holds the Class resolved by class$ on first use; null means not
     * resolved yet, and later uses reuse the stored object.
     */
    static Class class$com$poet$tools$ide$forte$JdoFileDataObject;
    static Class class$com$poet$tools$ide$forte$JdoFileDataLoader;
    static Class class$org$openide$actions$OpenAction;
    static Class class$org$openide$actions$FileSystemAction;
    static Class class$org$openide$actions$CompileAction;
    static Class class$org$openide$actions$BuildAction;
    static Class class$org$openide$actions$ExecuteAction;
    static Class class$org$openide$actions$CutAction;
    static Class class$org$openide$actions$CopyAction;
    static Class class$org$openide$actions$PasteAction;
    static Class class$org$openide$actions$DeleteAction;
    static Class class$org$openide$actions$RenameAction;
    static Class class$org$openide$actions$SaveAsTemplateAction;
    static Class class$org$openide$actions$ToolsAction;
    static Class class$org$openide$actions$PropertiesAction;
    static Class class$com$poet$tools$ide$forte$PtjCompilerGroup;

    /** Creates a new JDO option file data loader. */
    public JdoFileDataLoader() {
        // Passes the data object class this loader creates, resolving and caching it on the first
        // construction.
        super((class$com$poet$tools$ide$forte$JdoFileDataObject != null)
              ? class$com$poet$tools$ide$forte$JdoFileDataObject
              : (class$com$poet$tools$ide$forte$JdoFileDataObject = class$("com.midaza.tools.ide.forte.JdoFileDataObject")));
    }

    /** Static method intended for lazy loading of classes. Prevents loading
     * that is introduced by initializing static final variables.
     */
    static Class class$(String name)
    {
        try {
            // Class.forName resolves through this class's loader; a missing class is rethrown as
            // NoClassDefFoundError, an Error, so callers need no checked exception handling.
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
    /**
     * Called for each primary file this loader claims; the new data object gets this loader as its
     * owner.
     */
    protected MultiDataObject createMultiObject(FileObject fo)
    throws IOException {
        return new JdoFileDataObject(fo, this);
    }
    
    protected MultiDataObject.Entry createPrimaryEntry(
        MultiDataObject obj, FileObject fo) {
            // The primary entry is a FileEntry.Format, so creating a file from a template runs its
            // text through createFormat.
            return new JdoFileFileEntry(obj, fo);
    }
    
    protected FileObject findPrimaryFile(FileObject fo) {
        // Boolean.TRUE.equals treats an absent attribute (null) or any non-Boolean value as not
        // set, so no cast or null check is needed.
        if (Boolean.TRUE.equals(
            fo.getAttribute(ATTR_IS_OPTIONS_FILE))) {
                return fo;
        }
        
        // Otherwise the UniFileLoader extension check decides, giving null for files this loader
        // does not claim.
        FileObject retval = super.findPrimaryFile(fo);
        if (retval != null)
            return retval;
        else
            return null;
    }
    
    /** Initialize extension list and set the display name */
    protected void initialize () {
        // The superclass setup runs before this loader's own settings are applied.
        super.initialize ();
        
        try {
            // Both a missing bundle and a missing key raise MissingResourceException; it is
            // reported through notifyException and initialization continues with the default
            // display name.
            setDisplayName (NbBundle.getBundle(
                (class$com$poet$tools$ide$forte$JdoFileDataLoader != null)
                ? class$com$poet$tools$ide$forte$JdoFileDataLoader
                : (class$com$poet$tools$ide$forte$JdoFileDataLoader = class$("com.midaza.tools.ide.forte.JdoFileDataLoader"))).getString("PROP_JdoFileLoader_Name"));
        } catch (java.util.MissingResourceException ex) {
            TopManager.getDefault ().notifyException (ex);
        }
        
        
        // Only the "jdo" extension is registered; any other file needs the attribute checked in
        // findPrimaryFile to be claimed.
        ExtensionList extensions = new ExtensionList ();
        extensions.addExtension ("jdo");
        setExtensions (extensions);

        
        //////////////////////////////////////////////////////////////////////
        /////////////////////// Jdo Options Loader Actions ///////////////////
        //////////////////////////////////////////////////////////////////////
        setActions(new SystemAction[] {
		SystemAction.get((class$org$openide$actions$OpenAction != null)
				 ? class$org$openide$actions$OpenAction
				 : (class$org$openide$actions$OpenAction = class$("org.openide.actions.OpenAction"))),
		SystemAction.get((class$org$openide$actions$FileSystemAction != null)
				 ? class$org$openide$actions$FileSystemAction
				 : (class$org$openide$actions$FileSystemAction = class$("org.openide.actions.FileSystemAction"))),
		null,
		SystemAction.get((class$org$openide$actions$CompileAction != null)
				 ? class$org$openide$actions$CompileAction
				 : (class$org$openide$actions$CompileAction = class$("org.openide.actions.CompileAction"))),
		SystemAction.get((class$org$openide$actions$BuildAction != null)
				 ? class$org$openide$actions$BuildAction
				 : (class$org$openide$actions$BuildAction = class$("org.openide.actions.BuildAction"))),
		null,
		SystemAction.get((class$org$openide$actions$ExecuteAction != null)
				 ? class$org$openide$actions$ExecuteAction
				 : (class$org$openide$actions$ExecuteAction = class$("org.openide.actions.ExecuteAction"))),
		null,
		SystemAction.get((class$org$openide$actions$CutAction != null)
				 ? class$org$openide$actions$CutAction
				 : (class$org$openide$actions$CutAction = class$("org.openide.actions.CutAction"))),
		SystemAction.get((class$org$openide$actions$CopyAction != null)
				 ? class$org$openide$actions$CopyAction
				 : (class$org$openide$actions$CopyAction = class$("org.openide.actions.CopyAction"))),
		SystemAction.get((class$org$openide$actions$PasteAction != null)
				 ? class$org$openide$actions$PasteAction
				 : (class$org$openide$actions$PasteAction = class$("org.openide.actions.PasteAction"))),
		null,
		SystemAction.get((class$org$openide$actions$DeleteAction != null)
				 ? class$org$openide$actions$DeleteAction
				 : (class$org$openide$actions$DeleteAction = class$("org.openide.actions.DeleteAction"))),
		SystemAction.get((class$org$openide$actions$RenameAction != null)
				 ? class$org$openide$actions$RenameAction
				 : (class$org$openide$actions$RenameAction = class$("org.openide.actions.RenameAction"))),
		null,
		SystemAction.get((class$org$openide$actions$SaveAsTemplateAction != null)
				 ? class$org$openide$actions$SaveAsTemplateAction
				 : (class$org$openide$actions$SaveAsTemplateAction = class$("org.openide.actions.SaveAsTemplateAction"))),
		null,
		SystemAction.get((class$org$openide$actions$ToolsAction != null)
				 ? class$org$openide$actions$ToolsAction
				 : (class$org$openide$actions$ToolsAction = class$("org.openide.actions.ToolsAction"))),
		SystemAction.get((class$org$openide$actions$PropertiesAction != null)
				 ? class$org$openide$actions$PropertiesAction
				 : (class$org$openide$actions$PropertiesAction = class$("org.openide.actions.PropertiesAction"))),
        });
        
        //Code for setting up the Options files specific output window.
        if(inOut==null)
            inOut = TopManager.getDefault().getIO(
                  NbBundle.
		  getBundle((class$com$poet$tools$ide$forte$PtjCompilerGroup != null)
				  ? class$com$poet$tools$ide$forte$PtjCompilerGroup
				  : (class$com$poet$tools$ide$forte$PtjCompilerGroup = class$("com.midaza.tools.ide.forte.PtjCompilerGroup"))).
		  getString("LBL_OutputTab")
		  , false);
        // Each shared object is created only when null, so repeated initialize calls or further
        // loader instances reuse the existing tab, writer and collector; the order matters because
        // outp comes from inOut and the collector wraps outp.
        if(outp==null)
            outp = inOut.getOut();

        //Collects the compilation output written to the output window.
        if(outputReporter==null)
            outputReporter = new CompilationWindowCollector(outp);

    }//End of method.
    
    
    /**
     * Only acts after initialize has set outputReporter; it resets the collector, closes the
     * current tab, asks for a tab with the same bundle label and takes that tab's writer.
     */
    static void reset() {
        if(outputReporter != null) {
            outputReporter.reset();
	    // The old tab is closed before the new one is requested under the same label.
	    inOut.closeInputOutput();
	    
	    inOut = TopManager.getDefault().getIO(
						  NbBundle.getBundle((class$com$poet$tools$ide$forte$PtjCompilerGroup != null)
								     ? class$com$poet$tools$ide$forte$PtjCompilerGroup
								     : (class$com$poet$tools$ide$forte$PtjCompilerGroup = class$("com.midaza.tools.ide.forte.PtjCompilerGroup"))).
						  getString("LBL_OutputTab")
						  , false);
	    
	    // outp must follow the new tab, since the previous writer belongs to the tab that was just
	    // closed.
	    outp = inOut.getOut();
        }

    }
    

    /** Use JdoFileFileEntry class for the loader */
    static class JdoFileFileEntry extends FileEntry.Format {
        
        /**
         * Wraps the given file as the primary entry of obj.
         */
        JdoFileFileEntry(MultiDataObject obj, FileObject file) {
            super(obj, file);
        }
        
        /**
         * @param target target folder
         * @param name primary file object name
         * @param ext given extension
         */
        protected java.text.Format createFormat(FileObject target,
            String name, String ext) {

            // Builds the substitution map at the moment a template is used: NAME is the new object
            // name, DATE uses the default locale's long date style, TIME its short time style, and
            // USER the user.name system property.
            Map map = new HashMap();
            map.put("NAME", name);
            map.put("DATE", DateFormat.getDateInstance(DateFormat.LONG).
			format(new Date()));
            map.put("TIME", DateFormat.getTimeInstance(DateFormat.SHORT).
                format(new Date()));
            map.put("USER", System.getProperty("user.name"));

            // setExactMatch(false) relaxes MapFormat's key matching so keys need not match
            // exactly.
            MapFormat format = new MapFormat(map);
            format.setExactMatch(false);
            return format;
        }
        
    }//End of JdoFileFileEntry class.
    
} // end of JdoFileDataLoader
