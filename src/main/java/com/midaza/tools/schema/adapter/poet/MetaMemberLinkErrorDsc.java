/*
 * Link error description for a class member. It hands the owning class and the member's type, with
 * kind code 1, to ReferentLinkErrorDsc, and keeps the member itself for its name and text form.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaMember;
import com.midaza.tools.schema.MetaMemberLinkErrorDescription;

/* package */
final class MetaMemberLinkErrorDsc extends ReferentLinkErrorDsc implements MetaMemberLinkErrorDescription {
  
  private MetaMember member;
  
  MetaMemberLinkErrorDsc(String err, MetaClassAdapter mc, MetaMemberAdapter member) {
    super(err, 1, (MetaClass)mc.target, ((MetaMember)member.target).getMemberType());
    this.member = (MetaMember)member.target;
  }
  
  public final String getMetaMemberName() {
    return member.getMemberName();
  }

	public String toString(){
		// Appends the member and its type's internal name on a new line. When the member has no
		// type, the text ends in null.
		return super.toString()+ System.getProperty("line.separator")+member +(member.getMemberType() != null ? member.getMemberType().getInternalTypeName() : null);
	}
}
