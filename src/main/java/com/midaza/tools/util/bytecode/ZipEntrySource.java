/*
 * Reads one named entry out of an already-open zip or jar archive as a stream source. The entry is
 * looked up again on every getInputStream call, so a missing entry only shows up then, as a
 * FileNotFoundException. The name joins the archive name and the entry path, and the package name
 * comes from that path.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Used to represent an entry in a jar file.  Note that getSourceFile() returns null.
 */
final class ZipEntrySource implements InputStreamSource {

    private final ZipFile myZip;
    private final String myPathName;

    public ZipEntrySource(ZipFile zip, String pathName) {
        myZip=zip;
        myPathName=pathName;
    }
    
    public InputStream getInputStream() throws IOException {
        ZipEntry entry=myZip.getEntry(myPathName);
        if(entry==null) {
            throw new FileNotFoundException("Jar/Zip entry "+getName());
        }
        return myZip.getInputStream(entry);
    }

    public String getName() {
        return myZip.getName()+":"+myPathName;
    }
    
    /**
     * Takes everything before the last slash, so "com/x/Foo.class" gives "com/x"; an entry at the
     * archive root gives the empty string.
     */
    public String getSlashSeparatedPackageName() {
        String ret=null;
        
        int pos=myPathName.lastIndexOf('/');
        if(pos>=0) {
            ret=myPathName.substring(0, pos);
        } else {
            ret="";
        }
        
        return ret;
    }
    
    public File getSourceFile() {
        return null;
    }
    
    public String toString() {
        return getName();
    }

}
