/*
 * Supplies new java.util.zip.Checksum instances; ChecksumImp loads its factories reflectively.
 */
package com.midaza.rt.backend.navajo.backend;

public interface ChecksumFactory {
    public java.util.zip.Checksum newInstance();
}
