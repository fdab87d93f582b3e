package com.midaza.tools.ide.forte;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.openide.filesystems.FileObject;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.FileEntry;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.util.MapFormat;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

/**
 * Loader for Poet configuration files. It claims files with extension opt or OPT, files whose full
 * name is listed in specialNames (ptj.opt by default), and any file carrying ATTR_IS_OPTIONS_FILE.
 */
public class ConfFileDataLoader extends UniFileLoader {
    /**
     * File attribute that, when Boolean.TRUE, makes findPrimaryFile claim the file whatever its
     * name or extension.
     */
    static final String ATTR_IS_OPTIONS_FILE = "com.midaza.tools.ide.forte.IsOptionsFile";
    
    /**
     * Class objects cached on first use by class$ and reused afterwards.
     */
    static Class class$com$poet$tools$ide$forte$ConfFileDataObject;
    static Class class$com$poet$tools$ide$forte$ConfFileDataLoader;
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
    
    /** For serialization. */
    public ConfFileDataLoader () {
        // The data object class is resolved by name through class$. If it cannot be found,
        // construction fails with NoClassDefFoundError.
        super (class$com$poet$tools$ide$forte$ConfFileDataObject != null ? class$com$poet$tools$ide$forte$ConfFileDataObject : (class$com$poet$tools$ide$forte$ConfFileDataObject = class$("com.midaza.tools.ide.forte.ConfFileDataObject")));
    }
    
    /** Creates the data object for the given primary file.
    */
    protected MultiDataObject createMultiObject (FileObject primaryFile)
    throws java.io.IOException {
        return new ConfFileDataObject (primaryFile, this);
    }
    
    /** Default factory method for primary entry.
    * Creates a FileEntry and associates it with the loader
    * @param obj data object that should be associated with this entry
    * @param primaryFile primary file
    * @return primary entry representing the primary file
    */
    protected MultiDataObject.Entry createPrimaryEntry (MultiDataObject obj, FileObject primaryFile) {
        return new ConfFileFileEntry (obj, primaryFile);
    }
    
    /** Finds the primary file among a group of files.
    */
    protected FileObject findPrimaryFile (FileObject fo) {
        // Consider this the primary file
        if (Boolean.TRUE.equals(fo.getAttribute(ATTR_IS_OPTIONS_FILE))) {
            return fo;
        }
        // A match on the registered extensions is checked before the special names.
        FileObject primaryFile = super.findPrimaryFile(fo);
        if (primaryFile != null) {
            return primaryFile;
        }
        
        String name = fo.getName();
        String ext  = fo.getExt();
        // Rebuilds the full file name to compare with specialNames. For example, name "ptj" and
        // ext "opt" give "ptj.opt", and an empty extension leaves just the name.
        String nameExt = name;
        if (ext != null && !ext.equals("")) {
            nameExt += '.' + ext;
        }
        String [] specialNames = getSpecialNames ();
        for (int i = 0; i < specialNames.length; i++) {
            if (nameExt.equals (specialNames [i])) {
                return fo;
            }
        }
        // Null tells the loader framework that this file does not belong to this loader.
        return null;
    }
    
    /** Get special names of files that this recognizes. May be overriden to handle e.g.
    * files without extensions (like makefiles).
    * @return array of special file names
    */
    public String[] getSpecialNames () {
        return (String[])getProperty ("specialNames");
    }
    
    /** Initialize the loader.
    */
    protected void initialize () {
        super.initialize ();
        setDisplayName (NbBundle.getBundle (class$com$poet$tools$ide$forte$ConfFileDataLoader != null ? class$com$poet$tools$ide$forte$ConfFileDataLoader : (class$com$poet$tools$ide$forte$ConfFileDataLoader = class$("com.midaza.tools.ide.forte.ConfFileDataLoader"))).getString ("PROP_ConfFileLoader_Name")); // NOI18N
        ExtensionList extensions = new ExtensionList ();
        // Both cases are listed, so matching does not depend on the file system ignoring case.
        extensions.addExtension ("opt"); // NOI18N
        extensions.addExtension ("OPT"); // NOI18N
        setExtensions (extensions);
        setSpecialNames (new String[] {"ptj.opt"}); // NOI18N
        // Context-menu actions in display order. Each null entry becomes a separator.
        SystemAction[] a = new SystemAction[] {
            SystemAction.get ((class$org$openide$actions$OpenAction != null ? class$org$openide$actions$OpenAction : (class$org$openide$actions$OpenAction = class$("org.openide.actions.OpenAction")))),
            SystemAction.get ((class$org$openide$actions$FileSystemAction != null ? class$org$openide$actions$FileSystemAction : (class$org$openide$actions$FileSystemAction = class$("org.openide.actions.FileSystemAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$CompileAction != null ? class$org$openide$actions$CompileAction : (class$org$openide$actions$CompileAction = class$("org.openide.actions.CompileAction")))),
            SystemAction.get ((class$org$openide$actions$BuildAction != null ? class$org$openide$actions$BuildAction : (class$org$openide$actions$BuildAction = class$("org.openide.actions.BuildAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$ExecuteAction != null ? class$org$openide$actions$ExecuteAction : (class$org$openide$actions$ExecuteAction = class$("org.openide.actions.ExecuteAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$CutAction != null ? class$org$openide$actions$CutAction : (class$org$openide$actions$CutAction = class$("org.openide.actions.CutAction")))),
            SystemAction.get ((class$org$openide$actions$CopyAction != null ? class$org$openide$actions$CopyAction : (class$org$openide$actions$CopyAction = class$("org.openide.actions.CopyAction")))),
            SystemAction.get ((class$org$openide$actions$PasteAction != null ? class$org$openide$actions$PasteAction : (class$org$openide$actions$PasteAction = class$("org.openide.actions.PasteAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$DeleteAction != null ? class$org$openide$actions$DeleteAction : (class$org$openide$actions$DeleteAction = class$("org.openide.actions.DeleteAction")))),
            SystemAction.get ((class$org$openide$actions$RenameAction != null ? class$org$openide$actions$RenameAction : (class$org$openide$actions$RenameAction = class$("org.openide.actions.RenameAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$SaveAsTemplateAction != null ? class$org$openide$actions$SaveAsTemplateAction : (class$org$openide$actions$SaveAsTemplateAction = class$("org.openide.actions.SaveAsTemplateAction")))),
            null,
            SystemAction.get ((class$org$openide$actions$ToolsAction != null ? class$org$openide$actions$ToolsAction : (class$org$openide$actions$ToolsAction = class$("org.openide.actions.ToolsAction")))),
            SystemAction.get ((class$org$openide$actions$PropertiesAction != null ? class$org$openide$actions$PropertiesAction : (class$org$openide$actions$PropertiesAction = class$("org.openide.actions.PropertiesAction"))))
        };
        setActions (a);
    }
    
    /** Reads the object.
    * @param is input stream with the object
    * @throws IOException if something went wrong
    * @throws ClassNotFoundException if an object was serialized/deserialized wrong
    */
    public void readExternal (java.io.ObjectInput is)
    throws java.io.IOException, java.lang.ClassNotFoundException {
        super.readExternal (is);
        
        // Reads in the same order that writeExternal writes: superclass state first, then the
        // special names array.
        setSpecialNames ((String[]) is.readObject ());
    }
    
    /** Set special names of files that this recognizes. May be overriden to handle e.g.
    * files without extensions (like makefiles).
    * @param s array of special file names
    */
    public void setSpecialNames (String[] s) {
        // The true argument fires a property change for specialNames when the value is stored.
        putProperty ("specialNames", s, true);
    } 
    
    /** Writes the object.
    * @param oo output stream to write to
    * @throws IOException if something went wrong
    */
    public void writeExternal (java.io.ObjectOutput oo) throws java.io.IOException {
        super.writeExternal (oo);
        // Must stay in step with readExternal, which expects the special names array right after
        // the superclass state.
        oo.writeObject (getSpecialNames());
    }
    
    /**
     * Looks up a class by name and turns ClassNotFoundException into NoClassDefFoundError, so
     * callers need not handle a checked exception.
     */
    static Class class$ (String x0) {
        try { return Class.forName (x0); }
        catch (ClassNotFoundException x1) {
            NoClassDefFoundError x2 = new NoClassDefFoundError (x1.getMessage ());
            throw x2;
        }
    }
    
    /**
     * Primary entry that fills placeholders when a new file is created from this one used as a
     * template.
     */
    static class ConfFileFileEntry extends FileEntry.Format {
        /** Creates a new ConfFileFileEntry.
        * @param obj the data object the entry is associated with
        * @param primaryFile file object for this entry
        */
        ConfFileFileEntry (MultiDataObject obj, FileObject primaryFile) {
            super (obj, primaryFile);
        }
        
        /** Create format that will format the file for creating a new file.
        * @param primaryFile primary file for which the format is created
        * @param name the name of the new object
        * @param ext the extension of the new object
        * @return the format
        */
        protected java.text.Format createFormat (FileObject primaryFile, String name, String ext) {
            // The substituted keys are NAME, DATE, TIME and USER. DATE uses the long date style
            // and TIME the short time style of the default locale.
            Map m = new HashMap ();
            m.put ("NAME", name); // NOI18N
            
            DateFormat df;
            // One Date serves both keys, so DATE and TIME describe the same instant.
            Date d = new Date ();
            df = DateFormat.getDateInstance (DateFormat.LONG);
            m.put ("DATE", df.format (d)); // NOI18N
            df = DateFormat.getTimeInstance (DateFormat.SHORT);
            m.put ("TIME", df.format (d)); // NOI18N
            m.put ("USER", System.getProperty ("user.name")); // NOI18N
            MapFormat format = new MapFormat (m);
            format.setExactMatch (false);
            return format;
        }
    }
}
