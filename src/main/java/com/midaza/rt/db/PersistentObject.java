package com.midaza.rt.db;

import javax.jdo.spi.PersistenceCapable;

/**
 * Marks the second class objects of the runtime (tracked dates, collections and maps). They are
 * persistence capable so that they can report changes to the state manager of their owner, but
 * they are stored with the owner and have no identity of their own.
 */
public interface PersistentObject extends PersistenceCapable {
}
