package com.midaza.jdo.admin;

/**
 * Describes one security setting of a persistence manager factory: the recoding, encryption or
 * communication method (see LocalPersManagerFactory.set*Description).
 */
public class SecurityDescription {
}
