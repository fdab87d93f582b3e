/*
 * Abstract base for one member of a meta class: it holds the member's name, type and modifier
 * attributes, and each setter passes an accepted value on to an optional peer object. Members made
 * with the type-and-name constructor start editable and unbound. Members made from a peer start
 * read-only, bound, prelinked and linked, and get their attributes from the peer through
 * initFromPeer. Every setter does nothing on a read-only member, and access method and storage
 * class are range-checked before they are stored. link needs prelink to have run first; unbind
 * clears binding and link state and destroys the peer.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaMemberPeer;

import java.io.PrintStream;

abstract public class MetaMember
implements Visitable
{
    // relationships

    MetaClass metaClass;
    /**
     * Required by prelink; link and setMemberType give the peer this type's own peer, not the type
     * object.
     */
    MetaType memberType;

    // ATTRIBUTES

    boolean readOnly;
    /**
     * Set by bind and by the peer constructor, and cleared by unbind; bind refuses to bind a
     * member that is already bound.
     */
    boolean bound;
    /**
     * Optional backing object; while it is non-null, every setter passes each accepted value on to
     * it. destroyPeer sets it to null.
     */
    MetaMemberPeer peer;

    String memberName;
    /**
     * Zero means the member is not an array; any other value makes isArray return true.
     */
    int numberOfArrayItems;
    boolean dependent;
    boolean _final;
    boolean _volatile;
    /**
     * Stored without a range check, unlike accessMethod and storageClass.
     */
    int accessSpecifier;
    /**
     * Must lie in 1 to 7 when set through setStorageClass; it defaults to 1.
     */
    int storageClass;
    boolean _transient;
    boolean _initWithNullValues;
    /**
     * Must lie in 0 to 2 when set through _setAccessMethod; it defaults to 1.
     */
    int accessMethod;

    // Status
    boolean linked;
    boolean prelinked;

    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    MetaMember() {
        // Both type and name start as null; they can be set later through setMemberType and
        // setMemberName.
        this((MetaType) null, (String) null);
    }

    /**
     * Editable member that has no class and no peer: not read-only, not prelinked or linked, with
     * storage class 1 and access method 1.
     */
    MetaMember(MetaType theMemberType, String theMemberName) {
        this.readOnly = false;
        this.bound = false;
        this.peer = null;

        this.memberType = theMemberType;
        this.memberName = theMemberName;
        this.numberOfArrayItems = 0;
        this.dependent = false;
        this._final = false;
        this._volatile = false;
        this.accessSpecifier = 0;
        this.storageClass = 1;
        this._transient = false;
        this._initWithNullValues = false;
        this.accessMethod = 1;

        this.linked = false;
        this.prelinked = false;
    }

    /**
     * The member starts read-only, so every setter does nothing from now on. Name, type and the
     * other attributes keep Java defaults here until initFromPeer copies them from the peer.
     */
    MetaMember(MetaClass theMetaClass, MetaMemberPeer peer) {
        this.storageClass = 1;
        this.accessMethod = 1;

        this.metaClass = theMetaClass;
        this.readOnly = true;
        this.bound = true;
        this.peer = peer;

        this.linked = true;
        this.prelinked = true;
    }

    private final MetaMemberPeer PEER() {
        return peer;
    }

    /**
     * MetaPersistentClassMember makes this public as setAccessMethod. A read-only member is left
     * unchanged without an error; otherwise the value is range-checked before it is stored and
     * passed on. For example, 3 fails checkAccessMethod and nothing is stored.
     */
    synchronized final void _setAccessMethod(int theAccessMethod)
            throws SchemaException {
        // Don't throw exception if member is readonly
        if (!isReadOnly()) {
            checkAccessMethod(theAccessMethod);
            this.accessMethod = theAccessMethod;
            if (PEER() != null) {
                PEER().setAccessMethod(theAccessMethod);
            }
        }
    }

    /**
     * Follows the same read-only rule as _setAccessMethod but has no check; the on-demand and
     * persistent-class members make it public as setDependent.
     */
    synchronized void _setDependent(boolean theDependent) {
        // Don't throw exception if member is readonly
        if (!isReadOnly()) {
            this.dependent = theDependent;
            if (PEER() != null) {
                PEER().setDependent(theDependent);
            }
        }
    }

    /**
     * A member can be bound to only one class at a time; a second bind without an unbind in
     * between throws. Unlike the setters, it does not touch the peer.
     */
    synchronized void bind(MetaClass theMetaClass)
        throws SchemaException {
        if (bound) {
            throw new SchemaException(
                    "Could not bind \"" + this + "\", "
                            + "because member is alredy bound");
        }

        metaClass = theMetaClass;
        bound = true;
    }

    /**
     * Accepts 0, 1 and 2; for example, -1 or 3 throws.
     */
    private final void checkAccessMethod(int theAccessMethod)
            throws SchemaException {
        if ((theAccessMethod < 0)
                || (theAccessMethod > 2)) {
            throw new SchemaException("invalid access method");
        }
    }

    /**
     * Accepts 1 through 7; for example, 0 or 8 throws.
     */
    private final void checkStorageClass(int theStorageClass)
            throws SchemaException {
        if ((theStorageClass < 1)
                || (theStorageClass > 7)) {
            throw new SchemaException("invalid storage class");
        }
    }

    /**
     * Each implementation here returns early if a peer already exists; otherwise it asks the
     * factory for a peer of its own kind.
     */
    abstract void createPeer() throws SchemaRuntimeException, SchemaException;

    /**
     * Does nothing when there is no peer. Otherwise it tells the peer to destroy itself and drops
     * the reference, so later setters no longer pass values on.
     */
    synchronized void destroyPeer() {
        if (PEER() == null) {
            return;
        }

        PEER().destroyPeer();
        peer = null;
    }

    /**
     * The null check in destroyPeer means nothing happens here if unbind has already destroyed the
     * peer.
     */
    protected void finalize() {
        // Let Peer do garbage collection
        destroyPeer();
    }

    public synchronized int getAccessMethod() {
        return accessMethod;
    }

    public synchronized int getAccessSpecifier() {
        return accessSpecifier;
    }

    /**
     * Uses the peer's factory first, then the bound class's factory. It throws when the member has
     * neither, for example an unbound member made with the no-argument constructor.
     */
    Factory getFactory() throws SchemaRuntimeException {
        if (PEER() != null) {
            // this member might be bound to the factory's schema
            return PEER().getFactory();
        } else {
            if (metaClass != null) {
                // factory called from bound class
                return metaClass.getFactory();
            } else {
                throw new SchemaRuntimeException("No factory found !!");
            }
        }
    }

    public synchronized boolean getInitWithNullValues() {
        return _initWithNullValues;
    }

    public synchronized String getMemberName() {
        return memberName;
    }

    public synchronized MetaType getMemberType() {
        return memberType;
    }

    public final MetaClass getMetaClass() {
        return metaClass;
    }

    public synchronized int getNumberOfArrayItems() {
        return numberOfArrayItems;
    }

    synchronized MetaMemberPeer getPeer() {
        return peer;
    }

    public synchronized int getStorageClass() {
        return storageClass;
    }

    /**
     * Copies the name, the type and every attribute from the peer. It reads the peer without a
     * null check, so a peer must be set before this runs.
     */
    synchronized void initFromPeer() {
        MetaMemberPeer peer = PEER();

        numberOfArrayItems = peer.getNumberOfArrayItems();
        dependent = peer.isDependent();
        _final = peer.isFinal();
        _volatile = peer.isVolatile();
        accessSpecifier = peer.getAccessSpecifier();
        storageClass = peer.getStorageClass();
        _transient = peer.isTransient();
        _initWithNullValues = peer.isInitWithNullValues();
        accessMethod = peer.getAccessMethod();
        memberName = peer.getMemberName();
        memberType = peer.getMemberType();
    }

    /**
     * Any count other than zero counts as an array, negative values included.
     */
    public synchronized boolean isArray() {
        return numberOfArrayItems != 0;
    }

    synchronized boolean isBound() {
        return bound;
    }

    public synchronized boolean isDependent() {
        return dependent;
    }

    public synchronized boolean isFinal() {
        return _final;
    }

    boolean isLinked() {
        return linked;
    }

    boolean isPrelinked() {
        return prelinked;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public synchronized boolean isTransient() {
        return _transient;
    }

    public synchronized boolean isVolatile() {
        return _volatile;
    }

    /**
     * Needs prelink to have run first. It then reads both memberType and this member's peer
     * without null checks, so both must be set by this point.
     */
    void link() throws SchemaException {
        // member must have been prelinked
        if (!isPrelinked()) {
            throw new SchemaException(this + " was not prelinked");
        }

        // link RELATIONShIPS
        // member type
        PEER().setMemberType(memberType.getPeer());

        // remember

        linked = true;
    }

    /**
     * Needs a peer or a binding, plus a member type. It prelinks that type unless the type is the
     * owning class itself, as for a member whose type is its own class.
     */
    void prelink() throws SchemaException {
        // return if prelinking already done
        if (isPrelinked()) {
            return;
        }

        // This flag is set before the checks below, so once prelink has been entered, any later
        // call returns at once, even if this first call threw.
        prelinked = true;

        // member must be (either) root or contained in a class
        if (!(PEER() != null || isBound())) {
            throw new SchemaException("member was not added to a class");
        }

        // member type must be set
        if (memberType == null) {
            throw new SchemaException("member type not set");
        }

        // prelink member type if required
        if (memberType != metaClass && !memberType.isPrelinked()) {
            memberType.prelink();
        }
    }

    /**
     * Prints the type and name as "type,name"; a null type or name prints as null.
     */
    public void printToStream(PrintStream stream) {
        stream.print(memberType);
        stream.print(',');
        stream.print(memberName);
    }

    /**
     * No range check is made; a read-only member ignores the call without an error.
     */
    public synchronized void setAccessSpecifier(int theAccessSpecifier)
            throws SchemaException {
        if (!isReadOnly()) {
            accessSpecifier = theAccessSpecifier;
            if (PEER() != null) {
                PEER().setAccessSpecifier(accessSpecifier);
            }
        }
    }

    public synchronized void setFinal(boolean theFinalFlag) {
        if (!isReadOnly()) {
            _final = theFinalFlag;
            if (PEER() != null) {
                PEER().setFinal(_final);
            }
        }
    }

    public synchronized void setInitWithNullValues(boolean initWithNullValues) {
        if (!isReadOnly()) {
            _initWithNullValues = initWithNullValues;
            if (PEER() != null) {
                PEER().setInitWithNullValues(_initWithNullValues);
            }
        }
    }

    public synchronized void setMemberName(String theMemberName) {
        if (!isReadOnly()) {
            memberName = theMemberName;
            if (PEER() != null) {
                PEER().setMemberName(theMemberName);
            }
        }
    }

    final synchronized void setMemberType(MetaType theMemberType) {
        if (!isReadOnly()) {
            memberType = theMemberType;
            if (PEER() != null) {
                PEER().setMemberType(memberType.getPeer());
            }
        }
    }

    /**
     * Setting zero makes the member a non-array again.
     */
    public synchronized void setNumberOfArrayItems(int numberOfArrayItems) {
        if (!isReadOnly()) {
            this.numberOfArrayItems = numberOfArrayItems;
            if (PEER() != null) {
                PEER().setNumberOfArrayItems(this.numberOfArrayItems);
            }
        }
    }

    /**
     * A read-only member skips the range check too, so an out-of-range value is ignored on it
     * rather than rejected.
     */
    public synchronized void setStorageClass(int theStorageClass)
            throws SchemaException {
        if (!isReadOnly()) {
            checkStorageClass(theStorageClass);
            storageClass = theStorageClass;
            if (PEER() != null) {
                PEER().setStorageClass(theStorageClass);
            }
        }
    }

    public synchronized void setTransient(boolean theTransientFlag) {
        if (!isReadOnly()) {
            _transient = theTransientFlag;
            if (PEER() != null) {
                PEER().setTransient(_transient);
            }
        }
    }

    public synchronized void setVolatile(boolean theVolatileFlag) {
        if (!isReadOnly()) {
            _volatile = theVolatileFlag;
            if (PEER() != null) {
                PEER().setVolatile(_volatile);
            }
        }
    }

    /**
     * Adds "(type name)" to Object's default text, using UNKNOWN when the type is null.
     */
    public String toString() {
        String _memberTypeName = "UNKNOWN";
        if (memberType != null) {
            _memberTypeName = memberType.toString();
        }
        return super.toString() + "("+_memberTypeName+" "+memberName+")";
    }

    /**
     * Does nothing on an unbound member. Otherwise it clears the class, the binding and both link
     * flags, so the member can be bound and prelinked again, and then destroys the peer.
     */
    synchronized void unbind() {
        if (!bound) {
            return;
        }

        metaClass = null;

        bound = false;

        linked = false;
        prelinked = false;

        destroyPeer();
    }

    /**
     * The type is visited, and onMemberTypeEnd called, only when onMemberTypeBegin returns true;
     * the name is reported in every case.
     */
    public void visit(Visitor visitor) {
        // visit member type
        if (visitor.onMemberTypeBegin(memberType)) {
            memberType.visit(visitor);
            visitor.onMemberTypeEnd();
        }

        visitor.onMemberName(memberName);
    }
}
