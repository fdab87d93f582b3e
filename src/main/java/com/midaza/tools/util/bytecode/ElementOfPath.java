/*
 * Represents one class path entry, either a directory or an archive, and does two jobs: it finds a
 * single class file by package and file name, and it walks every entry while reporting classes,
 * other files, packages and errors to a ClassPathVisitor. Directories are searched by building a
 * filesystem path; anything else is opened as a ZipFile, cached in zip and reused by later lookups
 * and walks. Walks bracket each directory, subdirectory and archive between onElement and
 * onElementEnd, and they descend only when onElement returns true.
 */
package com.midaza.tools.util.bytecode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class ElementOfPath {

    private final static boolean debug = false;

    private ClassPath classPath;
    private String name;
    private File file;
    private ZipFile zip;

    ElementOfPath(ClassPath classPath, String path) {

        this.classPath = classPath;
        this.name = path;
        // name keeps the path string as given; it prefixes directory lookups and identifies this
        // element to ClassFile.
        file = new File(path);
    }

    File asFile() { return file; }

    ClassFile findFile(String pkg, String filename)
        throws FileNotFoundException {
      // Any non-directory, including a path that does not exist, is treated as an archive, and a
      // failure to open it surfaces as FileNotFoundException.
      if (file == null)
          return null;
      else if (file.isDirectory())
      {
          return findFileInDir(pkg, filename);
      }
      else
      {
          // Must be a Zip file or a .class file
          return findFileInZip(pkg, filename);
      }
    }

    private ClassFile findFileInDir(String pkg, String filename)
        throws FileNotFoundException {
        String pkgdirname = pkg.replace('.', File.separatorChar);
        // For example, name "classes", pkg "a.b" and filename "C.class" give "classes/a/b/C.class"
        // on a system using '/'.
        StringBuffer fullname = new StringBuffer(name);
        // A separator is added only when name does not already end with one; an empty name leaves
        // the path relative to the current directory.
        if (fullname.length() > 0
            && fullname.charAt(fullname.length() - 1) != File.separatorChar)
            fullname.append(File.separatorChar);
        if (pkgdirname != null && ! pkgdirname.equals("")) {
            fullname.append(pkgdirname);
            fullname.append(File.separatorChar);
        }
        fullname.append(filename);
        File f = new File(fullname.toString());
        return new ClassFile(f, classPath, fullname.toString(), name, pkg);
    }

    private ClassFile findFileInZip(String pkg, String filename)
        throws FileNotFoundException {
        // Zip entry names use '/' on every platform; for example, pkg "a.b" gives "a/b/C.class",
        // and the default package gives just "C.class".
        String pkgname = pkg.replace('.', '/');
        if (! pkgname.equals("")) pkgname += "/";
        String classname = pkgname + filename;

        try {
            ZipFile zipFile = getZipFile();
            ZipEntry entry = zipFile.getEntry(classname);
            if (entry == null)
                throw new FileNotFoundException(name + classname);
            InputStream zip = zipFile.getInputStream(entry);
            return new ClassFile(zip, classPath, classname, name, pkg);
        } catch (ZipException e) {
            throw new FileNotFoundException(name + classname);
        } catch (IOException e) {
            throw new FileNotFoundException(name + classname);
        }
    }

    private ZipFile getZipFile() throws ZipException, IOException {

        // The archive is opened on first use and kept open, so later lookups and walks reuse the
        // same handle.
        if (zip == null) {
            zip = new ZipFile(file);
        }
        return zip;
    }

    public String toString() { return file.toString(); }

    /**
     * Returns null instead of throwing when the class is absent or cannot be read.
     */
    ClassFile tryToFindFile(String name, String filename) {

        try {
            return findFile(name, filename);
        }
        catch(FileNotFoundException e) {
            return null;
        }
    }

    void visit(ClassPathVisitor visitor) {

        if (file == null) {
            return;
        }

        // A missing path is reported to the visitor rather than raised as an error.
        if (file.exists()) {
            if (file.isDirectory()) {
                visitDirectory(visitor);
        } else {
                visitJarArchive(visitor);
            }
        } else {
            visitor.onEntryNotFound(file,"File or directory does not exist.");
        }
    }

    private void visitDirectory (ClassPathVisitor visitor) {

        if (! file.isDirectory()) return;
            
        if (visitor.onElement (file)) {
            
            String[] files = file.list();
            for (int i = 0; i < files.length; i++) {
                // Top-level files belong to the default package, so visitFile gets ""; each
                // subdirectory starts a package named after itself.
                File f = new File (file, files[i]);
                if (f.isDirectory ())
                    visitSubDirectory (visitor, f, files[i]);
                else visitFile (visitor, f, "");
            }
            
            visitor.onElementEnd ();
        }
    }

    private void visitFile (ClassPathVisitor v, File f, String pkg) {
        
        // Only names ending in .class are parsed, and one that cannot be opened is skipped
        // silently; any other file goes to the visitor as a FileSource tagged with its package.
        if (f.getName().endsWith (".class")) {
            try {
                v.onClassFile (new ClassFile(f,classPath, f.toString(),name,pkg));
            } catch (FileNotFoundException e) {
            }
        } else {
            v.onNonClassFile (pkg, new FileSource (f, pkg));
        }
    }

    private void visitJarArchive (ClassPathVisitor visitor) {

        if (visitor.onElement (file)) {

            try {
                ZipFile zipFile = getZipFile();
                
                for (Enumeration entries = zipFile.entries();
                     entries.hasMoreElements(); ) {
                    
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String name = entry.getName();
                    
                    // Directory entries end with '/', which is trimmed before they are reported as
                    // packages; for example, "a/b/" becomes "a.b".
                    if (!entry.isDirectory()) {
                        String pkg = "";
                        // The package is the entry path up to its last '/'; for example,
                        // "a/b/C.class" gives "a.b", and "C.class" gives the default package.
                        int idx = name.lastIndexOf ('/');
                        if (idx >= 0) {
                            pkg = name.substring (0, idx).replace('/', '.');
                        }
                        
                        if (name.endsWith (".class")) {
                            // Uses the zip field that getZipFile set just above; it refers to the
                            // same archive as zipFile.
                            visitor.onClassFile (new ClassFile(zip.getInputStream(entry),classPath,name,file.toString(),pkg));
                    } else {
                            visitor.onNonClassFile
                                (pkg, new ZipEntrySource(zip, name));
                        }
                } else
                        visitor.onPackage (name.substring (0, name.length () - 1).replace('/', '.'));
                    }
            } catch (ZipException e) {
                visitor.onEntryNotFound 
                    (file, "not a valid archive file (" + e.getMessage() + ").");
            } catch (IOException e) {
                visitor.onEntryNotFound 
                    (file, "could not be read (" + e + ").");
            }
            
            // Read errors end the entry loop but still reach onElementEnd, so every accepted
            // onElement is closed.
            visitor.onElementEnd ();
        }
    }
    private void visitSubDirectory(ClassPathVisitor visitor, File file, String dirname) {
        if (visitor.onElement (file)) {
            // Contents are walked only when both onElement and onPackage accept, and onPackageEnd
            // is called only after an accepted onPackage.
            if (visitor.onPackage (dirname)) {
                String[] files = file.list ();
                // list() may return null, for example for an unreadable directory, and that case
                // is treated as empty.
                for (int i = 0; files != null && i < files.length; i++) {
                    File f = new File (file, files[i]);
                    if (f.isDirectory ()) {
                        // Nested names extend the package with a dot; for example, "a" then "b"
                        // gives "a.b".
                        if (! f.getName().equals(".") && ! f.getName().equals(".."))
                            visitSubDirectory
                                (visitor, f, dirname
                                 + "." + files[i]);
                } else {
                        visitFile (visitor, f, dirname);
            }
        }
                visitor.onPackageEnd ();
    }
            visitor.onElementEnd ();
}
    }
}
