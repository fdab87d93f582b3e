package com.midaza.rt.backend.navajo.backend;

/**
 * Default checksum provider. Type 1 uses an Adler32 factory and type 2 a CRC32
 * factory, both loaded at runtime; a factory that could not be loaded stays null.
 */
class ChecksumImp extends Checksum {

    private static ChecksumFactory adlerFactory = null;
    private static ChecksumFactory crc32Factory = null;

    static {
        // Any Throwable while loading leaves the factory null; the constructor then reports the
        // type as unavailable.
        try {
            adlerFactory =
                (ChecksumFactory) Class.forName(
                    "com.midaza.rt.backend.navajo.backend.AdlerChecksumFactory").newInstance();
        } catch (Throwable e) {
            // ignoring exception because we will check for null factory below
        }

        try {
            crc32Factory =
                (ChecksumFactory) Class.forName("com.midaza.rt.backend.navajo.backend.CRC32ChecksumFactory").newInstance();
        } catch (Throwable e) {
            // ignoring exception because we will check for null factory below
        }
    }

    private java.util.zip.Checksum checksum;

    /**
     * Types 1 and 2 need their factory, and a missing one gives "not available". Every other type,
     * including 0, is rejected as invalid.
     */
    ChecksumImp(int checksumType) {
        if (checksumType == 1 && ChecksumImp.adlerFactory != null) {
            this.checksum = ChecksumImp.adlerFactory.newInstance();
        } else if (checksumType == 2 && ChecksumImp.crc32Factory != null) {
            this.checksum = ChecksumImp.crc32Factory.newInstance();
        } else {
            if (checksumType == 1 || checksumType == 2) {
                throw new RuntimeException("checksum type " + checksumType +
                    " not available in the current runtime system");
            } else {
                throw new RuntimeException("invalid checksum type " + checksumType);
            }
        }
    }

    public long getValue() {
        return this.checksum.getValue();
    }

    public void reset() {
        this.checksum.reset();
    }

    public void update(int i) {
        this.checksum.update(i);
    }

    public void update(byte[] bytes, int offset, int length) {
        this.checksum.update(bytes, offset, length);
    }
}
