/*
 * Describes one member that takes part in an index: the member name, its significance and whether
 * it sorts descending. The class is abstract, so concrete entry kinds extend it; among the
 * accessors only setSignificance can be overridden, while the others are final and synchronized.
 */
package com.midaza.tools.schema;

/**
 *  Base class which describes a PoET index entry.
 *   
 *  @see IndexDescription
 *      MetaClass
 */
public abstract class IndexEntry
{
	public final static short DEFAULT_SIGNIFICANCE = 0;
	
	private short	significance;
	private String	memberName;
	private boolean	descending;
	
	
	/*===============================================================*\
	 * --------------------- constructor -----------------------------
	\*===============================================================*/
	public IndexEntry()
	{
		// The defaults are significance 0, an empty member name and ascending order.
		significance	= DEFAULT_SIGNIFICANCE;
		memberName		= "";
		descending		= false;
	}
	
	
	/*===============================================================*\
	 * ---------------- public overridden methods --------------------
	\*===============================================================*/
	public String toString()
	{
		// Builds the quoted member name followed by the significance in parentheses, so member
		// price with significance 0 yields 'price' (0); the descending flag is not shown.
		StringBuffer buf = new StringBuffer();
		
		buf.append("'");
		buf.append(memberName);
		buf.append("'");
		buf.append(" (");
		buf.append(significance);
		buf.append(")");
		
		return buf.toString();
	}
	
	
	/*===============================================================*\
	 * --------------------- public methods --------------------------
	\*===============================================================*/
	public final synchronized String getMemberName()
	{
		return memberName;
	}
	public final synchronized short getSignificance()
	{
		return significance;
	}
	public final synchronized boolean isDescending()	
	{
		return descending;
	}
	public final synchronized void setDescending(boolean descending)	
	{
		this.descending = descending;
	}
	public final synchronized void setMemberName(String memberName)
	{
		this.memberName = memberName;
	}
	public synchronized void setSignificance(short significance)
	{
		this.significance = significance;
	}
}
