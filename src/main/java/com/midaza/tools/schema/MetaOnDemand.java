/*
 * Meta type that refers to one MetaPersistentClass and takes its logical type name from it.
 * Prelink and link pass on to that class, and prelink gives its peer to this type's peer.
 * setMetaPersistentClass always stores the class, but it only updates the peer once this type has
 * a peer and is linked. Otherwise the later prelink carries the class to the peer.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaOnDemandPeer;
import com.midaza.tools.schema.peer.MetaPersistentClassPeer;

public final class MetaOnDemand
        extends MetaType {

    // ////////////////////////////////////////////////////
    // / RELATIONSHIPS
    // ////////////////////////////////////////////////////

    MetaPersistentClass metaClass;

    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    public MetaOnDemand() {
        this((MetaPersistentClass) null);
    }

    /**
     * A SchemaException from the setter is printed rather than propagated, so the constructor
     * never throws it.
     */
    public MetaOnDemand(MetaPersistentClass metaPersistentClass) {
        try {
            this.setMetaPersistentClass(metaPersistentClass);
        }
        catch (SchemaException exception) {
            exception.printStackTrace();
        }
    }

    MetaOnDemand(Schema schema, MetaOnDemandPeer peer) {
        super(schema, peer);
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaOnDemandPeer PEER() {
        return (MetaOnDemandPeer) peer;
    }

    synchronized void createPeer()
            throws SchemaRuntimeException, SchemaException {
        if (PEER() != null) {
            return;
        }
        peer = getFactory().createMetaOnDemand(this);
    }

    /**
     * Adds OnDemand to the class's logical name, for example Order becomes OrderOnDemand; with no
     * class it returns just OnDemand.
     */
    public String getLogicalTypeName() {
        if (metaClass != null) {
            return metaClass.getLogicalTypeName() + "OnDemand";
        }
        else {
            return "OnDemand";
        }
    }

    public synchronized MetaPersistentClass getMetaPersistentClass() {
        return metaClass;
    }

    synchronized void initFromPeer() {
        metaClass = PEER().getMetaPersistentClass();
    }

    /**
     * Returns early once linked. Otherwise it links the base type, then the referenced class,
     * which must be set.
     */
    void link()
            throws SchemaException {
        if (isLinked()) {
            return;
        }
        super.link();
        if (!metaClass.isLinked()) {
            metaClass.link();
        }
    }

    /**
     * Runs the base prelink first, then requires the class, prelinks it if needed, and gives its
     * peer to this peer. The cast assumes a MetaPersistentClass peer, and this type's peer must
     * already exist.
     */
    void prelink()
            throws SchemaException {
        if (isPrelinked()) {
            return;
        }

        super.prelink();
        // metaClass must be set
        if (metaClass == null) {
            throw new SchemaException("meta class for ondmenad not set");
        }

        // prelink metaClass if required
        if (!metaClass.isPrelinked()) {
            // not already prelinked, so prelink meta class
            metaClass.prelink();
        }

        // set reference in peer
        PEER().setMetaPersistentClass((MetaPersistentClassPeer) metaClass.getPeer());
    }

    // ////////////////////////////////////////////////////
    // / PUBLIC METHODS
    // ////////////////////////////////////////////////////

    public synchronized void setMetaPersistentClass(MetaPersistentClass theMetaClass)
            throws SchemaException {
        // Before linking, only the field changes. Once linked with a peer, the new class is
        // prelinked and linked first, so that its peer exists to be passed on.
        if (!isReadOnly()) {
            metaClass = theMetaClass;

            if ((PEER() != null) && isLinked()) {
                if (!theMetaClass.isPrelinked()) {
                    theMetaClass.prelink();
                }
                if (!theMetaClass.isLinked()) {
                    theMetaClass.link();
                }

                PEER().setMetaPersistentClass((MetaPersistentClassPeer) theMetaClass.getPeer());
            }
        }
    }

    public String toString() {
        return super.toString() + "("+metaClass+")";
    }

    /**
     * Visits the class only if onMetaClassBegin returns true, but onMetaClassEnd is called in
     * either case.
     */
    public void visit(Visitor visitor) {
        if (visitor.onMetaClassBegin(metaClass)) {
            metaClass.visit(visitor);
        }
        visitor.onMetaClassEnd();
    }
}
