package com.midaza.tools.browser.objecttree;

import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.FieldMetaData;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;

import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * Abstract Node representing one field of a Persistent object or an element of a 
 * collection. Note that there are several subclasses to AbstractNode which reflect
 * the different types (primitives, references, collections, etc.) that nodes can wrap.
 */
public abstract class AbstractNode implements TreeNode, DBServiceRetriever {

    /**
     * The parents index of the field this node represents.
     */
    protected int index;

    /**
     * Caches the persistent value represented by this object. Can discard this value if needed.
     * If type is a collection, the contained value is either a java.util.list or array.
     */
    protected SoftReference ref2value;

    /**
     * Client's Id for referenced object.
     */
    protected Object objectId;

    /**
     * Name of field that created this node.
     */
    protected String fieldName;

    /**
     * Type of field that created this node.
     */
    protected String fieldType = "ERROR";

    /**
     * Value of the field as represented in parent.
     */
    protected Object fieldValue;

    /**
     * Parent node that contains tree structure above this object.
     */
    protected TreeNode parentNode;
    
    /**
     * The retriever is kept, not the service itself, so getDBService always asks it for the
     * service it currently holds.
     */
    private DBServiceRetriever myDBServiceRetriever;

    protected AbstractNode(DBServiceRetriever dsr) {
        myDBServiceRetriever = dsr;
    }

    /**
     * Used as a constructor <p>
     * Initialize all internal attributes to reasonable values.
     */
    protected void assign() {
    	// Replaces the initial "ERROR" type with an empty string. The type stays "ERROR" only on a
    	// node that was never assigned.
    	fieldName = "";
        this.fieldType = "";
    }

    /**
     * Used as a constructor <p>
     * Generic attributes not specific to any one node type initialized here
     * @param index field we represent in parent
     * @param parent clients parent node
     */
    protected void assign(int index, TreeNode parent) {
        // Each wider assign calls the narrower one first, then adds its own attributes.
        assign();
        this.index = index;
        parentNode = parent;
    }

    /**
     * Used as a constructor <p>
     * Attributes specific to generic object initialized here.
     */
    protected void assign(int index, TreeNode parent, GenericObject parentGO) {
        assign(index, parent);
        // set fieldName and fieldType
        FieldMetaData fmd = parentGO.getDatabaseClass().getFieldMetaData(index);
        fieldName = fmd.getName();
        fieldType = fmd.getTypeMetaData().getName();
    }

    /**
     * Used to set the attributes AFTER the node has been instantiated.
     * The callee should ensure the new attributes coincide with the node's actual type!
     */
    private void assignAttributes(int index, TreeNode parent, Object parentObject) {
        // GenericObject parents supply the name and type from metadata. Collection and Map parents
        // (Lists included) set only index and parent. Anything else leaves an empty name.
        if (parentObject instanceof GenericObject)
            assign(index, parent, (GenericObject)parentObject);
        else if (parentObject instanceof Collection || parentObject instanceof Map)
            assign(index, parent);
        else
            assign();
    }

    public abstract Enumeration children(); 

    /**
     * Non-recursively creates a node for a given client data object given the index of 
     * the requested field in parent node.
     * @param index Index of this attribute in parentNodes field array
     * @param parentNode
     * @param actualValue Used to determine logical field name and other attributes. Note
     * that this may != parentObj.getField(index) for nodes within maps.
     * @return A node to represent the passed field, though the node can have any type.
     * The method does NOT check parents for null attributes. 
     */
    public static AbstractNode createNode(int index, TreeNode parentNode, Object actualValue, DBServiceRetriever retriever) {
        Object fieldValue = null;
        // For map parents the value is taken from the map node's entry list, so index counts
        // positions in that list, not in actualValue.
        if (parentNode instanceof MapNode) {
            Object parentListValue = ((MapNode)parentNode).getEntryList();
            fieldValue = getValueFromParent(index, parentListValue);
        }
        else
            fieldValue = getValueFromParent(index, actualValue);
        AbstractNode node = getNodeForFieldType (fieldValue, index, parentNode, actualValue, retriever);
        // Attributes are set after the node is built, overwriting whatever the constructor or the
        // map entry case left.
        node.assignAttributes(index, parentNode, actualValue);
        return node;
    }

    /**
     * Creates a free floating node by using the fieldValue as the parent value.
     * It has no relation to the actual parent node!
     * @param fieldValue Given value for new object we're creating node for 
     * @return A node to represent the passed field, though the node can have any type.
     */
    public static AbstractNode createNode(Object fieldValue, DBServiceRetriever retriever) {
        // Free-floating node: index -1 and no parent. With no parent value, arrays and unknown
        // values become primitive nodes instead of throwing.
        AbstractNode node = getNodeForFieldType(fieldValue, -1, (TreeNode)null, null, retriever);
        node.assign();
        return node;
    }

    private Object findObject(Object id) {
        // Loads the object by id; the second argument asks JDO to validate the instance.
        return getDBService().getPersistenceManager().getObjectById(id, true);
    }

    Object findObjectId(Object fieldValue) {
        return DBService.getObjectId(fieldValue,getDBService().getPersistenceManager());
    }

    /**
     * @return If these nodes can have children.	
     */
    public abstract boolean getAllowsChildren();

    /**
     * Returns the child node at the given index.
     */
    public abstract TreeNode getChildAt(int childIndex);

    /**
     * Returns the number of children TreeNodes this receiver
     * contains.  For leaf nodes, it's always zero.
     */
    public abstract int getChildCount();
    
    /**
     * @return the database service associated with this node
     */
    public DBService getDBService() {
         return getDBServiceRetriever().getDBService();
    }

    protected DBServiceRetriever getDBServiceRetriever() {
        return myDBServiceRetriever;
    }
    
    /**
     * @return String denoting the declared type of object represented by this generic object.
     */
    public String getDeclaredType() {
        return fieldType;
    }

    /**
     * Returns name of field as represented in parent.
     */
    public String getFieldName() {
        return fieldName;
    }
    
    /**
     * Returns value of field as represented in parent.
     */
    public Object getFieldValue() {
        return fieldValue;
    }

    /**
     * Returns the index of the field this node represents in its parent.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Not supported by this node type.
     */
    public int getIndex(TreeNode node) {
        throw new UnsupportedOperationException("Method getIndex() not supported.");
    }

    public String getItemType() {
        return "";
    }

    private static AbstractNode getNodeForFieldType(Object fieldValue, int index, TreeNode parent,
            Object actualValue, DBServiceRetriever dsr) {

        // Note that fieldValue could be null if the parent (and all descendants) were (ARE) null.
        AbstractNode node;
        // A null field becomes a reference node with no target.
        if (fieldValue == null)
            node = new ReferenceNode(null, dsr);
        else if (fieldValue instanceof Collection) {
            node = new CollectionNode(fieldValue, dsr);
        }
        // Deal with "Map" and "PMap of String to Object entry pairs
        else if (fieldValue instanceof Map || fieldValue instanceof MapOfStringToObject)
                node = new MapNode(fieldValue, dsr);
        else if (fieldValue instanceof Map.Entry) {
            // Add node for value then key.
            AbstractNode valueNode = createNode(((Map.Entry)fieldValue).getValue(), dsr);
            AbstractNode keyNode = createNode(((Map.Entry)fieldValue).getKey(), dsr);
            MapEntryNode entry = new MapEntryNode((Map.Entry)fieldValue, valueNode, keyNode);
            // Key and value nodes both get index 1 and the entry as their parent.
            valueNode.assign(1, entry);
            keyNode.assign(1, entry);
            node = entry;
        }
        // Arrays technically have fields but we refer to their elements as objects
        else if (fieldValue.getClass().isArray()) {
            // An array in a reference-typed field of a GenericObject becomes a collection node. An
            // array with any other parent, or in a non-reference field, is shown as a single
            // primitive.
            if (isPrimitiveType(actualValue, index))
                node = new PrimitiveNode(fieldValue, dsr);
            else
                node = new CollectionNode(fieldValue, dsr);
        } else
        if (fieldValue instanceof GenericObject) {
            node = new ReferenceNode((GenericObject)fieldValue, dsr);
        } else if (fieldValue instanceof Throwable) {
            node = new PrimitiveNode(fieldValue, dsr);
        } else {
            // Check if we're a primitive
            if (!isPrimitiveType(actualValue, index))
                throw new IllegalArgumentException(String.valueOf(fieldValue) + " not supported as node.");

            node = new PrimitiveNode(fieldValue, dsr);
        }
        return node;
    }

    public Object getObjectId() {
        return objectId;
    }

    public TreeNode getParent() {
        return parentNode;
    }

    /**
     * @return the type we return from getValue()
     */
    public String getRealType() {
        return "";
    }

    /**
     * @return How many elements does this collection contain? Note that getSize() && getChildCount()
     * are very different because children are loaded lazily.
     */
    public int getSize() {
        // By default the size is the number of children.
        return getChildCount();
    }

    /**
     * Only need to override for objects and collections, not primitives.
     * Can return null but not a NULL field.
     */
    public Object getValue() {
        // Null when no value was ever cached.
        if (ref2value == null)
            return null;
        Object obj = ref2value.get();
        // The soft reference may be cleared under memory pressure. The value is then loaded again
        // by objectId.
        if (obj == null) {
            System.err.println("retrieve");
            obj = findObject(objectId);
        }
        return obj;
    }

    /**
     * Extracts from a generic or list collection.
     */
    private static Object getValueFromParent(int index, Object parentExternalValue) {

        // A parent that is neither a GenericObject nor a List yields null, which later becomes a
        // reference node.
        Object fieldVal = null;
        try {
            if (parentExternalValue instanceof GenericObject) {
                fieldVal = ((GenericObject)parentExternalValue).getField(index);
            } else if (parentExternalValue instanceof List)
                fieldVal = ((List)parentExternalValue).get(index);
        } catch (Exception e) {
            // Any exception is returned as the value itself, so the node can display it.
            fieldVal = e;
        }
        return fieldVal;
    }

    /**
     * Even if the field is currently null or it represents an empty object, if its
     * possible it could represent a non-null/non-empty object then returns false.
     */
    public abstract boolean isLeaf();

    private static boolean isPrimitiveType(Object parentValue, int index) {
        boolean isRef = false;

        // Only GenericObject parents are checked against field metadata; every other parent counts
        // as primitive.
        if (parentValue instanceof GenericObject) {
            isRef = ((GenericObject)parentValue).getDatabaseClass().getFieldMetaData(index).getTypeMetaData().
                    isReference();
        } else
        // Must be a primitive type or have been sent in a primitive
            return true;
        return !isRef;
    }

}
