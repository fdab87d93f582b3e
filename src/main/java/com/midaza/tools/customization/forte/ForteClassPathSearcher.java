/*
 * Collects the jar files that make up a Forte class path and reports each one to a FileSetVisitor.
 * visitClassPath walks three sources in a fixed order: first the class path named after a -cp
 * argument in the optional cfg file, then the jars in the lib directory, then the jars in the
 * modules ext directory. Most problems, such as an unreadable cfg file, a missing directory or a
 * missing -cp value, are passed to the visitor's onException and the walk goes on. A
 * ConfigurationInconsistentException is thrown by this class itself only when a cfg file was given
 * but does not exist.
 */
package com.midaza.tools.customization.forte;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.rt.util.misc.StringHelper;
import com.midaza.tools.customization.ConfigurationInconsistentException;
import com.midaza.tools.customization.PatchableAsciiFile;
import com.midaza.tools.customization.misc.FileSetVisitor;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Holds the three sources it was built with and keeps no other state, so visitClassPath can be
 * called more than once with different visitors.
 */
public class ForteClassPathSearcher {
    
    private File forteLibDir;
    private File forteModulesExtDir;
    /**
     * May be null, in which case the cfg step is skipped and only the two directories are
     * searched.
     */
    private File forteCfg;
    
    public ForteClassPathSearcher(
                File forteLibDir, 
                File forteModulesExtDir, 
                File cfgFile) {
        this.forteLibDir = forteLibDir;
        this.forteModulesExtDir = forteModulesExtDir;
        this.forteCfg = cfgFile;
    }
    
    /**
     * Takes the lib directory, the modules ext directory and the cfg file, in that order, and
     * prints each reported file with its location; exceptions are printed and then ignored.
     */
    public static void main(String[] args)
                throws ConfigurationInconsistentException {
        new ForteClassPathSearcher(
                    new File(args[0]), 
                    new File(args[1]), 
                    new File(args[2]))
                .visitClassPath(
                    new FileSetVisitor() {
                        public void onException(Exception e) {
                            System.out.println("ignoring FileSetVisitor(): " 
                                + e.toString());
                        }
                        
                        public void onFile(File f, FileLocation loc) {
                            System.out.println(">>>" 
                                + loc 
                                + ": "
                                + FileHelper.getNicePath(f));
                        }
                    }
                );
    }
    
    /**
     * Only the first entry of the cfg file's string list is read, turned into an argument array
     * and scanned for -cp.
     */
    private void visitCfgFile(final FileSetVisitor visitor) 
                throws ConfigurationInconsistentException {
        if (forteCfg != null) {
            // A named but missing cfg file is treated as a configuration error rather than passed
            // to the visitor, so it aborts the whole walk.
            if (!forteCfg.exists()) {
                throw new ConfigurationInconsistentException(
                    "Forte cfg file '"
                    + forteCfg
                    + "' does not exist."
                );
            }
            PatchableAsciiFile cfg 
                = new PatchableAsciiFile(forteCfg);
            List l;
            try {
                l = cfg.getStringList();
            } catch (IOException e) {
                // A read failure is handed to the visitor and ends the cfg step, but
                // visitClassPath still goes on to the two directories.
                visitor.onException(e);
                return;
            }
            String[] cfgArgs 
                = StringHelper.stringToArray((String) l.get(0));
            for (int argIndex = 0; argIndex < cfgArgs.length; argIndex++) {
                String s = cfgArgs[argIndex];
                // Any argument that begins with -cp triggers this branch, not only an exact match.
                if (s.startsWith("-cp")) {
                    // the class path follows as the next argument
                    if (argIndex + 1 < cfgArgs.length) {
                        File[] files 
                            = FileHelper.parseFiles(cfgArgs[argIndex + 1]);
                        for (int i = 0; i < files.length; i++) {
                            // Every class-path entry is reported with a location inside the cfg
                            // file, unlike directory jars, which get a null location.
                            visitor.onFile(
                                FileHelper.
                                    getRelativeOrAbsoluteFile(
                                        forteCfg, 
                                        files[i].getPath()
                                    ),
                                new LocalFileLocation(forteCfg, 1, -1));
                        }
                    } else {
                        visitor.onException(
                            new Exception(
                                "Missing argument after '-cp' in file "
                                + cfg.getFile()
                            )
                        );
                    }
                }
            }
        }
    }
    
    /**
     * The cfg entries are reported before the lib jars, and the lib jars before the ext jars, so a
     * visitor that throws stops at the first match in that order.
     */
    public void visitClassPath(final FileSetVisitor visitor) 
                throws ConfigurationInconsistentException {
        visitCfgFile(visitor);
        visitDir(forteLibDir, visitor);
        visitDir(forteModulesExtDir, visitor);
    }
    
    private static void visitDir(
                File dir, 
                final FileSetVisitor visitor) 
                throws ConfigurationInconsistentException {
        // A missing or non-directory path is reported to the visitor and skipped instead of
        // thrown, so one absent directory does not hide the others.
        if (!dir.exists()) {
            visitor.onException(
                new IOException(dir + " does not exist.")
            );
            return;
        }
        if (!dir.isDirectory()) {
            visitor.onException(
                new IOException(dir + " is not a directory.")
            );
            return;
        }
        String[] names = dir.list();
        for (int i = 0; i < names.length; i++) {
            // The suffix test is case-sensitive: "a.jar" is reported, but "a.JAR" is not, and
            // nothing below this directory is searched.
            if (names[i].endsWith(".jar")) {
                visitor.onFile(
                    new File(dir, names[i]), 
                    null
                );
            }
        }
    }
        
}
