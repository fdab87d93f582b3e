/*
 * Finds the classes reachable from given entry-point classes and packs them into a compressed JAR
 * with a generated manifest. The array-based calculateClasses overloads build a set of class names
 * and delegate to the HashSet version. That version walks a ClassPath's dependency graph with an
 * anonymous visitor, which records reached classes and missing references in local collections;
 * any missing reference aborts the call with RequiredClassNotFoundException.
 * calculateClassesWithCheck walks the same way but consults a second class path, both to excuse
 * missing classes and, optionally, to leave classes out of the result. Every createJar overload
 * ends in the four-argument writer, which emits the manifest first and then one entry per class.
 */
package com.midaza.tools.deploy;

import com.midaza.product.Deployable;
import com.midaza.product.Product;
import com.midaza.rt.version.Version;
import com.midaza.rt.version.VersionException;
import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.DependencyGraphVisitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

public class Deployer {
    // calculation of new deployment classes;
    public static ClassFile[] calculateClasses(HashSet entryPoints,
                                        String fullPath)
     throws RequiredClassNotFoundException
    {       
        // fullPath is the path string the deploy tool passes from -input; entry points and their
        // dependencies are resolved against it.
        final ClassPath cp = new ClassPath(fullPath);

        final  HashSet allReachableClasses = new HashSet();
        final HashMap missingClasses = new HashMap();
            
        DependencyGraphVisitor deployNodeVisitor = new DependencyGraphVisitor() {
                    
            public void onSecondVisitClass(String className)
            {
            }
                    
            public boolean onClass(ClassFile cf)
            {
                // Classes under these dotted prefixes return false and are never added to the set,
                // so they never enter the JAR.
                if(cf.getFullName().startsWith("java.")
                   || cf.getFullName().startsWith("javax.jdo")
                   || cf.getFullName().equals("sun.misc.Ref")
                   || cf.getFullName().startsWith("com.sun.java.util.collections"))
                {
                    return false;
                }
                else
                {
                    // A class already in the set returns false, so each class is recorded once;
                    // true is returned only for a class that is added now.
                    if(allReachableClasses.contains(cf))
                    {
                        return false;
                    }
                    else
                    {
                        allReachableClasses.add(cf);
                        return true;
                    }
                }
            }
                    
            public void onEnd(ClassFile cf)
            {
            }
                    
            public void onFinished()
            {
            }
                    
            public void onBreak()
            {
            }

            // Names arriving here are slash-separated, unlike the dotted names in onClass. The
            // "java" prefix also covers "javax" and similar packages, and every listed prefix is
            // tolerated silently instead of failing the build.
            public void onClassNotFound(String fullClassName,
                                        String originalFullClassName)
            {
                // Don't publish such error messages.
                if (fullClassName.startsWith("java") ||
                    fullClassName.equals("sun/misc/Ref") ||
                    fullClassName.startsWith("com/sun/java/util/collections") ||
                    fullClassName.startsWith("com/tao_group") ||
                    fullClassName.startsWith("org/openide") ||
                    fullClassName.startsWith("com/borland") ||
                    fullClassName.startsWith("org/apache") ||
                    fullClassName.startsWith("org/xml/sax") ||
                    fullClassName.startsWith("sun/awt")
                    ) return;
                // The map is keyed by the missing class, so when several classes refer to one
                // missing class, only the last referrer reported is kept.
                missingClasses.put(fullClassName, originalFullClassName);
            }
        };

        cp.visitDepend(deployNodeVisitor, 
                       (String []) entryPoints.toArray(new String[0]), 
                       "dynamically loaded entry points");

        // The whole walk finishes before this check, so the exception names every missing class at
        // once rather than only the first.
        if (missingClasses.size()>0) {
            throw missingClassesException(missingClasses);
        }

        // The set has no defined order, so the classes reach the JAR in no particular sequence.
        return (ClassFile[]) allReachableClasses.toArray(new ClassFile[0]);
    }

    public static ClassFile[] calculateClasses(final Deployable[] components,
                                               String fullPath)
     throws RequiredClassNotFoundException
    {
        HashSet entryPoints = new HashSet();

        // The try encloses the whole loop, so a DetermineException from one component stops the
        // collecting. The walk then runs with the names gathered before it, possibly none.
        try {
            for (int i=0; i<components.length; i++){
                entryPoints.add(components[i].getComponentClassName());
            }
        } catch(Product.DetermineException ex) {
            // ignored
        }

        return calculateClasses(entryPoints, fullPath);
    }

    public static ClassFile[] calculateClasses(String[] entryPoints,
                                        String fullPath)
     throws RequiredClassNotFoundException
    {       
        HashSet entryPointSet = new HashSet();

        for (int i=0; i< entryPoints.length; i++){
          entryPointSet.add(entryPoints[i]);
        }

        return calculateClasses(entryPointSet, fullPath);
    }

    public static ClassFile[] calculateClassesWithCheck(HashSet entryPoints,
                                                 String fullPath,
                                                 String dotfilePath,
                                                 final boolean skipRegisttedClasses)
     throws RequiredClassNotFoundException
    {       
        final ClassPath cp = new ClassPath(fullPath);
        // Second class path whose classes count as available elsewhere: they excuse missing
        // references and can be left out of the result.
        final ClassPath env = new ClassPath(dotfilePath);
            
        final  HashSet allReachableClasses = new HashSet();
        final HashMap missingClasses = new HashMap();
            
        DependencyGraphVisitor deployNodeVisitor = new DependencyGraphVisitor() {
                    
            public void onSecondVisitClass(String className)
            {

            }
                    
            public boolean onClass(ClassFile cf)
            {
                // No prefix filter applies here, so platform classes found on fullPath are
                // collected like any other class.
                if (allReachableClasses.contains(cf))
                {
                    return false;
                }
                else
                {
                    // A class that env can also resolve returns true without being recorded, so it
                    // is left out of the returned array.
                    if (skipRegisttedClasses)
                    {
                        try
                        {
                            env.getFileByClassName(cf.getFullName());
                            // class object is already registered in env, skip calculating of this class object
                            return true;
                        }
                        catch (FileNotFoundException ex)
                        {
                            //class object is not registered in env
                        }
                    }
                    allReachableClasses.add(cf);
                    return true;
                }
            }
                    
            public void onEnd(ClassFile cf)
            {
            }
                    
            public void onFinished()
            {
            }
                    
            public void onBreak()
            {
            }

            public void onClassNotFound(String fullClassName,
                                        String originalFullClassName)
            {
                try
                {
                    // A reference counts as missing only when neither fullPath nor env can resolve
                    // it.
                    env.getFileByClassName(fullClassName);
                } catch(FileNotFoundException ex) {
                    missingClasses.put(fullClassName, originalFullClassName);
                }   
            }
        };

        cp.visitDepend(deployNodeVisitor, 
                       (String []) entryPoints.toArray(new String[0]), 
                       "dynamically loaded entry points");

        if (missingClasses.size()>0) {
            throw missingClassesException(missingClasses);
        }

        return (ClassFile[]) allReachableClasses.toArray(new ClassFile[0]);
    }
    
    // creation of new client jar;
    public static long createJar(Object[] classFiles, File outputFile)
        throws IOException
    {
        // No entry points are passed, so the manifest's entry-point header is written with an
        // empty list.
        return createJar(classFiles, outputFile,true);
    }
    
    public static long createJar(Object[] classFiles, File outputFile,HashSet entryPointSet)
        throws IOException
    {
        // Copies the set into an array in iteration order, and that order is the one the manifest
        // lists.
        String[] entryPoints = new String[entryPointSet.size()];
        Iterator it = entryPointSet.iterator();
        int i = 0;
        while (it.hasNext()) {
            entryPoints[i] = (String)it.next();
            ++i;
        }
        return createJar(classFiles, outputFile, entryPoints, true);
    }
    
    public static long createJar(Object[] classFiles, File outputFile,
                                 boolean createManifest)
        throws IOException
    {
        return createJar(classFiles, outputFile, new String[0], createManifest);
    }
    
    public static long createJar(Object[] classFiles, File outputFile,Deployable[] components)
        throws IOException
    {
        String[] entryPoints = new String[components.length];
        for (int i = 0; i < components.length; ++i)
        {
            // In this overload the manifest lists each component's switch string rather than a
            // class name.
            entryPoints[i] = components[i].getSwitch();
        }
        return createJar(classFiles, outputFile, entryPoints, true);
    }

    public static long createJar(Object[] classFiles, File outputFile,String[] entryPoints, boolean createManifest)
        throws IOException
    {
        // The file stream is wrapped in a 32767-byte buffer; the output file is created or
        // truncated before anything else can fail.
        JarOutputStream ops =
            new JarOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile),32767));

        OutputStreamWriter opsWriter = null;
        try {
            ops.setLevel(Deflater.BEST_COMPRESSION);

            if (createManifest) {
                ZipEntry de = new ZipEntry("META-INF/MANIFEST.MF");
                ops.putNextEntry(de);
                // The writer wraps the jar stream itself, so the manifest text lands in the
                // current MANIFEST.MF entry, encoded in the platform default charset.
                opsWriter = new OutputStreamWriter(ops);
                writeManifest(opsWriter, entryPoints);
            }
        
            // Each element must be a ClassFile, or the cast fails. Entry names come from the
            // dotted name, so "a.b.C" becomes "a/b/C.class". Each putNextEntry closes the previous
            // entry, the manifest included.
            for(int i=0; i<classFiles.length; ++i)
            {
               String path = ((ClassFile)classFiles[i]).getFullName().replace('.','/');
               String fqName = path+".class";
               ZipEntry e = new ZipEntry(fqName);
               ops.putNextEntry(e);
               ops.write(((ClassFile)classFiles[i]).getBuffer());
            }
        
        } finally {
            // Closing the writer also closes the jar stream beneath it, so exactly one close
            // happens either way and the jar's central directory is written.
            if (opsWriter != null) {
                opsWriter.close();
            } else {
                ops.close();
            }
        }
        // Measured after closing, so the value is the size of the finished, compressed file on
        // disk.
        return outputFile.length();
    }
    
    /**
     * Example: a map with one entry yields "1 class not found: " followed by a line "   <name>
     * used by <referrer>". With more entries the plural wording is used, and the lines follow the
     * map's iteration order.
     */
    private static RequiredClassNotFoundException missingClassesException(Map missingClasses) {
        Iterator iter = missingClasses.keySet().iterator();
        StringBuffer buf = new StringBuffer();
        int missing = missingClasses.size();
        buf.append(missing);
        if (missing > 1){
            buf.append(" classes not found: ");
        }else{
            buf.append(" class not found: ");
        }
        while(iter.hasNext()) {
            buf.append("\n   ");
            String name = (String)iter.next();
            String usedBy = (String)missingClasses.get(name);
            buf.append(name);
            buf.append(" used by ");
            buf.append(usedBy);
        }
        return new RequiredClassNotFoundException(buf.toString());
    }

    private static void writeManifest(OutputStreamWriter opsWriter,
                                      String[] entryPoints)
        throws IOException
    {
	opsWriter.write("Manifest-Version: 1.2\n");
	opsWriter.write("Specification-Title: Java Data Objects Specification\n");
	opsWriter.write("Specification-Version: 1.0.1\n");
	opsWriter.write("Specification-Vendor: Java Data Objects Expert Group\n");
	opsWriter.write("Implementation-Title: FastObjects JDO Runtime\n");
	
        // get version number
        String version;
        try {
            // A VersionException leaves the version as "<unknown>", which then appears both here
            // and in the creator header.
            version = Version.getVersionInfo().getVersionNumberAsString();
        } catch(VersionException ex) {
            // ignore and write <unknown>
            version= "<unknown>";
        }
	opsWriter.write("Implementation-Version: " + version + "\n");
	opsWriter.write("Implementation-Vendor: Poet Software Corporation\n");
        // If the product name cannot be determined, the creator and date headers already written
        // stay, and only the product-name header is omitted.
        try {
            Date date = new Date();
            opsWriter.write("Created-By: FastObjects SDK Toolkit " +
                            version + "\n");
            opsWriter.write("Creation-Date: " + date.toString() + "\n");
            String productName = Product.get().getFullName();
            opsWriter.write("FastObjects-Product-Name: " + 
                            productName + "\n");
        } catch(Product.DetermineException e){
            // ignore
        }
        // Each entry point starts a new line beginning with a space, which the JAR manifest format
        // reads as a continuation of this header. The header therefore holds one comma-separated
        // list; for "A" and "B" the text after the colon is " \n A,\n B\n".
        opsWriter.write("FastObjects-Entry-Points: ");        
        for (int i=0; i< entryPoints.length; i++) {
            opsWriter.write("\n " + entryPoints[i]);
            if (i<entryPoints.length-1) {
                opsWriter.write(",");
            }
        }
        opsWriter.write("\n");
        // Flushing pushes the buffered manifest characters into the manifest entry before any
        // class entry begins. Without it they would be written later, into whichever entry was
        // open by then.
        opsWriter.flush();
    }

    public static class RequiredClassNotFoundException extends Exception {
                
        public RequiredClassNotFoundException(String msg)
        {
            super(msg);
        }
        
    }
}
