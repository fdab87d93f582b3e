/*
 * Collects the PtjCompiler instances of one build into a single batch and runs the PTJX tool once
 * for all of them. add() is called once per compiler: it sorts the compiler's file into JDO or
 * configuration files, gathers its enhance path, and copies its option values into fields, so the
 * last compiler added decides the options. start() turns this gathered state into one
 * space-separated command line, optionally redirects System.out and System.err into dumpers while
 * debugging, and calls Main.ideMain with a ConfigurableRegistrationInteraction. It then reports
 * the warning and error counts to the loader's output writer.
 */
package com.midaza.tools.ide.forte;

import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.ide.CommitChangesRegistrationInteraction;
import com.midaza.tools.ide.ConfigurableRegistrationInteraction;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ptjx.Main;
import com.midaza.tools.util.app.SystemExitException;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.openide.TopManager;
import org.openide.compiler.CompilerGroup;
import org.openide.execution.NbClassPath;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.NbBundle;

/**
 * Eine CompilerGroup sammelt die PtjCompiler-Objekte und uebergibt die
 * eigentliche Arbeit in einem einzigen Aufruf an das PTJX-TOOL. Objekte vom
 * Typ PtjCompiler koennen nur von PtjCompilerGroup Objekten behandelt werden.
 */
public class PtjCompilerGroup extends CompilerGroup {
        /**
         * Replacement streams that stand in for System.out and System.err only while a debug run
         * of the tool is in progress; start() creates new ones for each debug run.
         */
        private PrintStream outDumper;
        private PrintStream errDumper;
        
        /**
         * Original System streams, saved before the redirect so the finally block of start() can
         * put them back.
         */
        private PrintStream oldOut;
        private PrintStream oldErr;
        
        /**
         * Enhance paths of all added compilers; a set, so a path shared by several compilers is
         * passed only once in -enhancepath.
         */
        private HashSet enhancePathes = new HashSet();
        /**
         * Written after a leading "-" into the command line, and the value "update" also sets
         * isUpdate for the interaction.
         */
        private String registerMethod; // update or create
        private String extraOptions; // additional command line options
        private File workingDir;
        private String mySchema;
        private String myDatabase;
        private boolean doEnhance;
        private boolean doRegister;
        private boolean debug;
        /**
         * Files whose DataObject is a JdoFileDataObject; a set, so the same file added twice is
         * kept once.
         */
        private Collection jdoFiles = new HashSet();
        /**
         * Files whose DataObject is a ConfFileDataObject, kept in insertion order; start() joins
         * them into the -conf argument.
         */
        private Collection optFiles = new ArrayList(3);
        /**
         * These three values are passed unchanged to the ConfigurableRegistrationInteraction
         * constructor.
         */
        private int createAfterUpdateFails;
        private int updateAfterCreateFails;
        private int commitModification;

        /**
         * Registers one compiler. If the cast to PtjCompiler or the DataObject lookup fails, the
         * exception is shown through the TopManager and this compiler is skipped without changing
         * any field.
         */
        public void add(org.openide.compiler.Compiler c)
                throws IllegalArgumentException {

                try {
                        PtjCompiler ptjC = (PtjCompiler) c;
                        FileObject tempFile = ptjC.getFileObject0();
                        DataObject dob = DataObject.find(tempFile);
                        // A file that is neither kind goes into neither collection, but its
                        // compiler's settings below are still copied.
                        if (dob instanceof JdoFileDataObject)
                                jdoFiles.add(tempFile);
                        else if (dob instanceof ConfFileDataObject)
                                optFiles.add(tempFile);

                        // Each call overwrites these single-valued settings, so with several
                        // compilers only the values of the last one added reach the tool.
                        debug = ptjC.debug;
                        doEnhance = ptjC.doEnhance;
                        doRegister = ptjC.doRegister;
                        registerMethod = ptjC.getRegisterMethod();
                        extraOptions = ptjC.getExtraOptions();
                        workingDir = ptjC.getWorkingDir();
                        mySchema = ptjC.getSchema();
                        myDatabase = ptjC.getDatabase();
                        enhancePathes.add(ptjC.getEnhancePath());
                        createAfterUpdateFails = ptjC.getCreateAfterUpdateFails();
                        updateAfterCreateFails = ptjC.getUpdateAfterCreateFails();
                        commitModification = ptjC
                                        .getCommitModification();

                        if (debug) {
                                System.out
                                                .println("PtjCompilerGroup.add() added compiler for: "
                                                + tempFile);

                        }
                } catch (ClassCastException e) {
                        TopManager.getDefault().notifyException(e);
                } catch (DataObjectNotFoundException e) {
                        TopManager.getDefault().notifyException(e);
                }
        }

        /**
         * PrintStream whose bytes go to an OutputDumper with the given name and error flag;
         * start() builds one for stdout and one for stderr.
         */
        private static class PrintDumper extends PrintStream{
                private final PtjCompilerGroup group;

                public PrintDumper(PtjCompilerGroup group, String name, boolean isErr){
                        super(new OutputDumper(name, isErr));
                        this.group = group;
                }
        }        

        /**
         * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so
         * callers need no checked-exception handling.
         */
        static Class classForName(String className) {
                try {
                        return Class.forName(className);
                } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                }
        }

        /**
         * Class used to look up the resource bundle; filled on first use by the conditional
         * expressions in start() and reused after that.
         */
        static Class groupClass;

        /**
         * Builds and runs a single PTJX invocation for everything added. Returns false when
         * neither enhance nor register is requested, or when the interaction counts at least one
         * compilation error; otherwise it returns true.
         */
        public boolean start() {
                JdoFileDataLoader.reset();

                if (debug) {
                        System.out.println("PtjCompilerGroup.start(): ");
                        System.out.println("PtjCompilerGroup: optFiles: " + optFiles);
                        System.out.println("PtjCompilerGroup: jdoFiles: " + jdoFiles);
                }

                // Example: conf files /a/x.conf and /b/y.conf give "/a/x.conf;/b/y.conf". Entries
                // for which NbClassPath.toFile returns null are left out of the string.
                String conf = "";
                // Extrahiere alle Config-Files, damit man sie auf einmal dem PTJX-TOOL per
                // -conf uebergeben kann
                for (Iterator it = optFiles.iterator(); it.hasNext();) {
                        File confFile = null;
                        FileObject confFO = (FileObject) it.next();

                        confFile = NbClassPath.toFile(confFO);

                        if (confFile != null) {
                                conf = conf + confFile.toString();
                                if (it.hasNext())
                                        conf = conf + ";";
                        }
                }

                if (debug) {
                        System.out.println("PtjCompilerGroup.start(): ");
                        System.out.println("PtjCompilerGroup: conf: " + conf);
                }

                // With nothing to do, a localized warning is written, the output window is
                // selected, and the method returns before the tool is ever called.
                if (!doEnhance && !doRegister) {
                        ((PrintWriter) JdoFileDataLoader.outp)
                                .println(NbBundle.getBundle(
                                                (groupClass != null) ? groupClass
                                                        : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                                        .getString("WARN_enhanceAndRegisterAreFalse"));
                        JdoFileDataLoader.inOut.select();
                        return false;
                }

                String argumentString = "";

                /*
                 * Alle Argumente, durch Leerzeichen getrennt.
                 */

                if (doEnhance) {
                        // Example: enhance and register with method "update" give "-enhance
                        // -inplace -update ", and the enhance paths are appended after that.
                        argumentString = argumentString + "-enhance -inplace";
                }
                if (doRegister) {
                        if (!doEnhance)
                                argumentString = argumentString + "-register";
                        argumentString = argumentString + " -" + registerMethod + " ";
                }

                // Spaces and tabs in paths are protected here because StringHelper.stringToArray
                // later splits the whole command line into separate arguments.
                char[] specialCharacters = { ' ', '\t'};
                StringBuffer preparedEnhancePaths = new StringBuffer();
                for (Iterator i = enhancePathes.iterator(); i.hasNext();) {
                        preparedEnhancePaths.append(StringHelper.protectWhitespaces((String) i
                                        .next(), specialCharacters));
                        if (i.hasNext())
                                preparedEnhancePaths.append(';');
                }

                // Example: paths "/p one" and "/q" give " -enhancepath " followed by the protected
                // "/p one", a ";" and "/q".
                argumentString = argumentString + " -enhancepath " + preparedEnhancePaths.toString();
                 
                // Conf extra hier, weil konditional
                if (!"".equals(conf)) {
                        conf = StringHelper.protectWhitespaces(conf, specialCharacters);
                        argumentString = argumentString + " -conf " + conf;
                }

                // Appended without whitespace protection, so each word of the extra options ends
                // up as its own argument after the split.
                if (extraOptions != null)
                        argumentString = argumentString + " " + extraOptions;

                if (workingDir != null) {
                        String quotedDir = StringHelper.protectWhitespaces(workingDir
                                        .getAbsolutePath(), specialCharacters);
                        argumentString = argumentString + " -workingDir " + quotedDir;
                }

                // Schema and database are added only when they are non-null and non-empty, and
                // unlike the paths they are not whitespace-protected.
                if (mySchema != null && !"".equals(mySchema)) {
                        argumentString = argumentString + " -schema " + mySchema;
                }

                if (myDatabase != null && !"".equals(myDatabase)) {
                        argumentString = argumentString + " -database " + myDatabase;
                }

                // Both hide flags are appended on every run, whatever the other settings are.
                argumentString = argumentString + " -hideDefaultConfFile";
                argumentString = argumentString + " -hideDefaultOptionFile";

                // From here on the tool sees only this array, so every option has to be in
                // argumentString by this point.
                String[] argumentPointer = StringHelper
                                .stringToArray(argumentString);

                // In debug mode the full command line is echoed to the output window, one space
                // after each argument.
                if (debug) {
                        ((PrintWriter) JdoFileDataLoader.outp)
                                        .println("Configuration files: " + conf);
                        ((PrintWriter) JdoFileDataLoader.outp).print("Now calling: " + "ptj ");
                        for (int i = 0; i < argumentPointer.length; i++) {
                                ((PrintWriter) JdoFileDataLoader.outp).print(argumentPointer[i]
                                                + " ");
                        }
                        ((PrintWriter) JdoFileDataLoader.outp).print("\n");
                }

                CommitChangesRegistrationInteraction interaction;
                boolean isUpdate;

                // Any method other than "update", including "create", makes the interaction treat
                // the run as a create.
                if (registerMethod.equals("update")) {
        isUpdate = true;
                } else {
        isUpdate = false;
                }

                // The output window takes focus before the run, so the tool's messages become
                // visible as they appear.
                JdoFileDataLoader.inOut.setFocusTaken(true);
                JdoFileDataLoader.inOut.select();

                // In debug mode everything the tool prints to System.out and System.err goes into
                // the dumpers; the old streams are stored first so they can be restored.
                if (debug) {
                        outDumper = new PrintDumper(this, "StdOut", false);
                        errDumper = new PrintDumper(this, "StdErr", true);
                        oldOut = System.out;
                        oldErr = System.err;
                        System.setOut(outDumper);
                        System.setErr(errDumper);
                }
                
                CompilationWindowCollector cwc = JdoFileDataLoader.outputReporter;
                // Verbose tool messages go to the loader's writer, at level 5 in debug mode and at
                // level 0 otherwise.
                VerbosePrinter.get().setWriter(JdoFileDataLoader.outp);
                if (debug)
                        VerbosePrinter.get().setCurrentLevel(5);
                else
                        VerbosePrinter.get().setCurrentLevel(0);
                // The interaction receives the output collector, the update/create choice and the
                // three fallback and commit settings copied in add().
                interaction = new ConfigurableRegistrationInteraction(cwc,
                                isUpdate, createAfterUpdateFails, updateAfterCreateFails,
                                commitModification);
                // The GUI factory is set before the tool starts, because the interaction may need
                // dialogs during registration.
                interaction.setGuiFactory(new ForteGUIElementFactory());

                
                
                
                try {
                        // Runs the tool inside this JVM with the prepared arguments; its errors
                        // and warnings are counted by the interaction, and those counts decide the
                        // result below.
                        Main.ideMain(argumentPointer, interaction);
                } catch (UnsatisfiedLinkError ule) {
                        // A missing native library, like any other Exception, is passed to the
                        // interaction as an error message instead of propagating out of start().
                        interaction.error(ule.toString());
                } catch (SystemExitException see) {
                        // Das PTJX-TOOL beendet sich normal ueber diese Exception.
                } catch (Exception anE) {
                        interaction.error(anE.toString());
                } finally {
                        // Flushing before the restore sends output that is still buffered to the
                        // dumpers instead of the original streams; the restore runs whether the
                        // tool ended normally or threw.
                        System.out.flush();
                        System.err.flush();
                        if (debug) {
                                System.setOut(oldOut);
                                System.setErr(oldErr);
                        }
                }


                boolean result;

                // The summary is built from three bundle pieces with the warning count after the
                // first and the error count after the second, for example piece 1, "2", piece 2,
                // "1", piece 3.
                if (interaction.getNumberOfCompilationErrors() > 0) {
        result = false;

        ((PrintWriter) JdoFileDataLoader.outp)
                .println(NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_CanceledEnhancing_1")
                + interaction.getNumberOfCompilationWarnings()
                + NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_CanceledEnhancing_2")
                + interaction.getNumberOfCompilationErrors()
                + NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_CanceledEnhancing_3"));

                        ((PrintWriter) JdoFileDataLoader.outp).flush();

                }
                else {
        // Success uses the same three-part layout as the failure message, but with the
        // MSG_FinishedEnhancing texts.
        result = true;
        ((PrintWriter) JdoFileDataLoader.outp).println(NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_FinishedEnhancing_1")
                + interaction.getNumberOfCompilationWarnings()
                + NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_FinishedEnhancing_2")
                + interaction.getNumberOfCompilationErrors()
                + NbBundle
                .getBundle(
                                   (groupClass != null) ? groupClass
                                   : (groupClass = classForName("com.midaza.tools.ide.forte.PtjCompilerGroup")))
                .getString("MSG_FinishedEnhancing_3"));
                }

                // False here means the tool reported errors; the earlier false return means it
                // never ran.
                return result;
        }
}
