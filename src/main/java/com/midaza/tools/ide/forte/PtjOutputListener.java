package com.midaza.tools.ide.forte;

import com.midaza.rt.util.misc.FileLocation;

import java.io.File;
import java.io.IOException;

import org.openide.TopManager;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.LineCookie;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.windows.OutputEvent;
import org.openide.windows.OutputListener;

/** OutputListener associated with a FileLocation.
 * When the user double clicks a compiler error, opens that file
 * and positions the cursor on the error.
 */
public class PtjOutputListener implements OutputListener {
  FileLocation fileLoc;
  FileObject fo=null;
  int line, column;

  public PtjOutputListener(FileLocation fl) {
    if (fl != null) {
      // The location's number is made into a zero-based line index, so error line 12 becomes index
      // 11.
      line = fl.getLineNumber()-1;
      column = 1;
      String fn=fl.getShortFileName();
      String fp=fl.getFile().getParent();
      String rfp=null;
      // findResource expects '/'-separated names on every platform.
      fn=fn.replace(File.separatorChar,'/');
      FileSystem fslist[]=TopManager.getDefault().getRepository().toArray();
      int i=0;
      // The first mounted filesystem whose root directory is, or contains, the file's directory
      // wins. For example, root /src with directory /src/com/x gives the resource
      // "com/x/Foo.java".
      for(i=0;i<fslist.length;i++)
      {
          File f=NbClassPath.toFile(fslist[i].getRoot());
          if(f!=null && f.exists())
          {
              String fr=f.toString();
              String pre=fr.endsWith(File.separator) ? fr : fr+File.separator;
              if(fp.equals(fr) || fp.startsWith(pre))
              {
                  // When the directory equals the root, rfp stays null and the name is looked up
                  // at the root.
                  if(fr.length()<fp.length())
                  {
                      rfp=fp.substring(pre.length());
                      rfp=rfp.replace(File.separatorChar,'/');
                  }
                  break;
              }
          }
      }
      if(i>=fslist.length)
      {
          // the file lies in no mounted filesystem
          fo = null;
      }
      else if(rfp!=null)
      {
          fn=new StringBuffer(rfp).append('/').append(fn).toString();
          fo = fslist[i].findResource(fn);
      }
      else
      {
          fo = fslist[i].findResource(fn);
      }
    }
    else
    {
        fo=null;
    }
  }
    /**
     * Used when the target file is already known, with line and column given as they stand.
     */
    public PtjOutputListener(FileObject f, int l, int c)
    {
        fo=f;
        line=l;
        column=c;
    }
    static Class editorCookieClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }

  /** Called when user clicks on a line in output window. */
  public void outputLineAction(OutputEvent ev) {
    // For an unresolved file, a click does nothing.
    if (fo==null) return;
    try {
       // A file with no data object raises an IOException, which is ignored, so the click does
       // nothing.
       LineCookie lcookie=(EditorCookie)
           TopManager.getDefault().getLoaderPool().findDataObject(fo).
           getCookie((editorCookieClass != null) ? editorCookieClass : (editorCookieClass = loadClass("org.openide.cookies.EditorCookie")));
        lcookie.getLineSet().getCurrent(line).markError();
      lcookie.getLineSet().getCurrent(line).show(2, column);
    } catch (IOException e) { /* ignored */ }
  }

  public void outputLineSelected(OutputEvent ev) {
  }
  public void outputLineCleared(OutputEvent ev)
  {

  }
}
