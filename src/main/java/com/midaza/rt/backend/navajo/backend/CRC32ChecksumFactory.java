package com.midaza.rt.backend.navajo.backend;

/**
 * Checksum type 2. ChecksumImp loads this class by name.
 */
public class CRC32ChecksumFactory implements ChecksumFactory {
    public java.util.zip.Checksum newInstance() {
        return new java.util.zip.CRC32();
    }
}
