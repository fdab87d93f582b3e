/*
 * Represents a JDO option file: the constructor registers an editor support with the text/xml MIME
 * type plus Compile and Build cookies whose default compiler is the PtjCompilerType instance. Its
 * node, JdoFileNode, opens the editor on double-click, shows the name with its extension, and adds
 * compiler properties to an execution property set. When the file changes, the node posts a
 * reparse to one shared RequestProcessor, which calls refreshArray on its JdoFileChildren.
 * setParseError switches the node between two icons and fires the change events so views repaint.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;

import org.openide.compiler.CompilerType;
import org.openide.filesystems.FileChangeAdapter;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.loaders.CompilerSupport;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;
import org.openide.text.EditorSupport;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListener;
import org.openide.util.actions.SystemAction;

/** Data object for Jdo Option files.
 *
 */
public class JdoFileDataObject
  extends MultiDataObject {
  /**
   * One processor shared by all nodes, so reparse requests run off the caller's thread, queued in
   * order rather than in parallel.
   */
  static final RequestProcessor PARSING_RP =
      new RequestProcessor("FastObjects JDO options Parsing");
  static Class class$com$poet$tools$ide$forte$PtjCompilerType;
  static Class class$org$openide$actions$OpenAction;
  static Class class$com$poet$tools$ide$forte$JdoFileDataObject;
  static Class class$org$openide$loaders$CompilerSupport;

  /** JdoFileDataObject constructor */
  public JdoFileDataObject(
      FileObject fo,
      UniFileLoader loader)
    throws DataObjectExistsException {
    // Registers the object with the loader; if a data object already exists for fo the constructor
    // fails with DataObjectExistsException.
    super(fo, loader);
    //Initialize the options file support
    EditorSupport es = new EditorSupport(getPrimaryEntry());
    // The text/xml MIME type makes the editor treat the option file as XML.
    es.setMIMEType("text/xml");
    getCookieSet().add(es);

    // The Compile cookie looks up its default compiler by class on each call, through the cached
    // PtjCompilerType class field.
    getCookieSet().add(
      new CompilerSupport.Compile(getPrimaryEntry()) {
      protected CompilerType defaultCompilerType() {
         return (CompilerType)
             CompilerType.find(
             (class$com$poet$tools$ide$forte$PtjCompilerType != null)
                 ? class$com$poet$tools$ide$forte$PtjCompilerType
                 :
                 (class$com$poet$tools$ide$forte$PtjCompilerType = class$(
                     "com.midaza.tools.ide.forte.PtjCompilerType"))
                 );
        } //End of method
      }
      ); //End of Compile class.

      // The Build cookie uses the same compiler type lookup and the same cached class field as the
      // Compile cookie.
      getCookieSet().add(
      new CompilerSupport.Build(getPrimaryEntry()) {
        protected CompilerType defaultCompilerType() {
           return (CompilerType)
               CompilerType.find(
               (class$com$poet$tools$ide$forte$PtjCompilerType != null)
                   ? class$com$poet$tools$ide$forte$PtjCompilerType
                   :
                   (class$com$poet$tools$ide$forte$PtjCompilerType = class$(
                       "com.midaza.tools.ide.forte.PtjCompilerType"))
                   );
          } //End of method
        }
        ); //End of Build class.

  }

  /** Static method intended for lazy loading of classes. Prevents loading
   * that is introduced by initializing static final variables.
   */
  static Class class$(String name) {
    // Resolves a class by name, turning a missing class into NoClassDefFoundError.
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /** Creates the node that parses the options file.
   */
  protected Node createNodeDelegate() {
    // The node delegate carries the children that hold the parsed options.
    return new JdoFileNode(this);
  }

  /**
   * Every option file uses the same help id.
   */
  public HelpCtx getHelpCtx() {
    return new HelpCtx(
      "com.midaza.tools.ide.forte.overview"
      );
  }

  /**
   * Returns the primary file name without its extension.
   */
  public String getName() {
      return getPrimaryFile().getName();
  }


/**
 * Node for an option file, whose icon and children follow the latest parse of the file.
 */
public static class JdoFileNode
	extends DataNode {
  /**
   * False until setParseError reports a failed parse; getIcon and getOpenedIcon read it to pick
   * the image.
   */
  private boolean haveParseError;


  /**
   * Builds the children from the primary file, which parseOptions later refreshes.
   */
  public JdoFileNode(DataObject dob) {
    this(dob,
         new JdoFileChildren(
	     dob.getPrimaryFile()
	     )
         );//End of this()
    }


  /**
   * Any Children may be passed here, but parseOptions casts getChildren() to JdoFileChildren, so
   * other kinds fail with ClassCastException on the first reparse.
   */
  public JdoFileNode(DataObject dob, Children channel) {
    super(dob, channel);

     //For hooking the double click on the node with the Open Editor.
     setDefaultAction(SystemAction.get(
         (class$org$openide$actions$OpenAction != null)
             ? class$org$openide$actions$OpenAction
             :
             (class$org$openide$actions$OpenAction = class$(
                 "org.openide.actions.OpenAction"))
             )
         ); //End of calling setDefaultAction()

         //Reparse the options whenever the file changes.
         fileChangeListener =
             new FileChangeAdapter() {

                // Only posts a request, so parsing never runs inside the file system's event
                // callback.
                public void fileChanged(FileEvent fe) {
                    requestParseOptions();
                }

        };
         // The file holds the listener only weakly, so it does not keep the node alive.
         dob.getPrimaryFile().addFileChangeListener(
             WeakListener.fileChange(fileChangeListener, dob.getPrimaryFile()));
  }

  /**
   * The strong reference that keeps the weakly registered listener reachable for as long as the
   * node lives; without it the listener could be collected and reparsing would stop.
   */
  private FileChangeListener fileChangeListener;



  /**
   * Reuses the execution set found under the bundle label, or creates one named, labelled and
   * described from the bundle. It drops the "execution" and "debuggerType" properties, adds the
   * compiler properties of the CompilerSupport cookie, and put stores the set under its name.
   */
  protected Sheet createSheet() {
    Sheet sheet = super.createSheet();

    Sheet.Set set =
            sheet.get(
            NbBundle.getBundle(
           (class$com$poet$tools$ide$forte$JdoFileDataObject != null)
	       ? class$com$poet$tools$ide$forte$JdoFileDataObject
	       :
	       (class$com$poet$tools$ide$forte$JdoFileDataObject = class$(
		   "com.midaza.tools.ide.forte.JdoFileDataObject"))
	       )
            .getString("LBL_ExecutionSheet")
            );
      if (set == null)
        {
          set = new Sheet.Set();
          set.setName(
            NbBundle.getBundle(
           (class$com$poet$tools$ide$forte$JdoFileDataObject != null)
	       ? class$com$poet$tools$ide$forte$JdoFileDataObject
	       :
	       (class$com$poet$tools$ide$forte$JdoFileDataObject = class$(
		   "com.midaza.tools.ide.forte.JdoFileDataObject"))
	       )
                      .getString("LBL_ExecutionSheet"));
              set.setDisplayName(
                NbBundle.getBundle(
           (class$com$poet$tools$ide$forte$JdoFileDataObject != null)
	       ? class$com$poet$tools$ide$forte$JdoFileDataObject
	       :
	       (class$com$poet$tools$ide$forte$JdoFileDataObject = class$(
		   "com.midaza.tools.ide.forte.JdoFileDataObject"))
	       )
                        .getString("LBL_ExecutionSheet"));
              set.setShortDescription(
                NbBundle.getBundle(
           (class$com$poet$tools$ide$forte$JdoFileDataObject != null)
	       ? class$com$poet$tools$ide$forte$JdoFileDataObject
	       :
	       (class$com$poet$tools$ide$forte$JdoFileDataObject = class$(
		   "com.midaza.tools.ide.forte.JdoFileDataObject"))
	       )
                          .getString("HINT_ExecutionSheet"));
        }
      // Removing a property name that is not present leaves the set unchanged.
      set.remove( "execution" );
      set.remove( "debuggerType" );

      ( (CompilerSupport)getCookie(
          (class$org$openide$loaders$CompilerSupport != null)
	      ? class$org$openide$loaders$CompilerSupport
	      :
	      (class$org$openide$loaders$CompilerSupport = class$(
		  "org.openide.loaders.CompilerSupport"))
	      )
               ).addProperties(set);
      sheet.put( set );

    return sheet;
  } //End of createSheet method.


  /**
   * The type argument is ignored: image 39 after a parse error, image 33 otherwise.
   */
  public Image getIcon(int type) {
    if( haveParseError )
      return com.midaza.tools.misc.gui
          .ImageProvider.getInstance().getImage(39);
    else
    return com.midaza.tools.misc.gui
	.ImageProvider.getInstance().getImage(33);
  }

  /**
   * Opened and closed states use the same images.
   */
  public Image getOpenedIcon(int type) {
    if( haveParseError )
    return com.midaza.tools.misc.gui
	.ImageProvider.getInstance().getImage(39);
    else
    return com.midaza.tools.misc.gui
	.ImageProvider.getInstance().getImage(33);
  }


  //For showing the extensions of files...
  public static boolean getShowFileExtensions() {
    // Always true, so getDisplayName shows the name with its extension, for example "options.jdo".
    return true;
  }

  public String getDisplayName() {
    DataObject obj = getDataObject();
    FileObject fo = obj.getPrimaryFile();
    String s = getShowFileExtensions() ? fo.getNameExt() : fo.getName();
    // The file system's status may annotate the name; if the file state is invalid, the plain name
    // is kept.
    try {
      s = fo.getFileSystem().getStatus().annotateName(s, obj.files());
    }
    catch (FileStateInvalidException e) {
    }
    return s;
  }




  ///////////////// Parsing the Data Object File ///////////////////
  protected void parseOptions() {
    // Runs on PARSING_RP when posted by requestParseOptions.
    JdoFileChildren childrenOne = (JdoFileChildren)getChildren() ;
    childrenOne.refreshArray();
  }

  /**
   * Returns right away; the parse runs later on the shared processor.
   */
  void requestParseOptions() {
    PARSING_RP.postRequest(new Runnable() {
      public void run() {
        parseOptions();
      }
    } );
  }

  /**
   * Both icon events fire so the closed and opened icons are repainted.
   */
  void setParseError(boolean b) {
    haveParseError = b;
    fireIconChange();
    fireOpenedIconChange();
  }

} //End of static class JdoFileNode.

} // end of JdoFileDataObject class.
