/*
 * Runs the bytecode enhancer from the command line. Switches are parsed by digestNextSwitch and
 * checked by preExecute. execute then either processes the listed classes or walks the whole
 * classpath with ClassPathProcessor, and the prefixes decide which of these happens. Each class
 * goes through processClass(ClassFile), which applies the persistence-awareness and persistence
 * builders from AdapterFactory and writes the changed bytecode in place or under the output
 * directory. Unless the shell maintains JDO XML itself, it also writes a per-class .jdo file and a
 * global package.jdo. The fields set by switches, and myUserOptions set in execute, are shared
 * state that processClass reads, so execute must run before any class is processed.
 */
package com.midaza.tools.ptjx.enhance;

import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.PackageMetaData;
import com.midaza.rt.util.context.ParseException;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.jdoxml.JdoXmlFileGenerator;
import com.midaza.tools.ptjx.ClassesCommandShell;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.CompilationMessage;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.PtJxRuntimeException;
import com.midaza.tools.ptjx.enhance.builder.AdapterFactory;
import com.midaza.tools.ptjx.enhance.builder.BuilderException;
import com.midaza.tools.ptjx.enhance.builder.PersistentAwareness;
import com.midaza.tools.ptjx.enhance.builder.PersistentBuilder;
import com.midaza.tools.util.app.ArgumentParsingException;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.InvalidUsageException;
import com.midaza.tools.util.app.MultiCommandShell;
import com.midaza.tools.util.app.PushbackIterator;
import com.midaza.tools.util.bytecode.ClassFile;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.ClassPathVisitorAdapter;
import com.midaza.tools.util.bytecode.InvalidClassFileException;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Adds the enhancer switches to those of EnhanceTools, whose execute runs the registration step
 * after enhancement is done.
 */
public class EnhanceToolJob extends EnhanceTools {

    /**
     * Command name this job answers to; isCmdLineSwitch compares it ignoring case.
     */
    static String SWITCH = "-enhance";
    /**
     * Starts true; -d clears it and -i sets it again, and preExecute rejects any combination where
     * it disagrees with outputDirectory.
     */
    private boolean isInplace = true;
    /**
     * Passed to AdapterFactory.make for every processed class; no switch changes it.
     */
    private String adapterName = "jdo";
    private boolean enableOdmg = false;
    private boolean resolveInsideClone = false;
    /**
     * Set at most once by -d; a second -d is reported as an argument error and ignored.
     */
    private File outputDirectory;
    /**
     * Assigned in execute from the user-options retriever; processClass reads it to find class and
     * package metadata for the .jdo files.
     */
    private GlobalMetaData myUserOptions;
    /**
     * Package prefixes from -p; when not empty, the classpath is always walked in full and only
     * classes whose package starts with one of them are processed.
     */
    private Vector prefixes = new Vector();

    public EnhanceToolJob(ClassesCommandShell envoking, MultiCommandShell envokingCommandShell, CompilationOutputReporter r) {
        super(envoking, envokingCommandShell, r);
    }

    /**
     * Joins the non-null entries, each preceded by "; ", so {"A", null, "B"} gives "; A; B" and an
     * empty array gives "".
     */
    private static String deb(String[] a) {
        String res = "";
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null) {
                res += "; " + a[i];
            }
        }
        return res;
    }

    /**
     * Consumes one switch, plus its value for -p and -d; anything unknown is pushed back so
     * EnhanceTools sees the same token and handles -verbose/-quiet or passes it on to the
     * registration job.
     */
    public void digestNextSwitch(PushbackIterator iter) throws ArgumentParsingException {
        String nextSwitch = iter.next();

        if (nextSwitch.equals("-inplace") || nextSwitch.equals("-i")) {
            isInplace = true;
        } else if (nextSwitch.equals("-prefix") || nextSwitch.equals("-p")) {
            prefixes.add(iter.next());
        } else if (nextSwitch.equals("-odmg") || nextSwitch.equals("-o")) {
                    enableOdmg = true;
        } else if (nextSwitch.equals("-resolveInsideClone")) {
                    resolveInsideClone = true;
        } else if (nextSwitch.equals("-dir") || nextSwitch.equals("-d")) {
            if (iter.hasNext()) {
                if (outputDirectory != null) {
                    envokingCommandShell.errorArgument(nextSwitch + " (only single -d option supported)");
                    return;
                }
                outputDirectory = new File(iter.next());
                isInplace = false;
            } else {
                envokingCommandShell.errorArgument("-d needs directory");
            }
        } else {
            // Pushback is needed because the superclass reads the switch again with its own
            // next().
            iter.pushback();
            super.digestNextSwitch(iter);
        }
    }

    /**
     * Processes each named class in turn; a failure for one class is reported and the loop
     * continues with the next.
     */
    private void execClassByClass(GlobalMetaData md, ClassPath cp, String[] classNames) {
        // loop on individual classes
        for (int i = 0; i < classNames.length; i++) {
            String className = classNames[i];

            // remove the extension.
            if (className.endsWith(".class")) {
                // "a/b/C.class" becomes "a/b/C" before the classpath lookup.
                className = className.substring(0, className.length() - ".class".length());
            }

            // process a class!
            try {
                processClass(md, cp, className);
            } catch (FileNotFoundException ex) {
                // The error names the class as the user typed it, including any ".class" suffix.
                getOutputReporter().report(new CompilationError(MessageTemplate.ENHANCER_CLASS_NOT_FOUND, classNames[i], null, null));
            } catch (IOException ex) {
                getOutputReporter().report(new CompilationError(MessageTemplate.ENHANCER_CLASS_NOT_FOUND, classNames[i], null, null));
            }
        }
    }

    /**
     * The visitor walks every classpath element, skips the output directory, and applies the
     * prefix filter to each class file.
     */
    private void execRecursive(GlobalMetaData md, ClassPath cp) {

        cp.visit(new ClassPathProcessor(md, cp));
    }

    public void execute() {

        // Levels above 3 print the effective options; above 4 they also dump the registration
        // metadata and log timing.
        if (verbose > 3) {
            System.out.println("Debug: envoking enhance with:\n" + "package prefix: " + prefixes() + "\nisInplace " + isInplace + "\nclasspath "
                    + getClassPathString() + "\nclassNames " + deb(getClassNames()) + "\nodmg backward compatiblity: " + enableOdmg
                    + "\nresolve inside clone: " + resolveInsideClone);
        }

        ClassPath cp = envokingClassesShell.getClassPath();
        GlobalMetaData md = envokingClassesShell.getAdmin().getRegistrationInfo();
        // Must be assigned before any processClass call, because the .jdo writing there
        // dereferences it.
        myUserOptions = envokingClassesShell.getUserOptionsRetriever().getGlobalMetaData();

        if (verbose > 4) {
            System.out.println("******************** Enhancer data: ******************* ");
            System.out.println(md.getDump());
        }
        // loop on individual classes
        String[] classNames = getClassNames();
        if (verbose > 4) {
            getOutputReporter().clockTick("Enhancer: Initialization"); // display time...
        }
        // With no prefixes and no class names, the whole classpath is enhanced; with class names,
        // only those are. Once any prefix is given, the class names are ignored and the classpath
        // is walked.
        if (prefixes.size() == 0) {
            // process classes
            if (classNames.length == 0) {
                execRecursive(md, cp);
            } else {
                execClassByClass(md, cp, classNames);
            }
        } else {
            // recursive!!
            execRecursive(md, cp);
        }
        // write a global package.jdo file if needed...
        if (!envokingClassesShell.isJdoXml()) {
            // find the directory where to put it
            File dirForPackageJdo = null;
            // package.jdo goes to the -d directory if there is one, otherwise to the first
            // classpath element that is a directory. If there is none, the parent stays null and
            // the file resolves against the working directory.
            if (outputDirectory != null) {
                dirForPackageJdo = outputDirectory;
            } else {
                // find the first directory in the classpath...
                File[] elems = cp.asFileArray();
                for (int i = 0; i < elems.length && dirForPackageJdo == null; i++) {
                    if (elems[i].isDirectory()) {
                        dirForPackageJdo = elems[i];
                    }
                }
            }
            // write the package.jdo
            try {
                File packageJdo = new File(dirForPackageJdo, "package.jdo");
                JdoXmlFileGenerator generator = new JdoXmlFileGenerator();
                generator.writeGlobalSettingsJdoFile(md, packageJdo);
            } catch (IOException e) {
                getOutputReporter().report(
                        new CompilationError(MessageTemplate.ENHANCER_CANNOT_CREATE_GLOBAL_METADATA_FILE, e.toString(), null, null));
            }
        }

        // Runs after enhancement so the registration step sees the finished classes.
        super.execute(); // common behaviour
    }

    /**
     * Returns the class names given to the invoking classes shell.
     * 
     * @return the list of classes to be processed.
     */
    public String[] getClassNames() {
        return envokingClassesShell.getClassNames();
    }

    /**
     * Returns the classpath given to the invoking classes shell.
     * 
     * @return the classpath as a string.
     */
    public String getClassPathString() {
        return envokingClassesShell.getClassPathString();
    }

    /**
     * Returns the conf. file names given to the invoking classes shell.
     * 
     * @return the list of conf-file locations.
     */
    public String[] getConfFileNames() {
        return envokingClassesShell.getConfFileNames();
    }

    /**
     * Returns true, if the given command switch is handled by this object.
     */
    public boolean isCmdLineSwitch(String a) {
        // "-ENHANCE" and "-enhance" both match.
        return a.equalsIgnoreCase(SWITCH);
    }

    /**
     * Returns true, if we are running with console window or attached to a GUI.
     * 
     * @return true if attached to a GUI, otherwise false.
     */
    public boolean isRunningInsideIDE() {
        return envokingCommandShell.isRunningInsideIDE();
    }

    private File mapClassFileName(File pathToInputFile, String fqn, String classNameOnly) {
        return mapFile(pathToInputFile, fqn, classNameOnly, ".class");
    }

    /**
     * In place, the result sits beside the input file, e.g. ".../x/C.class" maps to ".../x/C.jdo".
     * Otherwise the fully qualified name becomes a path under outputDirectory, e.g. fqn "a.b.C"
     * with dir "out" gives "out/a/b/C.class".
     */
    private File mapFile(File pathToInputFile, String fqn, String classNameOnly, String suffix) {
        File res;
        if (isInplace) {
            res = new File(pathToInputFile.getParentFile(), classNameOnly + suffix);
        } else {
            res = new File(String.valueOf(outputDirectory) + File.separator + fqn.replace('.', File.separatorChar) + suffix);
        }
        return res;
    }

    private File mapXMLFileName(File pathToInputFile, String fqn, String classNameOnly) {
        return mapFile(pathToInputFile, fqn, classNameOnly, ".jdo");
    }

    public void preExecute() throws InvalidUsageException {
        // check command line options
        if (outputDirectory == null ^ isInplace) {
            throw new InvalidUsageException(MessageTemplate.ENHANCE_INPLACE_OR_DIR.getExpandedMessage(null, null, null));
        }
        super.preExecute();
    }

    /**
     * Prefixes each entry with ":", so ["a", "b"] gives ":a:b"; used only for debug output.
     */
    private String prefixes() {
        String res = "";
        for (Iterator iter = prefixes.iterator(); iter.hasNext();) {
            res += ":" + (String) iter.next();
        }
        return res;
    }

    /**
     * Enhances one class file. Failures are turned into compilation errors, so a bad class does
     * not stop the run.
     */
    private void processClass(GlobalMetaData md, ClassPath cp, ClassFile cf) {
        String inputFileName = cf.getFullPath().replace('/', File.separatorChar);
        String fullname = cf.getFullName();
        File targetFile = mapClassFileName(new File(inputFileName), fullname, cf.getClassName());

        // The output directory itself must already exist and be writable; only the package
        // subdirectories below it are created later.
        if (!isInplace && (!outputDirectory.exists() || !outputDirectory.isDirectory() || !outputDirectory.canWrite())) {
            throw new TargetDirectoryNotFound(outputDirectory);
        }

        if (verbose > 2) {
            // tell class name if in verbose mode
            getOutputReporter().report("Processing: " + inputFileName);
        }

        try {

            ClassInfo ci;
            ci = cf.getClassInfo();

            String className = ci.getClassName();

            ci.isInterface();

            // do not enhance user generated met classes or some
            // java base classes, these are marked persistent by the Capable metadata.
            {
                // These classes are never rewritten. The "_pt_meta" and "java/lang/Object" checks
                // use indexOf, so any name containing them is skipped too.
                if (className.indexOf("_pt_meta") >= 0) {
                    return;
                }

                if (className.indexOf("java/lang/Object") >= 0) {
                    return;
                }

                if (className.equals("java/lang/String")) {
                    return;
                }

                if (className.equals("java/util/Date")) {
                    return;
                }

                if (className.equals("com/midaza/jdo/Date")) {
                    return;
                }

                if (className.equals("com/midaza/jdo/Time")) {
                    return;
                }
            }

            String classpackage = "";
            {
                // Turns the internal name into a dotted package, e.g. "a/b/C" gives "a.b" and a
                // default-package class gives "".
                int lastSlash = className.lastIndexOf('/');
                if (lastSlash >= 0) {
                    classpackage = className.substring(0, lastSlash).replace('/', '.'); // as in reflection ...
                }
            }

            // A mismatch between the class's own name and its location on the classpath is
            // reported as an enhancement failure for this class.
            if (!classpackage.equals(cf.getPackageName())) {
                throw new BuilderException("Expected '" + classpackage + "' not '" + cf.getPackageName() + "'");
            }

            // get a special factory!
            AdapterFactory builderFac = AdapterFactory.make(adapterName);
            PersistentBuilder pb = builderFac.makePersistentBuilder();
            PersistentAwareness pa = builderFac.makePersistentAwareness();

            pb.setOutputReporter(getOutputReporter());
            pb.setEnableOdmg(enableOdmg);
            pb.setResolveInsideClone(resolveInsideClone);

            pa.setOutputReporter(getOutputReporter());

            // The error count is taken here so that only errors raised while enhancing this class
            // block its output.
            int errorsAtStart = getOutputReporter().getNumberOfCompilationErrors();

            // Extend the "capable" scheme to all the classes.
            boolean modified;
            // Awareness is applied to every class, the persistence builder only to
            // persistence-capable ones; modified is true if either changed the bytecode.
            modified = pa.enhanceClass(ci, md);
            if (PersistentBuilder.isPc(md, ci.getClassName()))
                modified |= pb.enhanceClass(ci, md);

            // Write the XML jdo file next to the class, with the same basename,
            // but only if the ptjx natively is maintaining the xml files.
            if (!envokingClassesShell.isJdoXml()) {
                // A .jdo file is written only for classes that have user-options metadata, looked
                // up under the dotted name.
                ClassMetaData cmd = myUserOptions.getClassMetaData(className.replace('/', '.'));
                PackageMetaData pmd = null;
                if (cmd != null) {
                    pmd = myUserOptions.getPackageMetaData(cmd.getPackageName());
                }
                if (cmd != null) {
                    writeXmlMetaData(cmd, pmd, mapXMLFileName(new File(inputFileName), fullname, cf.getClassName()));
                }
            }

            // write out manipulated class if there are no compilation
            // errors.
            if (getOutputReporter().getNumberOfCompilationErrors() == errorsAtStart && (!isInplace || modified)) {
                // ensure directory exists
                new File(targetFile.getParent()).mkdirs();

                DataOutputStream dos; // output stream
                // The stream is closed in finally even if serialisation fails; that IOException is
                // then reported by the last catch.
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile), 4096));
                try {
                    ci.out(dos);
                } finally {
                    dos.close();
                }
                if (verbose > 0) {
                    getOutputReporter().report(new CompilationMessage(MessageTemplate.ENHANCER_ENHANCED_FILE, targetFile, null, null));
                }
            }
            if (verbose > 4) {
                // tell time
                getOutputReporter().clockTick(String.valueOf(inputFileName));
            }
        } catch (InvalidClassFileException e) {
            getOutputReporter().report(new CompilationError(MessageTemplate.ENHANCER_CLASS_INVALID_FORMAT, inputFileName, e.getMessage(), null));
        } catch (BuilderException e) {
            getOutputReporter().report(new CompilationError(MessageTemplate.ENHANCER_CLASS_FAILED, inputFileName, e.getMessage(), null));
        } catch (PtJxRuntimeException e) {
            // get the root cause
            Throwable t = e.getNestedException();
            FileLocation location = null;
            if (t instanceof ParseException) {
                ParseException sqp = (ParseException) t;
                location = sqp.getFileLocation();
            }
            getOutputReporter().report(new CompilationError(MessageTemplate.ENHANCER_CLASS_FAILED, inputFileName, t.getMessage(),
                    null, location));
        } catch (IOException e) {
            getOutputReporter().report(e);
        }
    }

    /**
     * Lookup failures propagate so that execClassByClass can report them under the user-supplied
     * name.
     */
    private void processClass(GlobalMetaData md, ClassPath cp, String className) throws FileNotFoundException, IOException {
        // now get the class
        ClassFile cf = cp.getFileByClassName(className);

        processClass(md, cp, cf);

    }

    /**
     * Prints usage message for this tool.
     */
    public void usage() {
        getOutputReporter().report(MessageTemplate.PTJ_USAGE_ENHANCE.getExpandedMessage(null, null, null));
    }

    /**
     * Returns false, so EnhanceTools.execute stays silent when no registration was requested.
     */
    protected boolean wantWarnAboutNoRegistration() {
        return false;
    }

    /**
     * A write failure is reported with the class name and does not stop processing of the class.
     */
    private void writeXmlMetaData(ClassMetaData cmd, PackageMetaData pmd, File f) {
        try {
            JdoXmlFileGenerator generator = new JdoXmlFileGenerator();
            generator.writeClassJdoFile(cmd, pmd, f);
        } catch (IOException e) {
            getOutputReporter()
                    .report(
                            new CompilationError(MessageTemplate.ENHANCER_CANNOT_CREATE_METADATA_FILE, cmd.getName(), e.toString(), null));
        }
    }

    /**
     * Visitor used by execRecursive; it reads the enclosing job's prefixes, isInplace and
     * outputDirectory.
     */
    class ClassPathProcessor extends ClassPathVisitorAdapter {
        private GlobalMetaData config;
        private ClassPath cp;

        public ClassPathProcessor(GlobalMetaData config, ClassPath cp) {
            super();
            this.config = config;
            this.cp = cp;
        }

        private boolean isClassFromOutputDirectory(File element) {
            if (isInplace) {
                return false;
            }
            try {
                // Both paths are canonicalised, so a classpath entry inside the output directory
                // is recognised even when spelled differently, e.g. through "..".
                return element.getCanonicalPath().startsWith(outputDirectory.getCanonicalPath());
            } catch (IOException ex) {
                getOutputReporter().report(ex);
                return false;
            }
        }

        public void onClassFile(ClassFile cf) {
            boolean found = false;
            // A class is selected if its dotted package starts with any prefix, e.g. prefix
            // "com.acme" matches package "com.acme.model".
            for (Iterator iter = prefixes.iterator(); iter.hasNext();) {

                String prefix = (String) iter.next();
                String pkg = cf.getPackageName();
                if (pkg.startsWith(prefix)) {
                    found = true;
                }

            }
            // With no prefixes, every class file found is processed.
            if (prefixes.iterator().hasNext()) {
                if (found) {
                    processClass(config, cp, cf);
                }
            } else {
                processClass(config, cp, cf);
            }
        }

        /**
         * Returning false makes the visitor skip this element, so output written by an earlier run
         * is not enhanced again.
         */
        public boolean onElement(File element) {
            // skip the output directory if non-in-place processing
            return !isClassFromOutputDirectory(element);
        }

        public void onElementEnd() {
        }

        /**
         * A missing classpath entry only produces a warning; the walk continues.
         */
        public void onEntryNotFound(File element, String entryName) {
            getOutputReporter().report(
                    new CompilationWarning(MessageTemplate.PTJ_ENHANCEPATH_ENTRY_NOT_FOUND, element.toString(), entryName, null));
        }

        /**
         * Always descends into every package; filtering happens per class in onClassFile.
         */
        public boolean onPackage(String packageName) {
            return true;
        }

        public void onPackageEnd() {
        }
    }
}
