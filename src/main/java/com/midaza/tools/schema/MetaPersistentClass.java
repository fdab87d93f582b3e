/*
 * Meta class for persistent types that adds extent and weak flags, a class id and version, and a
 * list of index descriptions to MetaClass. The public constructors start with both flags true and
 * with id and version at -1. The peer constructor sets the same defaults, and initFromPeer then
 * replaces them from the peer. Each setter and addIndexDescription does nothing on a read-only
 * class; otherwise it updates the field, then passes the value to the peer when one exists.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MetaPersistentClassPeer;

import java.util.Enumeration;
import java.util.Vector;

public class MetaPersistentClass
        extends MetaClass {

    // ////////////////////////////////////////////////////
    // / ATTRIBUTES
    // ////////////////////////////////////////////////////

    boolean extent;
    boolean weak;
    /**
     * Index descriptions in the order they were added, with unique names enforced by
     * addIndexDescription. The vector starts with capacity 3 and grows by 3.
     */
    Vector indexDescriptions;

    /**
     * Stays at -1 until a constructor, setClassId or initFromPeer sets it.
     */
    int classId;
    int classVersion;

    // ////////////////////////////////////////////////////
    // / CONSTRUCTORS
    // ////////////////////////////////////////////////////

    public MetaPersistentClass(String aliasName) {
        super(aliasName);

        this.weak = true;
        this.extent = true;
        this.indexDescriptions = new Vector(3, 3);
        this.classId = -1;
        this.classVersion = -1;
    }

    /**
     * Applies the defaults from the alias constructor first, then replaces id and version.
     */
    public MetaPersistentClass(String aliasName, int classId, int classVersion) {
        this(aliasName);
        this.classId = classId;
        this.classVersion = classVersion;
    }

    /**
     * The defaults are repeated here because this constructor does not chain to the alias
     * constructor. initFromPeer later overwrites all of them.
     */
    MetaPersistentClass(Schema schema, MetaPersistentClassPeer peer) {
        super(schema, peer);

        this.weak = true;
        this.extent = true;
        this.indexDescriptions = new Vector(3, 3);
        this.classId = -1;
        this.classVersion = -1;
    }

    // ////////////////////////////////////////////////////
    // / PRIVATE METHODS
    // ////////////////////////////////////////////////////

    private final MetaPersistentClassPeer PEER() {
        return (MetaPersistentClassPeer) peer;
    }

    synchronized void createPeer()
            throws SchemaRuntimeException, SchemaException {
        if (PEER() != null) {
            return;
        }
        peer = getFactory().createMetaPersistentClass(this);
    }

    public synchronized int getClassId() {
        return classId;
    }

    public synchronized int getClassVersion() {
        return classVersion;
    }

    /**
     * Returns an enumeration over the stored vector itself, not over a copy.
     */
    public final synchronized Enumeration getIndexDescriptions() {
        return indexDescriptions.elements();
    }

    public final synchronized boolean hasExtent() {
        return extent;
    }

    public synchronized boolean hasWeak() {
        return weak;
    }

    /**
     * Reads the base class state first, then takes the vector object itself from the peer,
     * replacing the one built in the constructor.
     */
    synchronized void initFromPeer() {
        super.initFromPeer();
        MetaPersistentClassPeer peer = PEER();
        extent = peer.hasExtent();
        weak = peer.hasWeak();
        indexDescriptions = peer.getIndexDescriptions();
        classId = peer.getClassId();
        classVersion = peer.getClassVersion();
    }

    /**
     * Rejects both the same object and a different description with an equal index name. For
     * example, adding a second index named byName throws, giving the alias and that name. All
     * checks run before the add, so a rejected description is never stored or passed to the peer.
     */
    public final synchronized void addIndexDescription(IndexDescription indexDescription)
            throws SchemaException {
        if (isReadOnly()) {
            return;
        }

        // check if identical or equal indexDescription names already exists
        final Enumeration iter = indexDescriptions.elements();
        while (iter.hasMoreElements()) {
            IndexDescription indexDescription2 = (IndexDescription) iter.nextElement();
            if (indexDescription2 == indexDescription) {
                throw new SchemaException("IndexDescription already contained");
            }
            if (indexDescription2.getIndexName().
                    equals(indexDescription.getIndexName())) {
                throw new SchemaException(
                        "IndexDescription with same name already contained",
                        this.getAlias(), null, indexDescription2.getIndexName());
            }
        }

        indexDescriptions.addElement(indexDescription);

        // synchronize peer if assigned
        if (PEER() != null) {
            PEER().addIndexDescription(indexDescription);
        }
    }

    /**
     * Id and version are set together and passed to the peer in one call.
     */
    public synchronized void setClassId(int id, int version) {
        if (!isReadOnly()) {
            classId = id;
            classVersion = version;
            if (PEER() != null) {
                PEER().setClassId(id, version);
            }
        }
    }

    public final synchronized void setHasExtent(boolean hasExtent) {
        if (!isReadOnly()) {
            extent = hasExtent;
            if (PEER() != null) {
                PEER().setHasExtent(extent);
            }
        }
    }

    public synchronized void setHasWeak(boolean hasWeak) {
        if (!isReadOnly()) {
            weak = hasWeak;
            if (PEER() != null) {
                PEER().setHasWeak(weak);
            }
        }
    }
}
