package com.midaza.tools.util.bytecode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The whole file is read into memory when the object is constructed. ClassInfo is parsed later, on
 * the first request, and then cached.
 */
public class ClassFile {
    /**
     * Dumps a class file in ASCII
     *
     * @param classFilePath path to class file
     */
    public static void dump(String[] classFilePath) {
        PrintWriter out = new PrintWriter(System.out);
        out.println("<CLASSES>");
        for (int i = 0; i < classFilePath.length; i++) {
            try {
                out.println("<CLASSFILE>");
                // An error in any one file stops the whole dump with a RuntimeException.
                new ClassFile(new File(classFilePath[i])).getClassInfo().visit(new ClassInfoAsciiDump(out));
                out.println("</CLASSFILE>");
            } catch (InvalidClassFileException e) {
                throw new RuntimeException("Error : " + e);
            } catch (IOException e) {
                throw new RuntimeException("Error : " + e);
            }
        }
        out.println("</CLASSES>");
        out.close();
    }

    private ClassPath classPath;
    private String pathName;
    private String containerJar;
    private String packageName;
    private byte[] buffer;
    private IOException iox;
    private ClassInfo classInfo;

    /**
     * The class file to open.
     *
     * @param classFile file
     * @throws FileNotFoundException if file does not exist
     */
    public ClassFile(File classFile) throws FileNotFoundException {
        // For a plain file, pathName is the file name, the container is the file path and the
        // package is "", so getFullName gives the bare class name.
        this(classFile, null, classFile.getName(), classFile.getPath(), "");
    }

    ClassFile(File classFile, ClassPath classPath, String pathName, String containerJar, String packageName) throws FileNotFoundException {
        this(new FileInputStream(classFile), classPath, pathName, containerJar, packageName);
    }

    /**
     * Creates the class file from an in-memory stream.
     *
     * @param fis input stream to get the class info
     */
    ClassFile(InputStream fis, ClassPath classPath, String pathName, String containerJar, String packageName) {
        this.classPath = classPath;
        this.pathName = pathName;
        this.containerJar = containerJar;
        this.packageName = packageName;
        // A read failure is not thrown here. buffer stays null, and getBuffer reports the saved
        // message later.
        try {
            buffer = inputStreamToByteArray(fis);
        } catch (IOException iox) {
            // We'll remember this and throw it when this class iof has to produce the stream
            buffer = null;
            this.iox = iox;
        } finally {
            // The stream is closed even after a failed read, and errors from close are ignored.
            try {
                fis.close();
            } catch (IOException e) {
                // Do Nothing
            }
        }
    }

    /**
     * This method returns a byte array that holds the binary class file image of the class file from which this ClassFile object was constructed.
     *
     * @return byte array
     * @throws IOException if unable to read
     */
    public byte[] getBuffer() throws IOException {
        if (buffer == null) {
            // Only the message of the original exception is carried over.
            throw new IOException(iox.getMessage());
        } else {
            return buffer;
        }
    }

    /**
     * Returns the meta-information about the class file.
     *
     * @return ClassInfo for this ClassFile
     * @throws InvalidClassFileException if a problem was found with the class file format
     * @throws IOException               if encounters IOException on file operations
     */
    public ClassInfo getClassInfo() throws IOException, InvalidClassFileException {
        // Parsed once; later calls return the same ClassInfo.
        if (classInfo == null) {
            classInfo = new ClassInfo(this);
        }
        return classInfo;
    }

    /**
     * The name of the class without its package name.
     *
     * @return the name of the class without its package name
     */
    public String getClassName() {
        // Example: "a\b\Foo.class" becomes "a/b/Foo.class" and yields "Foo". A path without
        // ".class" keeps its full last segment.
        String fullPath = getFullPath().replace('\\', '/');
        int index = fullPath.lastIndexOf(".class");
        if (index<0) {
            index = fullPath.length();
        }
        // With no slash, from is -1, so the substring starts at 0.
        int from = fullPath.lastIndexOf('/');
        return fullPath.substring(from + 1, index);
    }

    /**
     * The Class path element that this classFile is located in.
     *
     * @return classpath
     */
    public ClassPath getClassPath() {
        return classPath;
    }

    /**
     * The container holding this class file.
     *
     * @return the container holding this class file
     */
    public String getContainer() {
        return containerJar;
    }

    /**
     * The package-qualified name of the class, or null if the package name is unknown.
     *
     * @return the package-qualified name of the class
     */
    public String getFullName() {
        String pkg = getPackageName();
        if (pkg == null)
            return null;
        // An empty package adds no dot, so "java.lang" and "String" give "java.lang.String", but
        // "" and "Foo" give "Foo".
        if (!pkg.equals("")) {
            pkg += ".";
        }
        return pkg + getClassName();
    }

    /**
     * The path name of the class file.
     */
    public String getFullPath() {
        return pathName;
    }

    /**
     * The package name of the class.
     *
     * @return the package name of the class.
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Converts file system file into memory stream.
     *
     * @param in input stream
     * @throws IOException if unable to read from input stream
     */
    static final byte[] inputStreamToByteArray(InputStream in) throws IOException {
        // Reads the stream in chunks until end of stream, then copies them into one array of the
        // exact total size. Example: 10000 bytes read as 4096 + 4096 + 1808 gives a 10000-byte
        // array.
        LinkedList chunks = new LinkedList();
        int chunksSize = 0;
        int nbrChunks = 0;
        Chunk chunk = new Chunk(in);
        while (chunk.hasFollowing()) {
            chunks.add(chunk);
            chunksSize = chunksSize + chunk.getSize();
            nbrChunks++;
            chunk = new Chunk(in);
        }
        byte[] buffer = new byte[chunksSize];

        // copy this back into the array
        int pos = 0;
        for (Iterator i = chunks.iterator(); i.hasNext();) {
            chunk = (Chunk) i.next();
            System.arraycopy(chunk.getBuffer(), 0, buffer, pos, chunk.getSize());
            pos += chunk.getSize();
        }
        return buffer;
    }

    public static void main(String[] args) throws FileNotFoundException {
        dump(args);
    }

    /**
     * One read of at most 4096 bytes. read may return fewer, and size records how many were read.
     */
    static class Chunk {
        private byte[] buffer;
        private int size;

        Chunk(InputStream in) throws IOException {
            buffer = new byte[4096];
            size = in.read(buffer);
        }

        final byte[] getBuffer() {
            return buffer;
        }

        final int getSize() {
            return size;
        }

        final boolean hasFollowing() {
            // read returns -1 only at end of stream, so a 0-byte read still counts as a chunk.
            return size >= 0;
        }
    }
}
