package com.midaza.tools.browser.objecttree;

import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.MutableComboBoxModel;

/**
 * Class which holds the objects that the user has visited.
 * Also the user can manually add object identifiers to this history.
 */
public class ObjectHistory extends AbstractListModel implements MutableComboBoxModel {
    private List objects;
    private Object selectedObject;
    /**
     * Upper bound on the number of entries; both add paths drop an element before inserting once
     * it is reached.
     */
    private int maxItemCount = 100;

    /**
     * Default constructor.
     */
    public ObjectHistory() {
        objects = new LinkedList();
    }

    /**
     * Add the specified element to this history.
     * If the history has reached it's maximum number of objects allowed,
     * the eldest element will be removed.
     * 
     * @param theObj The element to add.
     */
    public void addElement(final Object theObj) {
        // When full, the eldest entry at index 0 is dropped before appending, so the size never
        // exceeds maxItemCount.
        if (objects.size() >= maxItemCount) {
            objects.remove(0);
            fireIntervalRemoved(this, 0, 0);
        }
        objects.add(theObj);
        // The new element is always the last one, so the added interval is the last index alone.
        fireIntervalAdded(this, objects.size() - 1, objects.size() - 1);

        // The first element added to an empty history with no selection becomes the selection; a
        // null element is never selected this way.
        if (objects.size() == 1 && selectedObject == null && theObj != null) {
            setSelectedItem(theObj);
        }
    }

    /**
     * Returns the ListModel element at the given location.
     * If the index is outside of the models range, <code>null</code> is returned.
     * 
     * @param index The index of the element to access.
     * @return The element at the given location, or <code>null</code>.
     */
    public Object getElementAt(final int index) {
        // Out-of-range indices return null instead of throwing, which removeElementAt relies on
        // when it looks at neighbours.
        if (index >= 0 && index < objects.size()) {
            return objects.get(index);
        }
        return null;
    }

    /**
     * Returns the current selected history entry.
     *
     * @return The current selected item.
     */
    public Object getSelectedItem() {
        return selectedObject;
    }

    /**
     * Returns the number of elements in this history.
     * 
     * @return The number of elements.
     */
    public int getSize() {
        return objects.size();
    }

    /**
     * Inserts the specified element at the specified position into the Model.
     * The new element becomes the index-th element in the model or is appended if index is equal to the size of the model.
     * All elements with an index >= index are shifted to the next higher position.
     * If the history has reached it's maximum number of objects allowed,
     * the eldest element (with the highest index) will be removed.
     * 
     * @param theObj The object to be inserted.
     * @param index The index where the object will be placed.
     */
    public void insertElementAt(final Object theObj, final int index) {
        // Unlike addElement, a full history here drops the element with the highest index before
        // inserting.
        int insertAt = index;
        if (objects.size() >= maxItemCount) {
            objects.remove(objects.size() - 1);
            fireIntervalRemoved(this, objects.size(), objects.size());
            if (insertAt > objects.size()) {
                insertAt = objects.size();
            }
        }
        objects.add(insertAt, theObj);
        fireIntervalAdded(this, insertAt, insertAt);
    }

    /**
     * Removes the given element from the History ListModel, if it is a member.
     * 
     * @param theObj The element to remove.
     */
    public void removeElement(final Object theObj) {
        final int pos = objects.indexOf(theObj);
        if (pos != -1) {
            removeElementAt(pos);
        }
    }

    /**
     * Removes the specified element from the Model.
     * If the element is currently selected, the next eldest element will be selected.
     * If this element is the only one in the model, the selected element will be set to <tt>null</tt>.
     * 
     * @param index The index of the element to be removed.
     */
    public void removeElementAt(final int index) {
        // Uses identity, not equals, to detect the selected element. The selection moves before
        // the removal so the neighbours are still at their old indices: index 0 hands it to index
        // 1, or null if it is the only element, and any other index hands it to index - 1.
        if (getElementAt(index) == selectedObject) {
            if (index == 0) {
                setSelectedItem(getSize() == 1 ? null : getElementAt(index + 1));
            } else {
                setSelectedItem(getElementAt(index - 1));
            }
        }
        objects.remove(index);
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Sets the selected object in the History.
     * 
     * @param anObject The object to set the selection.
     */
    public void setSelectedItem(final Object anObject) {
        // Fires only when the selection really changes by equals, including a change between null
        // and non-null. The range -1, -1 is the Swing convention for a combo box selection change.
        if ((selectedObject != null && !selectedObject.equals(anObject)) || (selectedObject == null && anObject != null)) {
            selectedObject = anObject;
            fireContentsChanged(this, -1, -1);
        }
    }
}
