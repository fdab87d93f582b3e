package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaClassPeer;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Represents the definition of a persistent class.
 */
public abstract class MetaClass extends MetaType implements Visitable {

	/**
	 * baseclass-info of this class
	 */
	Inheritance baseClass;

	/**
	 * interfaces-info of this class
	 */
	Vector interfaces = new Vector(5);

	/**
	 * all declared members
	 */
	Vector metaMembers = new Vector(10, 10);

	/**
	 * set, if this class is abstract
	 */
	boolean _abstract = false;

	/**
	 * set, if this class was created by an user (node in the schema tree)
	 */
	boolean userDefined = true;

	/**
	 * alias of this class
	 */
	private String alias;

	/**
	 * name of this class
	 */
	String className;

	/**
	 * MetaClass constructor.
	 */
	public MetaClass() {
	}

	/**
	 * MetaClass constructor. Must be assigned to a schema to create a peer.
	 */
	MetaClass(Schema schema, MetaClassPeer mcPeer) {
		super(schema, mcPeer);
	}

	/**
	 * MetaClass constructor.
	 * 
	 * @param name
	 *            the name of this class.
	 */
	public MetaClass(String name) {
		className = name;
		// The alias starts out equal to the name, so getAlias and printToStream show the name
		// until another alias is set. setAlias ignores the call on a read-only class.
		setAlias(name);
	}

	/**
	 * Returns the peer of this class
	 */
	private final MetaClassPeer PEER() {
		return (MetaClassPeer) peer;
	}

	/**
	 * collect all member names
	 */
	private void addFieldNames(Set v) {
		// Collects this class's own member names, then recurses up the base-class chain. A name
		// declared both here and in a base appears once, because the set merges them. The walk
		// stops at a class with no base info, or with base info but no metaclass. Interface
		// members are not collected.
		for (Enumeration enumeration = getMetaMembers(); enumeration
				.hasMoreElements();) {
			MetaMember fiAtt = (MetaMember) enumeration.nextElement();
			v.add(fiAtt.getMemberName());
		}
		Inheritance ci = this.getBaseClassInfo();
		if (ci != null) {
			MetaClass bmc = ci.getMetaClass();
			if (bmc != null)
				bmc.addFieldNames(v);
		}
	}

	/**
	 * collect all members
	 */
	private void addFields(Set v) {
		// Same walk as addFieldNames, but it collects member objects. Whether two members count as
		// duplicates is decided by MetaMember's equals and hashCode.
		for (Enumeration enumeration = getMetaMembers(); enumeration
				.hasMoreElements();) {
			MetaMember fiAtt = (MetaMember) enumeration.nextElement();
			v.add(fiAtt);
		}
		Inheritance ci = this.getBaseClassInfo();
		if (ci != null) {
			MetaClass bmc = ci.getMetaClass();
			if (bmc != null)
				bmc.addFields(v);
		}
	}

	/**
	 * Adds an implemented interface to this class.
	 * 
	 * @param metaClass
	 *            interface-metaclass to add to this class.
	 * @param virtual
	 *            indicates if this class implements the interface virtual.
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public synchronized void addInterface(MetaClass metaClass, boolean virtual)
			throws SchemaException {
		// A read-only class silently ignores the call; no exception is thrown.
		if (!isReadOnly()) {
			// The duplicate test compares metaclasses by identity. Adding the same interface again
			// is a no-op, and the first virtual flag is kept.
			for (int i = 0; i < interfaces.size(); ++i)
				if (((Inheritance) interfaces.elementAt(i)).getMetaClass() == metaClass)
					return;
			Inheritance classInfo = new Inheritance(metaClass, virtual, true);
			interfaces.addElement(classInfo);
			// The peer is updated at once only if this class already has a peer and is linked.
			// Otherwise prelink later hands every interface to the peer. The interface is
			// prelinked and linked first, so its own peer is ready.
			if (PEER() != null && isLinked()) {
				if (!metaClass.isPrelinked()) {
					metaClass.prelink();
				}
				if (!metaClass.isLinked()) {
					metaClass.link();
				}
				PEER().addInterface(classInfo);
			}
		}
	}

	/**
	 * Adds a member to this class.
	 * 
	 * @param metaMember
	 *            the member to add to this class.
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public synchronized void addMetaMember(MetaMember metaMember)
			throws SchemaException {
		// The null check comes before the read-only check, so null throws even on a read-only
		// class.
		if (metaMember == null) {
			throw new SchemaException("MetaMember is null");
		}
		if (!isReadOnly()) {
			// Names are compared with equals, which is case-sensitive. Only this class's own
			// members are checked, not inherited ones.
			for (int i = 0; i < metaMembers.size(); ++i) {
				MetaMember fm = (MetaMember) metaMembers.elementAt(i);
				if (fm.getMemberName().equals(metaMember.getMemberName())) {
					String className = getAlias();
					String fieldName = fm.getMemberName();
					String message = "Member '" + fieldName
							+ "' already exists for class " + className + ".";
					throw new SchemaException(message, className, fieldName,
							null);
				}
			}
			// The member is bound before it is stored. Peer work only happens once this class is
			// linked, in the order createPeer, prelink, link, register. This is the same order
			// prelinkMembers and link use.
			metaMember.bind(this);
			metaMembers.addElement(metaMember);
			if (PEER() != null && isLinked()) {
				metaMember.createPeer();
				metaMember.prelink();
				metaMember.link();
				PEER().addMetaMember(metaMember.getPeer());
			}
		}
	}

	/**
	 * Destroys the peer of this class.
	 * 
	 */
	void destroyPeer() {
		// Member peers are destroyed before this class's own peer.
		for (int i = 0; i < metaMembers.size(); ++i) {
			((MetaMember) metaMembers.elementAt(i)).destroyPeer();
		}
		super.destroyPeer();
	}

	/**
	 * Answers the alias of this class.
	 * 
	 * @return the alias for this class. The classname is returned, if there
	 *         is no alias.
	 */
	public synchronized String getAlias() {
		// Lookup order is peer alias, then local alias, then className. The result is null only if
		// all three are null.
		String retAlias = null;
		if (PEER() != null) {
			retAlias = PEER().getAlias();
		}
		if (retAlias == null) {
			retAlias = alias;
		}
		if (retAlias == null) {
			retAlias = className;
		}
		return retAlias;
	}

	/**
	 * Collects the names of all members of this class.
	 * 
	 * @return a list of all member-names of this class.
	 */
	public synchronized Set getAllMetaMemberNames() {
		Set fmSet = new HashSet();
		addFieldNames(fmSet);
		return fmSet;
	}

	/**
	 * Collects all members of this class.
	 * 
	 * @return a list of all members of this class.
	 */
	public synchronized Set getAllMetaMembers() {
		Set fmSet = new HashSet();
		addFields(fmSet);
		return fmSet;
	}

	/**
	 * Answers the baseclass-info of this class.
	 * 
	 * @return the baseclass-info or null if there is no baseclass.
	 */
	public synchronized Inheritance getBaseClassInfo() {
		if (baseClass != null) {
			return baseClass;
		}
		return null;
	}

	/**
	 * Answers the name of this class.
	 * 
	 * @return the name of this class.
	 */
	public synchronized String getClassName() {
		return className;
	}

	/**
	 * Answers the derived classes of this class.
	 * 
	 * @return an enumeration of the derived classes of this class.
	 */
	public synchronized Enumeration getDerivedClasses() {
		// Without a peer the derived classes are unknown, so an empty enumeration is returned
		// rather than null.
		if (PEER() != null) {
			return PEER().getDerivedClasses().elements();
		}
		return new Vector().elements();
	}

	/**
	 * Answers the interface-infos of this class.
	 * 
	 * @return an enumeration of the interface-infos.
	 */
	public synchronized Enumeration getInterfaceInfos() {
		// initFromPeer replaces interfaces with whatever the peer returns, hence the null guard.
		if (interfaces != null) {
			return interfaces.elements();
		}
		return new Vector().elements();
	}

	/**
	 * Answers the logical type name of this class.
	 * 
	 * @return a string with the logical type name of this class.
	 */
	public String getLogicalTypeName() {
		// Prefers className over the alias, the reverse of getAlias. "unknown" is returned only
		// when both are null.
		if (className != null) {
			return className;
		}
		String alias = getAlias();
		if (alias != null) {
			return alias;
		}
		return "unknown";
	}

	/**
	 * Answers the meta members of this class.
	 * 
	 * @return an enumeration of all meta members of this class.
	 */
	public synchronized Enumeration getMetaMembers() {
		return metaMembers.elements();
	}

	/**
	 * Initializes this class from it's peer, after the peer is initialized.
	 * This is a hook in order to get persistent values out of the peer.
	 */
	synchronized void initFromPeer() {
		// Requires a peer. Every persistent field is overwritten from it, and the alias falls back
		// to the class name.
		MetaClassPeer mcPeer = PEER();
		_abstract = mcPeer.isAbstract();
		alias = mcPeer.getAlias();
		className = mcPeer.getClassName();
		userDefined = mcPeer.isUserDefined();
		baseClass = mcPeer.getBaseClass();
		interfaces = mcPeer.getInterfaces();
		metaMembers = mcPeer.getMetaMembers();
		if (alias == null) {
			// if alias was not yet set, set it to the classname
			alias = className;
		}
	}

	/**
	 * Answers if the class is abstract.
	 * 
	 * @return true, if class is abstract
	 */
	public synchronized boolean isAbstract() {
		return _abstract;
	}

	/**
	 * Answers if the class inherits persistent from it's baseclass.
	 * 
	 * @return true, if class inherits persistent from it's baseclass.
	 */
	public boolean isPersistentInheritedFromBaseClass() {
		if (baseClass == null) {
			return false;
		}
		return baseClass.isPersistentInheritance();
	}

	/**
	 * Answers if this class is flagged as user class.
	 * 
	 * @return if classis user defined.
	 */
	public synchronized boolean isUserDefined() {
		return userDefined;
	}

	/**
	 * Answers, if this class inherits virtual from it's baseclass.
	 * 
	 * @return is, if class inherits virtual from it's baseclass.
	 */
	public boolean isVirtualInheritedFromBaseClass() {
		if (baseClass == null) {
			return false;
		}
		return baseClass.isVirtualInheritance();
	}

	/**
	 * Links this class. Linking will also be done for referenced classes.
	 */
	void link() throws SchemaException {
		// Returning when already linked keeps members from being registered with the peer a second
		// time.
		if (isLinked()) {
			return;
		}
		// Order: this type, then the base class, then interfaces, then members in declaration
		// order.
		super.link();
		// link referenced classes
		if (this.baseClass != null) {
			MetaClass bmc = this.baseClass.getMetaClass();
			if (bmc != null && !bmc.isLinked())
				bmc.link();
		}
		for (int ii = 0; ii < this.interfaces.size(); ++ii) {
			Inheritance ii2 = (Inheritance) this.interfaces.elementAt(ii);
			MetaClass imc = ii2.getMetaClass();
			if (imc != null && !imc.isLinked())
				imc.link();
		}
		// and link all fields
		MetaClassPeer mcPeer = PEER();
		for (int i = 0; i < metaMembers.size(); ++i) {
			MetaMember mm = (MetaMember) metaMembers.elementAt(i);
			mm.link();
			mcPeer.addMetaMember(mm.getPeer());
		}
	}

	/**
	 * Prelinks this class. Prelink will also be called for referenced classes.
	 */
	void prelink() throws SchemaException {
		// The base class and interfaces are prelinked before they are registered with this class's
		// peer. Inheritance info without a metaclass is not registered.
		if (isPrelinked()) {
			return;
		}
		super.prelink();
		// prelink base class
		if (baseClass != null) {
			MetaClass bmc = baseClass.getMetaClass();
			if (bmc != null) {
				if (!bmc.isPrelinked()) {
					bmc.prelink();
				}
				PEER().setBaseClass(baseClass);
			}
		}
		// prelink interfaces
		for (int i = 0; i < interfaces.size(); ++i) {
			Inheritance classInfo = (Inheritance) interfaces.elementAt(i);
			MetaClass imc = classInfo.getMetaClass();
			if (imc != null) {
				if (!imc.isPrelinked()) {
					imc.prelink();
				}
				PEER().addInterface(classInfo);
			}
		}
	}

	/**
	 * Creates the peers of all members of this class and prelinks them. This
	 * class must already be prelinked.
	 */
	void prelinkMembers() throws SchemaException {
		// Throws an unchecked exception, not the declared SchemaException.
		if (!isPrelinked()) {
			throw new SchemaRuntimeException(
					"Could not prelink members, because class " + this
							+ " is not prelinked!");
		}
		for (int i = 0; i < metaMembers.size(); i++) {
			MetaMember mm = (MetaMember) metaMembers.elementAt(i);
			mm.createPeer();
			mm.prelink();
		}
	}

	/**
	 * prints the interfaces to the stream
	 */
	private void printInterfacesToStream(PrintStream stream) {
		stream.print('(');
		for (Enumeration attEnum = this.metaMembers.elements(); attEnum
				.hasMoreElements();) {
			MetaMember att = (MetaMember) attEnum.nextElement();
			att.printToStream(stream);
		}
		stream.print(')');
	}

	/**
	 * prints the list of meta members to the stream
	 */
	private void printMembersToStream(PrintStream stream) {
		stream.print('(');
		for (Enumeration attEnum = this.metaMembers.elements(); attEnum
				.hasMoreElements();) {
			MetaMember att = (MetaMember) attEnum.nextElement();
			att.printToStream(stream);
		}
		stream.print(')');
	}

	/**
	 * Prints this class with a stream.
	 */
	public void printToStream(PrintStream stream) {
		// Example: a class named Person with no other alias prints "(Person,Person)".
		stream.print('(');
		stream.print(this.className);
		stream.print(',');
		stream.print(this.getAlias());
		stream.print(')');
	}

	/**
	 * Prints this class to a string
	 */
	public String printToString() {
		// Each interface and field is followed by ", ". An empty class gives "name: A, alias: A",
		// "base: --", "interfaces: (0)" and "fields: (0)" on separate lines.
		String s = "name: " + this.className + ", alias: " + this.getAlias();

		String b = this.baseClass == null ? "--" : this.baseClass
				.getMetaClass().getAlias();
		s += "\n" + "base: " + b;

		s += "\ninterfaces: (" + this.interfaces.size() + ")";
		for (Enumeration iEnum = this.interfaces.elements(); iEnum
				.hasMoreElements();) {
			s += iEnum.nextElement() + ", ";
		}

		s += "\nfields: (" + this.metaMembers.size() + ")";
		for (Enumeration iEnum = this.metaMembers.elements(); iEnum
				.hasMoreElements();) {
			s += iEnum.nextElement() + ", ";
		}
		return s;
	}

	/**
	 * Removes an interface from this class.
	 * 
	 * @param mc
	 *            class of interface
	 */
	public synchronized void removeInterface(MetaClass mc) {
		if (!isReadOnly()) {
			for (int i = 0; i < interfaces.size(); ++i) {
				if (((Inheritance) interfaces.elementAt(i)).getMetaClass() == mc) {
					interfaces.removeElementAt(i);
					if (PEER() != null) {
						PEER().removeInterface((MetaClassPeer) mc.getPeer());
					}
					return;
				}
			}
		}
	}

	/**
	 * Removes a member from this class.
	 * 
	 * @param metaMember
	 *            the member to remove from this class.
	 */
	public synchronized void removeMetaMember(MetaMember metaMember) {
		// A member that is not present is a no-op. Otherwise the order is peer removal, then peer
		// destruction, then unbind.
		if (!isReadOnly()) {
			if (metaMembers.removeElement(metaMember)) {
				if (this.PEER() != null) {
					this.PEER().removeMetaMember(metaMember.getPeer());
				}
				metaMember.destroyPeer();
				metaMember.unbind();
			}
		}
	}

	/**
	 * Sets the abstract-flag for this class.
	 * 
	 * @param a
	 *            the new abstract-flag.
	 */
	public synchronized void setAbstract(boolean a) {
		if (!isReadOnly()) {
			// A read-only class ignores this. Otherwise the local flag and the peer are kept in
			// step.
			_abstract = a;
			if (PEER() != null) {
				PEER().setAbstract(a);
			}
		}
	}

	/**
	 * The alias to set for this class.
	 * 
	 * @param alias
	 *            the alias to set for this class.
	 */
	public synchronized void setAlias(String alias) {
		if (!isReadOnly()) {
			// A read-only class ignores this. Otherwise the local alias and the peer are kept in
			// step.
			this.alias = alias;
			if (PEER() != null) {
				PEER().setAlias(alias);
			}
		}
	}

	/**
	 * Sets a new base class.
	 * 
	 * @param base
	 *            the new base class.
	 * @param virtual
	 *            set the virtual flag
	 * @exception SchemaException
	 *                this exception is pass through to the schema peer.
	 */
	public synchronized void setBaseClass(MetaClass base, boolean virtual)
			throws SchemaException {
		// A null base clears the inheritance. Base info is always created with the interface flag
		// false.
		if (!isReadOnly()) {
			if (base != null) {
				baseClass = new Inheritance(base, virtual, false);
			} else {
				baseClass = null;
			}

			// The peer is updated only when linked; otherwise prelink registers the base later.
			if (PEER() != null && isLinked()) {
				if (base != null) {
					if (!base.isPrelinked()) {
						base.prelink();
					}
					if (!base.isLinked()) {
						base.link();
					}
				}
				PEER().setBaseClass(baseClass);
			}
		}
	}

	/**
	 * Sets the classname of this class.
	 * 
	 * @param name
	 *            the name to set as classname for this class.
	 */
	public synchronized void setClassName(String name) {
		if (!isReadOnly()) {
			className = name;
			if (PEER() != null) {
				PEER().setClassName(name);
			}
			// setAlias is called only while the alias is null, so renaming keeps an existing
			// alias.
			if (alias == null) {
				setAlias(name);
			}
		}
	}

	/**
	 * Answers the string representation of this class.
	 * 
	 * @return the string representation of this class.
	 */
	public String toString() {
		String s = "name: " + this.className + ", alias: " + this.getAlias();
		return s;
	}

	/**
	 * Takes a visitor and passes itself the visitor.
	 * 
	 * @param visitor
	 *            the passed visitor.
	 */
	public void visit(Visitor visitor) {
		// baseclass-traversal
		if (visitor.onInheritanceBegin(baseClass)) {
			// The Begin callback runs even when there is no base class. The End callback always
			// runs, even when Begin returns false and the children are skipped.
			if (baseClass != null) {
				baseClass.visit(visitor);
			}
		}
		visitor.onInheritanceEnd();

		// interfaces-traversal
		if (visitor.onInterfacesBegin(interfaces)) {
			if (interfaces != null) {
				for (Enumeration enumeration = interfaces.elements(); enumeration
						.hasMoreElements();) {
					Inheritance classInfo = (Inheritance) enumeration
							.nextElement();
					classInfo.visit(visitor);
				}
			}
		}
		visitor.onInterfacesEnd();

		// members-traversal
		if (visitor.onMetaMembersBegin(metaMembers)) {
			if (metaMembers != null) {
				for (Enumeration enumeration = metaMembers.elements(); enumeration
						.hasMoreElements();) {
					MetaMember member = (MetaMember) enumeration.nextElement();
					member.visit(visitor);
				}
			}
		}
		visitor.onMetaMembersEnd();
	}

}
