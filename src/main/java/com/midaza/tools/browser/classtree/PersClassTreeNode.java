/*
 * Builds the tree of persistent classes: the first constructor recurses through the service's
 * derived classes, while the second makes a single class node or, with null metadata, a named
 * grouping node. Each node keeps tool (built-in) subclasses, user subclasses, fields and indexes
 * in that order, and getChildAt, getChildCount and getIndex map one flat index onto it, hiding
 * tool classes unless allChildren is true. addChild moves a node into its parent's user list once
 * something below it is user defined, and this repeats up the chain.
 */
package com.midaza.tools.browser.classtree;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.IndexMetaData;
import com.midaza.tools.browser.common.ClassInfo;
import com.midaza.tools.browser.common.DBService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUserException;

public class PersClassTreeNode implements ClassTreeNode
{
  // Classes that the user defined himself...
  private List userClassChildren = new ArrayList();
  // Classes added by the tool
  private List toolClassChildren = new ArrayList();
  private List fieldChildren;
  private List indexChildren;

  //represents null if this node simply aggregates subnodes
  private ClassMetaData object;
  //represents null is this is a real node and not an aggregation of other nodes
  private String descr;
  private String shortClassName;
  private String packageName;
  private PersClassTreeNode parent;
  private int nrFields;
  private int nrIndexes;
  /**
   * True for user classes and java.lang.Object; addChild also sets it when a user-defined
   * descendant arrives.
   */
  private boolean isUserDefined = false;

  public PersClassTreeNode(ClassMetaData viewObject, PersClassTreeNode parent, DBService service) {
    setUserObject(viewObject);
    shortClassName = viewObject.getShortName();
    packageName = viewObject.getPackageName();
    // An empty package name is stored as null, so getPackageName returns null for the default
    // package.
    if (packageName.equals("")) packageName = null;
    if (viewObject.isJavaLangObject()) isUserDefined = true;
    else isUserDefined = !viewObject.isBuiltIn();
    this.parent = parent;
    // Each derived class becomes a child built recursively with this constructor, so the whole
    // subtree below viewObject is created here.
    for (Iterator children = service.getDerivedClassesOf(viewObject); children.hasNext(); ) {
      ClassMetaData nextObject = (ClassMetaData) children.next();
      if (!nextObject.isBuiltIn()) {
        userClassChildren.add(new PersClassTreeNode(nextObject, this, service));
      } else {
        toolClassChildren.add(new PersClassTreeNode(nextObject, this, service));
      }
    }
    // Both init methods read the metadata stored by setUserObject, so that call has to come first.
    initFields();
    initIndices();
  }

  public PersClassTreeNode(ClassMetaData viewObject, String aggregationString, PersClassTreeNode parent) {
    setUserObject(viewObject);
    descr = aggregationString;
    this.parent = parent;
    if (viewObject != null) {
      shortClassName = viewObject.getShortName();
      packageName = viewObject.getPackageName();
      if (packageName.equals("")) packageName = null;
      if (viewObject.isJavaLangObject()) {
        isUserDefined = true;
      } else {
        isUserDefined = !viewObject.isBuiltIn();
      }
      initFields();
      initIndices();
    } else {
      // Only a group named "NAMED_ROOTS" starts out user defined. Grouping nodes get empty field
      // and index lists so the counts and lookups still work.
      if (aggregationString.equals("NAMED_ROOTS")) isUserDefined = true;
      fieldChildren = new ArrayList(0);
      indexChildren = new ArrayList(0);
    }
  }

  //full bubbling of isUserDefined to parents
  private void _setChildUserDefined(PersClassTreeNode f) {
    // Only a child still filed among the tool classes is moved; if remove finds nothing, no re-add
    // happens and the bubbling stops.
    if(toolClassChildren.remove(f)) {
      addChild(f);
    }
  }
  /**
   * The first time a user-defined child arrives, this node becomes user defined and asks its
   * parent to move it out of the parent's tool list.
   */
  public void addChild(PersClassTreeNode f) {
    if(f.isUserDefined()) {
      userClassChildren.add(f);
      if (!isUserDefined()) {
        isUserDefined = true;
        if (parent != null) parent._setChildUserDefined(this);
      }
    } else {
      toolClassChildren.add(f);
    }
  }

  /**
   * Equal when both description and metadata match, with two nulls counting as equal; hashCode
   * hashes the metadata name, or the description for grouping nodes.
   */
  public boolean equals(Object o) {
    if (! (o instanceof PersClassTreeNode)) {
      return false;
    } else {
      PersClassTreeNode f = (PersClassTreeNode) o;
      boolean descrEqual = (descr==null ? f.descr == descr : descr.equals(f.descr));
      boolean objEqual = (object==null ? f.object == object : object.equals(f.object));
      return (descrEqual && objEqual);
    }
  }

  /**
   * With allChildren false the index is shifted past the tool classes. With 2 tool classes, 1 user
   * class and 3 fields, visible index 1 becomes 3, minus 2 gives 1, minus 1 gives 0: the first
   * field.
   */
  public Object getChildAt(int index, boolean allChildren) {
    if (!allChildren) {
      index += toolClassChildren.size();
    }
    if (index < toolClassChildren.size()) {
      return toolClassChildren.get(index);
    } else {
      index -= toolClassChildren.size();
      if (index < userClassChildren.size()) {
        return userClassChildren.get(index);
      } else {
        index -= userClassChildren.size();
        if (index < fieldChildren.size()) {
          return fieldChildren.get(index);
        } else {
          index -= fieldChildren.size();
          return indexChildren.get(index);
        }
      }
    }
  }

  public int getChildCount(boolean allChildren) {
    int ret = userClassChildren.size() + fieldChildren.size() + indexChildren.size();
    if (allChildren) {
        ret += toolClassChildren.size();
    }
    return ret;
  }

  /**
   * Finds the list that holds node and adds the sizes of the lists before it, leaving out the tool
   * classes when allChildren is false; -1 means the node is not a child.
   */
  public int getIndex(Object node, boolean allChildren) {
    int ret = toolClassChildren.indexOf(node);
    if (ret !=-1) {
      return ret;
    }
    ret = userClassChildren.indexOf(node);
    if (ret!= -1) {
        return allChildren ? ret+toolClassChildren.size() : ret;
    }
    ret = fieldChildren.indexOf(node);
    if (ret!= -1) {
      return allChildren ?
              ret+userClassChildren.size()+toolClassChildren.size():ret+userClassChildren.size();
    }
    ret = indexChildren.indexOf(node);
    if (ret!= -1) {
      return allChildren ?
              ret+fieldChildren.size()+userClassChildren.size()+toolClassChildren.size() :
              ret+fieldChildren.size()+userClassChildren.size();
    }
    return -1;
  }

  public String getLongName() {
    if (descr != null) return descr;
    return object.getName();
  }

  public String getPackageName() {
    return packageName;
  }

  public ClassTreeNode getParent() {
    return parent;
  }

  public String getShortName() {
    if (descr != null) return descr;
    return shortClassName;
  }

  /**
   * A group "B" under group "A", where A sits below the root, gives "A.B"; class nodes show their
   * full class name.
   */
  public String getToolTip() {
    if (descr != null) {
      String name = descr;
      if (parent != null && parent.getParent() != null) {
        name = new StringBuffer().append(parent.getToolTip()).append(".").append(descr).toString();
      }
      return name;
    } else {
      return object.getName();
    }
  }

  public Object getUserObject() {
    return object;
  }

  public int hashCode() {
    if (object == null) {
      return descr.hashCode();
    } else {
      return object.getName().hashCode();
    }
  }

  private void initFields() {
    ClassInfo classInfo = ClassInfo.getClassInfo(object);
    ClassInfo.FieldInfo[] fieldInfos = classInfo.getFieldInfos();

    fieldChildren = new ArrayList(fieldInfos.length);
    for (int i=0; i < fieldInfos.length; i++) {
      FieldTreeNode nextObject = new FieldTreeNode(fieldInfos[i]);
      nextObject.setIsIndexed(
        (fieldInfos[i].getPrimaryIndexCount() + fieldInfos[i].getSecondaryIndexCount()) > 0);
      fieldChildren.add(nextObject);
    }
  }

  /**
   * On JDOUserException a warning goes to standard error and the node gets an empty index list, so
   * the tree build goes on.
   */
  private void initIndices() {
    try {
      Collection indexes = object.getUsedIndexes();
      indexChildren = new ArrayList(object.getNumberOfUsedIndexes());
      for (Iterator it = indexes.iterator(); it.hasNext();) {
        indexChildren.add(new IndexTreeNode((IndexMetaData)it.next(), this));
      }
    } catch (JDOUserException e) {
      System.err.println("Warning: cannot read indices.");
      System.err.println(e.getMessage());
      indexChildren = new ArrayList(0);
    }
  }

  public boolean isLeaf() {
    throw new UnsupportedOperationException("method isLeaf() is not supported");
  }

  public boolean isLeaf(boolean includeToolClasses) {
    return false;
  }

  public boolean isUserDefined() {
    return isUserDefined;
  }

  public void setParent(PersClassTreeNode parent) {
    this.parent = parent;
  }

  public void setUserObject(Object userObject) {
    this.object = (ClassMetaData)userObject;
  }

  public String toString() {
    return descr!=null ? descr : shortClassName;
  }
}
