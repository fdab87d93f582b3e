/*
 * A Swing panel that shows one source object in a matching table: non-empty collections in a
 * collection table typed by a common class, generic objects in a freshly built object table, maps
 * in a map table and arrays in an array table. Null, empty collections and other objects show
 * nothing. init creates all four tables hidden, and showComponent swaps the one visible child at
 * the center of a BorderLayout. findBestClass finds the most specific class shared by a
 * collection's generic elements by comparing root-first superclass chains. The database service
 * comes from a retriever held in a static field, so all instances share it.
 */
package com.midaza.tools.browser.common;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.generic.GenericSupport;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.ListFromIterator;
import com.midaza.tools.browser.collectiontable.CollectionTable;
import com.midaza.tools.browser.collectiontable.MapTable;
import com.midaza.tools.browser.objecttable.ArrayTable;
import com.midaza.tools.browser.objecttable.ObjectTable;

import java.awt.BorderLayout;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.swing.Action;
import javax.swing.JComponent;

public class ObjectView extends JComponent implements BrowserSelectionListener, HasActions, DBServiceRetriever
{

  private ObjectTable objectTable;

  private CollectionTable collectionTable;

  private ArrayTable arrayTable;

  private MapTable mapTable;

  private Object           source;

  private JComponent       showingComponent;

  private static DBServiceRetriever           dbServiceRetriever;

  /**
   * Root-first superclass chain of the common type found so far; reset by each findBestClass and
   * trimmed by commonSuperClass.
   */
  private static List      lastHierarchyList;

  static Class             objectClass;

  public ObjectView()
  {
    init();
  }

  public ObjectView(Object source)
  {
    init();
    setSource(source);
  }

  static Class classForName(String s)
  {
    try
    {
      return Class.forName(s);
    }
    catch (ClassNotFoundException e)
    {
    throw new NoClassDefFoundError(e.getMessage());
    }

  }

  /**
   * Compares c1's chain with the stored chain element by element; metadata is compared by
   * identity. At the first mismatch the stored chain is cut there and the class before it is
   * returned; otherwise the shorter chain's last class is the answer. Example: [Object, A, B]
   * against [Object, A, C] diverge at index 2, so A is returned and the chain becomes [Object, A].
   */
  private static ClassMetaData commonSuperClass(ClassMetaData c1, ClassMetaData c2, PersistenceManager pm)
  {
    if (c1 == c2) return c1;
    // The Object class is the root of every chain, so it short-circuits the walk.
    if (c1 == findGenericJavaLangObject(pm))
    return c1;
  
    List hierarchy1 = superClasses(c1);
    ListIterator i1 = hierarchy1.listIterator();
    // Built from c2 only on the first comparison of a findBestClass run; later calls pass the
    // previous result as c2 and reuse its trimmed chain.
    if (lastHierarchyList == null)
    {
    lastHierarchyList = superClasses(c2);
    }
    ListIterator i2 = lastHierarchyList.listIterator();
    while (i1.hasNext() && i2.hasNext())
    {
    if (i1.next() != i2.next())
    {
    // trim the remainder of the hierarchy list
    lastHierarchyList = lastHierarchyList.subList(0, i2.previousIndex());
    i2.previous();
    return (ClassMetaData) i2.previous();
    }
    }
    lastHierarchyList = lastHierarchyList.subList(0, i1.nextIndex());
    return (ClassMetaData) i1.previous();
  }
  

  public void dispose()
  {
    objectTable.dispose() ;
    collectionTable.dispose() ;
    arrayTable.dispose() ;
    mapTable.dispose() ;
  }


  /**
   * Nulls are skipped, and any element that is not generic makes the answer the Object class at
   * once. The distinct classes are folded pairwise, stopping early once Object is reached; an
   * empty or all-null collection also gives Object. Elements of B and C, both derived from A, give
   * A.
   */
  public static ClassMetaData findBestClass(Collection c, PersistenceManager pm)
  {
    lastHierarchyList = null;
    ClassMetaData commonSuperType = null;
    ClassMetaData genObjectCmd = findGenericJavaLangObject(pm);
    Set cmds = new HashSet();
    Iterator i = c.iterator();
    while (i.hasNext()){
        Object next = i.next(); 
        if (next == null) continue;
        if (next instanceof GenericObject)
          cmds.add(((GenericObject) next).getDatabaseClass());
        else
          return genObjectCmd;
    }
    i = cmds.iterator();
    while (i.hasNext() && !genObjectCmd.equals(commonSuperType))
    {
    ClassMetaData cmd = (ClassMetaData) i.next();
    if (commonSuperType != null)
    commonSuperType = commonSuperClass(cmd, commonSuperType, pm);
    else
    commonSuperType = cmd;
    }
    return commonSuperType == null ? genObjectCmd : commonSuperType;
  }

  private static ClassMetaData findGenericJavaLangObject(PersistenceManager pm)
  {
    return GenericSupport.getGenericClass(pm,
                                          (objectClass != null ? objectClass
                                              : (objectClass = classForName("java.lang.Object"))).getName());
  }

    public Action[] getActions(){
        return new Action[0];
    }

  public DBService getDBService()
  {
    return dbServiceRetriever.getDBService();
  }

  private void init()
  {

    // All tables are created hidden, so only the one showComponent adds becomes visible.
    objectTable = new ObjectTable();
    collectionTable = new CollectionTable();
    arrayTable = new ArrayTable();
    mapTable = new MapTable(this);

    objectTable.setVisible(false);
    collectionTable.setVisible(false);
    arrayTable.setVisible(false);
    mapTable.setVisible(false);
    setLayout(new BorderLayout());
  }

  public void nodeSelected(BrowserSelectionEvent event)
  {
    throw new UnsupportedOperationException();
  }

  
  public void refreshDisplay() {
    updateUI();
  }
  
  public void setDBServiceRetriever(DBServiceRetriever dbServiceRetriever)
  {
    // The retriever lands in a static field, so every ObjectView's getDBService uses the latest
    // one; the collection table gets it too.
    this.dbServiceRetriever = dbServiceRetriever;
    collectionTable.setDBServiceRetriever(dbServiceRetriever);
  }

  public void setSource(Object obj)
  {
    if (obj == null)
      showComponent(null);
    else if (obj instanceof Collection)
    {
      Collection col = (Collection) obj;
      if (col.size() > 0)
      {
        ClassMetaData cmd = null;
        String typeName = null;
        // A ListFromIterator may name its item type, which avoids a full scan; if there is no name
        // or the database does not know it, the scan is used instead.
        if (col instanceof ListFromIterator)
          typeName = ((ListFromIterator) col).getItemType();
        if (typeName == null)
        {
          //findBestClass does full scan of collection to determine the common most base class
          cmd = findBestClass(col, getDBService().getPersistenceManager());
          collectionTable.setSource(col, cmd);
        }
        else
        {
          cmd = GenericSupport.getGenericClass(getDBService()
              .getPersistenceManager(), typeName);
          if (cmd != null)
            collectionTable.setSource(col, cmd);
          else
            //findBestClass does full scan of collection to determine the common most base class
            collectionTable.setSource(col, findBestClass(col,
                getDBService().getPersistenceManager()));
        }
        showComponent(collectionTable);
      }
      else
        showComponent(null);
      return;
    }

    else if (obj instanceof GenericObject)
    {
      // Each generic object gets a new table, with the old one disposed first; as a new reference
      // it always passes showComponent's identity check and is added and shown.
      objectTable.dispose() ;
      objectTable = new ObjectTable();
      objectTable.setSource((GenericObject) obj, getDBService());
      objectTable.setVisible(false);
      showComponent(objectTable);
      return;
    }
    else if (obj instanceof Map)
    {
      mapTable.setSource(obj);
      showComponent(mapTable);
      return;
    }
    else if (obj.getClass().isArray())
    {
      arrayTable.setSource(obj);
      showComponent(arrayTable);
      return;
    }
    showComponent(null);
  }

  private void showComponent(JComponent comp)
  {
    // Showing the component that is already shown does nothing; otherwise the old child is hidden
    // and removed before the new one is added.
    if (comp != showingComponent)
    {
      if (showingComponent != null)
      {
        showingComponent.setVisible(false);
        remove(showingComponent);
      }
      if (comp != null)
      {
        add(comp, BorderLayout.CENTER);
        comp.setVisible(true);
      }
      showingComponent = comp;
    }
  }

  private static List superClasses(ClassMetaData cmd)
  {
    // Prepends while walking up, so the result is root first: B with base A, and A with no base,
    // gives [A, B].
    List ret = new LinkedList();
    while (cmd != null)
    {
      ret.add(0, cmd);
      cmd = cmd.getBaseClass();
    }
    return ret;
  }
  
  public void updateUI() {
      // Look-and-feel updates reach all four tables, hidden ones included, before the panel
      // itself.
      objectTable.updateUI() ;
      mapTable.updateUI() ;
      arrayTable.updateUI() ;
    collectionTable.updateUI() ;
    super.updateUI() ;  
  }
}
