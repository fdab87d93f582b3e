/*
 * Supplies class data as an input stream, along with its file, name and slash-separated package
 * name.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface InputStreamSource {
    public InputStream getInputStream() throws IOException;

    public File getSourceFile();

    public String getName();

    public String getSlashSeparatedPackageName();
}
