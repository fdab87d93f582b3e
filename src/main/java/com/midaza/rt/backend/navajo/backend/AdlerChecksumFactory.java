package com.midaza.rt.backend.navajo.backend;

/**
 * Checksum type 1. ChecksumImp loads this class by name.
 */
public class AdlerChecksumFactory implements ChecksumFactory {
    public java.util.zip.Checksum newInstance() {
        return new java.util.zip.Adler32();
    }
}
