package com.midaza.tools.schema;

/**
 *
 * Base class which describes a PoET inheritance relationship.
 * 
 */
public class Inheritance implements Cloneable
{
	/**
	 * Fields are package-private, so classes in this package can read them without the getters.
	 */
	MetaClass	metaClass;
	boolean		persistentInheritance;
	boolean		virtualInheritance;
	

	/*===============================================================*\
	 * -------------------- constructor ------------------------------
	\*===============================================================*/
	public Inheritance(MetaClass metaClass,
					   boolean persistentInheritance,
					   boolean virtualInheritance)
	{
		this.metaClass				= metaClass;
		this.persistentInheritance	= persistentInheritance;
		this.virtualInheritance		= virtualInheritance;
	}


	/*===============================================================*\
	 * ---------------- public overridden methods --------------------
	 \*===============================================================*/
	/**
	 * Returns a new inheritance descrption object containing the same
	 * attribute values as this object.
	 * 
	 * @return a new inheritance object.
	 */
	public Object clone()
	{
		try
		{
			// The copy is shallow: both objects share the same MetaClass reference.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// This runs only if super.clone() refuses. It builds an equivalent object from the
			// same three fields.
			return new Inheritance(metaClass, persistentInheritance,
								   virtualInheritance);
		}
	}
	/**
	 * Returns the base class of this inheritance relationship.
	 * @return	the base class.
	 */
	public MetaClass getMetaClass()
	{
		return metaClass;
	}
	public boolean isPersistentInheritance()
	{
		return persistentInheritance;
	}
	public boolean isVirtualInheritance()
	{
		return virtualInheritance;
	}
		
	public void visit(Visitor v)
	{
		// Visit order is the persistent flag, then the virtual flag, then the base class.
		v.onPersistentInheritance(persistentInheritance);
		v.onVirtualInheritance(virtualInheritance);
		// The visitor's return value decides whether to descend. A null metaClass is still passed
		// to onMetaClassBegin.
		if (v.onMetaClassBegin(metaClass))
		{
			if (metaClass != null)
			{
				metaClass.visit(v);
			}
		}
		// onMetaClassEnd is always called, even when onMetaClassBegin returned false or metaClass
		// is null.
		v.onMetaClassEnd();
	}
}
