/*
 * Supplies class bytes from a file on disk, opening a new FileInputStream on each getInputStream
 * call. It takes its display name from FileHelper and keeps the package name in slash form.
 */
package com.midaza.tools.util.bytecode;

import com.midaza.rt.util.misc.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * source (input stream source) that handles files
 */

final class FileSource  implements InputStreamSource {

    private final File myFile;

    private final String packageName;

    public InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(myFile);
    }

    public String getName() {
        return FileHelper.getNicePath(myFile);
    }

    public String getSlashSeparatedPackageName() {
        return packageName;
    }

    public File getSourceFile() {
        return myFile;
    }

    /**
     * A dotted name such as "com.midaza.tools" is stored as "com/midaza/tools"; a null pkgName
     * throws NullPointerException here.
     */
    public FileSource(File myFile, String pkgName) {
        this.myFile = myFile;
        packageName = pkgName.replace('.', '/');
    }

    public String toString() {
        return getName();
    }
}
