/*
 * Base for list adapters whose items are classes: it keeps the item access method behind the
 * handle through ClassListMethods and folds it into the list's internal type name. Setting the
 * access method rebuilds the type name each time, so the name suffix stays in step with the stored
 * value.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClassList;
import com.midaza.tools.schema.lib.ClassListMethods;
import com.midaza.tools.schema.peer.MetaClassListPeer;

/* package */
abstract class MetaClassListAdapter extends MetaListAdapter implements MetaClassListPeer {
		
	/* package */
	MetaClassListAdapter() { super(); }
	/* package */
	MetaClassListAdapter(int ptHandle, int accessMethod) {
		super(ptHandle);
		setItemAccessMethod(accessMethod);
	}
	/* package */
	MetaClassListAdapter(MetaClassList target, int ptHandle, int accessMethod) {
		this(target, ptHandle);
		// The superclass constructor has already built a name from the handle's old access method;
		// this call stores the new one and rebuilds the name with its suffix.
		setItemAccessMethod(accessMethod);
	}
	/* package */
	MetaClassListAdapter(MetaClassList target, int ptHandle) {
		super(target, ptHandle);
	}
	private final MetaClassList TARGET() { return (MetaClassList)target; }
	String getAccessMethodName() {
		// Access method 2 adds the suffix Indirect, while 1 and any other value add nothing. For
		// example, items named Foo with method 2 in a list of type 3 give FooIndirectHSet.
		switch (getItemAccessMethod()) {
			case 1:
				return "";
			case 2:
				return "Indirect";
			default:
				return "";
		}
	}
	public int getItemAccessMethod() {
		return ClassListMethods.getItemAccessMethod(THIS());
	}
	public void setItemAccessMethod(int accessMethod) { 
		ClassListMethods.setItemAccessMethod(THIS(),accessMethod); 
		buildTypeName();
	}
}
