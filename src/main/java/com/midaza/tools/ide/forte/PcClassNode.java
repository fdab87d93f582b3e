/*
 * Presents one persistence-capable class as an IDE explorer node whose property sheet shows its
 * persistence settings: alias, persistent, hasExtent, schema and used indexes. A node is built
 * either from class metadata, which gives read-only properties, or from a keyword context tied to
 * an options file, which gives editable properties and an Open action. The property classes read
 * and write this node's package-private fields directly. Editable ones then call setKeywordValue,
 * which rewrites the keyword's line in the options file through the editor document and updates
 * the context. JumpToCookie opens the file at the class entry, and ClassChild adds the class's
 * source element as the only child.
 */
package com.midaza.tools.ide.forte;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

import org.openide.TopManager;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.src.ClassElement;
import org.openide.src.nodes.ClassElementNode;
import org.openide.src.nodes.DefaultFactory;
import org.openide.text.Line;
import org.openide.text.NbDocument;
import org.openide.util.actions.SystemAction;

public class PcClassNode extends AbstractNode
{
   /*
   * CLASS CONSTANTS AND FIELDS
   */

   private static final int PC_CLASS = 0;
   private static final int PC_INTERFACE = 1;
   private String className;
   private Context context;
   private FileObject fo;
   private FileLocation fileLocation;
   /**
    * These five fields are package-private because the property classes read and assign them
    * directly; they hold what the sheet shows, not the file contents.
    */
   boolean persistent = false;
   boolean hasExtent = false;
   String schema = "";
   String useIndexes = "";
   String alias = "";
   private String type;
   public static final String TYPE_CLASS = "class";
   public static final String TYPE_INTERFACE = "interface";
   /**
    * Chooses between editable properties with Open and Properties actions (OPTIONS_FILE) and
    * read-only properties with only Properties (JDO_FILE); only the metadata constructor switches
    * it to JDO_FILE.
    */
   private int backingFileType = OPTIONS_FILE;

   private static final int OPTIONS_FILE = 2;
   private static final int JDO_FILE = 3;

   /**
    * Builds a metadata-backed node: context, fo and fileLocation stay null, and no JumpToCookie is
    * added, so it only supports the read-only sheet.
    */
   public PcClassNode(

      ClassMetaData cols, ClassElement me)
   {
      super (new ClassChild(me));
      className = cols.getName();

      persistent = true;
      hasExtent = cols.getHasExtent();
      schema = cols.getSchemaTypeName();

      Collection c = cols.getUsedIndexNames();

      StringBuffer sb = new StringBuffer("");

      // Joins the index names with ", ", so the names a and b give "a, b" and an empty collection
      // gives "".
      for (Iterator i=c.iterator(); i.hasNext(); )
      {
         if (sb.length() > 0)
         {
            sb.append(", ");
         }

         sb.append((String)i.next());
      }
      useIndexes = sb.toString();
      alias = cols.getAlias();

      // Sets the display name as well, for example "class Foo" or "interface Foo".
      setType( cols.isInterface() ? TYPE_INTERFACE : TYPE_CLASS);
      backingFileType = JDO_FILE;
   }

   /**
    * Builds an options-file node. Missing keywords fall back to persistent false, hasExtent true,
    * schema "(Default)", useIndexes "" and alias "". setType is not called, so type stays null and
    * the icon methods take their non-class branch.
    */
   public PcClassNode(
      String className, FileObject fo, Context context, ClassElement me)
      throws ContextException
   {
      super (new ClassChild(me));
      // Registers the cookie that the default Open action uses to jump to the class entry in the
      // file.
      getCookieSet().add(new JumpToCookie(this));
      setDefaultAction(SystemAction.get(openActionClass != null ? openActionClass : (openActionClass = loadClass("org.openide.actions.OpenAction"))));
      this.className = className;

      persistent = context.getBoolean(null, "persistent", false);
      hasExtent   = context.getBoolean(null, "hasExtent", true);
      schema = context.get(null, "schema", "(Default)");
      useIndexes = context.get(null, "useIndexes", "");
      // A null keyword asks for the location of the class entry itself; JumpToCookie opens the
      // file at this location.
      fileLocation = context.getFileLocation(null, null);
      this.context = context;
      this.fo = fo;
      alias = context.get(null, "alias", "");
   }

    /**
     * Action and type classes are loaded by name on first use and kept here; each later use of the
     * conditional expression reuses the stored Class.
     */
    static Class openActionClass;
    static Class propertiesActionClass;
    static Class stringClass;
    static Class editorCookieClass;
    static Class cutActionClass;
    static Class copyActionClass;
    static Class pasteActionClass;
    static Class deleteActionClass;
    static Class renameActionClass;
    static Class newActionClass;
    static Class toolsActionClass;
    /**
     * Converts a missing class into NoClassDefFoundError, so the caller gets an Error instead of a
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

   /**
    * Only options-file nodes get Open, which matches the JumpToCookie that only their constructor
    * adds.
    */
   protected SystemAction[] createActions()
   {
      if (backingFileType == OPTIONS_FILE)
      {
         return new SystemAction[] {
            SystemAction.get(openActionClass != null ? openActionClass : (openActionClass = loadClass("org.openide.actions.OpenAction"))),
            SystemAction.get(propertiesActionClass != null ? propertiesActionClass : (propertiesActionClass = loadClass("org.openide.actions.PropertiesAction")))};
      }
      else
      {
         return new SystemAction[] {
            SystemAction.get(propertiesActionClass != null ? propertiesActionClass : (propertiesActionClass = loadClass("org.openide.actions.PropertiesAction")))};
      }
   }

   /**
    * Fills the default properties set with the editable or the read-only variants of the same five
    * properties, chosen by backingFileType.
    */
   protected Sheet createSheet()
   {
      Sheet sheet = Sheet.createDefault();
      Sheet.Set set = sheet.get(Sheet.PROPERTIES);

      if (backingFileType == OPTIONS_FILE)
      {
         putOptionsFileReadWriteProps(set);
      }
      else
      {
         putJdoFileReadOnlyProps(set);
      }

      sheet.put(set);
      return sheet;
   }

   /**
    * iconType is ignored; the class type gets image 8 and any other type, including null, gets
    * image 15.
    */
   public Image getIcon (int iconType)
   {
      if (TYPE_CLASS.equals( type ))
      {
         return ImageProvider.getInstance().getImage( 8 );
      }
      else
      {
         return ImageProvider.getInstance().getImage( 15 );
      }
   }

   /**
    * Returns the same images as getIcon, so an expanded node looks the same as a collapsed one.
    */
   public Image getOpenedIcon (int iconType)
   {
      if (TYPE_CLASS.equals( type ))
      {
         return ImageProvider.getInstance().getImage( 8 );
      }
      else
      {
         return ImageProvider.getInstance().getImage( 15 );
      }
   }

   private void putJdoFileReadOnlyProps(Sheet.Set set)
   {
      set.put(new AliasReadOnlyProperty(this, "alias", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "alias", "Alias for class name"));
      set.put(new PersistentReadOnlyProperty(this, "persistent", boolean.class,
         "persistent", "Class is persistance capable"));
      set.put(new HasExtentReadOnlyProperty(this, "hasExtent", boolean.class,
         "hasExtent", "Class has an extent"));
      set.put(new SchemaReadOnlyProperty(this, "schema", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "schema", "The dictionary to use"));
      set.put(new UseIndexesReadOnlyProperty(this, "useIndexes", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "useIndexes", "The used indexes"));
   }

   private void putOptionsFileReadWriteProps(Sheet.Set set)
   {
      set.put(new AliasProperty(this, "alias", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "alias", "Alias for class name"));
      set.put(new PersistentProperty(this, "persistent", boolean.class,
         "persistent", "Class is persistance capable"));
      set.put(new HasExtentProperty(this, "hasExtent", boolean.class,
         "hasExtent", "Class has an extent"));
      set.put(new SchemaProperty(this, "schema", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "schema", "The dictionary to use"));
      set.put(new UseIndexesProperty(this, "useIndexes", stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),
         "useIndexes", "The used indexes"));
   }

   /**
    * Rewrites one keyword in the options file opened in the editor. It finds the keyword's line
    * through the context, deletes that whole line if a value is already set, inserts "keyword =
    * value" at the same offset, records the new value in the context, then saves and refreshes the
    * file. A null value only deletes the line and leaves the context unchanged. Failures are
    * reported through notifyException and are not thrown, and by then the calling property has
    * already changed the node's field.
    */
   final synchronized void setKeywordValue(String keyword, Object value)
   {
      FileLocation location = new LocalFileLocation("", 1, -1);

      try
      {
         location = context.getFileLocation(null, keyword);
      }
      catch(ContextException poe)
      {
         TopManager.getDefault().notifyException(poe);
      }
      String existingValue = null;
      try
      {
         existingValue = context.get(null, keyword, null);
      }
      catch(ContextException poe)
      {
         TopManager.getDefault().notifyException(poe);
      }
      int lineNo = 0;
      try
      {
         EditorCookie ec = (EditorCookie)TopManager.getDefault().getLoaderPool()
            .findDataObject(fo).getCookie(editorCookieClass != null ? editorCookieClass : (editorCookieClass = loadClass("org.openide.cookies.EditorCookie")));
         StyledDocument doc = ec.openDocument();
         int offsetStart = NbDocument.findLineOffset(doc, location.getLineNumber()-1);
         if (existingValue != null)
         {
            //We have the old keyword at a position, kill it
            int offsetEnd = 0;
            try
            {
               offsetEnd = NbDocument.findLineOffset(doc, location.getLineNumber());
            }
            catch(NullPointerException pnpe)
            {
               // If looking up the following line throws NullPointerException, the deletion runs
               // to the end of the document.
               offsetEnd = doc.getEndPosition().getOffset();
            }
            doc.getText(offsetStart, offsetEnd-offsetStart);
            doc.remove(offsetStart, offsetEnd-offsetStart);
         }
         if (value != null)
         {
            //We have a new value, insert it.
            String toInsert = keyword + " = " + value.toString() + "\n";
            // Runs the insert as one atomic user edit through DocInserter, which reports a
            // BadLocationException itself instead of passing it back here.
            NbDocument.runAtomicAsUser(doc, new DocInserter(doc, offsetStart, toInsert));
            // Stores the value with the same location so that a later call finds and replaces this
            // line again.
            context.set(null, keyword, value.toString(), location);
         }
         ec.saveDocument();
         // Refreshing after the save lets the file system pick up the new file contents.
         fo.refresh(true);
      }
      catch(IOException ioe)
      {
         TopManager.getDefault().notifyException(ioe);
      }
      catch(BadLocationException ble)
      {
         TopManager.getDefault().notifyException(ble);
      }
      catch(ContextException pe)
      {
         TopManager.getDefault().notifyException(pe);
      }
   }


   /**
    * Runnable that carries a document, an offset and a text, so that NbDocument.runAtomicAsUser
    * can perform the insertion.
    */
   public static class DocInserter implements Runnable
   {
      private Document doc;
      private int offset;
      private String text;

      protected DocInserter(Document doc, int offset, String text)
      {
         this.doc = doc;
         this.offset = offset;
         this.text = text;
      }

      public void run()
      {
         try
         {
            doc.insertString(offset, this.text, SimpleAttributeSet.EMPTY);
         }
         catch(javax.swing.text.BadLocationException be)
         {
            TopManager.getDefault().notifyException(be);
         }
      }
   }

   /**
    * Opens the file behind fileLocation in the editor at the class entry, resolving the file
    * through the mounted filesystems rather than the raw path.
    */
   private class JumpToCookie implements OpenCookie
   {
      PcClassNode target;

      public JumpToCookie(PcClassNode node)
      {
         target = node;
      }

      public void open()
      {
         int line = target.fileLocation.getLineNumber()-2;
         int column = 0;

         String FileToFind = target.fileLocation.getShortFileName();

         String rootDir = null;

         FileObject classFile;
         String actualFile;

         String fpath = target.fileLocation.getFile().getParent();

         // Filesystem resource names use '/', so native separators are converted before the
         // lookup.
         actualFile = FileToFind.replace(File.separatorChar, '/');

         FileSystem[] fs = TopManager.getDefault().getRepository().toArray();

         int i = 0;

         // Picks the first mounted filesystem whose root directory is, or contains, the file's
         // directory.
         for (;i < fs.length; i++)
         {
            // Filesystems with no local root directory give null or a file that does not exist and
            // are skipped.
            File f = NbClassPath.toFile(fs[i].getRoot());

            if (f != null && f.exists())
            {
               String root = f.toString();
               // The trailing separator stops root "/src" from matching a directory such as
               // "/srcx/com".
               String prefix = root.endsWith(File.separator) ? root : root + File.separator;

               if (fpath.equals(root) || fpath.startsWith(prefix))
               {
                  if (root.length() < fpath.length())
                  {
                     // Directory relative to the root with '/' separators, without the leading
                     // separator. Root "/src" and directory "/src/com/x" give "com/x". When the
                     // two are equal, rootDir stays null and the file is looked up at the
                     // filesystem root.
                     rootDir = fpath.substring(prefix.length()).replace(File.separatorChar, '/');
                  }
                  break;
               }
            }
         }

         // The file lies in none of the mounted filesystems
         if (i == fs.length)
         {
            return;
         }

         if (rootDir != null)
         {
            // The resource path is the directory relative to the root, a '/', then the converted
            // file name.
            classFile = fs[i].findResource(rootDir + '/' + actualFile);
         }
         else
         {
            classFile = fs[i].findResource(actualFile);
         }

         try
         {
            EditorCookie ec = (EditorCookie)TopManager.getDefault().getLoaderPool().
               findDataObject(classFile).getCookie(editorCookieClass != null ? editorCookieClass : (editorCookieClass = loadClass("org.openide.cookies.EditorCookie")));

            Line.Set lineSet = ec.getLineSet();

            // SHOW_GOTO brings the editor forward and puts the caret at column 0 of that line.
            Line targetLine = lineSet.getCurrent(line);

            targetLine.show(Line.SHOW_GOTO, column);

         }
         catch(IOException ioe)
         {
            TopManager.getDefault().notifyException(ioe);
         }
      }
   }

   /**
    * Changing the type renames the node to "type className" and fires both icon changes so that
    * views redraw with the matching image.
    */
   public void setType( String s )
   {
      type = s;
      setName( type + " " + className );
      fireIconChange();
      fireOpenedIconChange();
   }

   /**
    * Holds at most one child: a node for the class's source element, created when the children are
    * first needed.
    */
   private static class ClassChild extends Children.Array
   {
      private ClassElement me;

      public ClassChild(ClassElement clazz)
      {
         super();
         me = clazz;
      }

      protected void addNotify()
      {
         // Nodes created without a source element get no children.
         if (me == null)
         {
            return;
         }

         // The cast to ClassElementNode allows its actions to be replaced; in the array below,
         // each null entry is a menu separator.
         ClassElementNode child = (ClassElementNode) DefaultFactory.READ_WRITE
            .createClassNode(me);
         SystemAction[] actions = new SystemAction[] {
            SystemAction.get(openActionClass != null ? openActionClass : (openActionClass = loadClass("org.openide.actions.OpenAction"))),
            null,
            SystemAction.get(cutActionClass != null ? cutActionClass : (cutActionClass = loadClass("org.openide.actions.CutAction"))),
            SystemAction.get(copyActionClass != null ? copyActionClass : (copyActionClass = loadClass("org.openide.actions.CopyAction"))),
            SystemAction.get(pasteActionClass != null ? pasteActionClass : (pasteActionClass = loadClass("org.openide.actions.PasteAction"))),
            null,
            SystemAction.get(deleteActionClass != null ? deleteActionClass : (deleteActionClass = loadClass("org.openide.actions.DeleteAction"))),
            SystemAction.get(renameActionClass != null ? renameActionClass : (renameActionClass = loadClass("org.openide.actions.RenameAction"))),
            null,
            SystemAction.get(newActionClass != null ? newActionClass : (newActionClass = loadClass("org.openide.actions.NewAction"))),
            null,
            SystemAction.get(toolsActionClass != null ? toolsActionClass : (toolsActionClass = loadClass("org.openide.actions.ToolsAction"))),
            null,
            SystemAction.get(propertiesActionClass != null ? propertiesActionClass : (propertiesActionClass = loadClass("org.openide.actions.PropertiesAction")))
         };
         child.setDefaultAction(SystemAction.get(openActionClass != null ? openActionClass : (openActionClass = loadClass("org.openide.actions.OpenAction"))));
         child.setActions(actions);
         add(new Node[] {child});
      }
   }
}
