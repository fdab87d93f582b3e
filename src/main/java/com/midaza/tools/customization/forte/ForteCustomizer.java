/*
 * Installs and removes the SDK integration jar for a Forte IDE installation. The Forte directory
 * is found by trying a fixed list of registry keys in order and using the first one that has a
 * value. add copies the jar named by the product from the lib folder of the FastObjects
 * installation into the Forte modules directory, and remove deletes it from there. checkadd should
 * run before add: it requires the modules directory to exist, then scans the Forte class path with
 * ForteClassPathSearcher and throws ManuallyInstalledException if a jar with a known earlier link
 * or SDK name is already on it.
 */
package com.midaza.tools.customization.forte;

import com.midaza.product.Product;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.customization.ConfigurationInconsistentException;
import com.midaza.tools.customization.Customizer;
import com.midaza.tools.customization.ManuallyInstalledException;
import com.midaza.tools.customization.PatchableFile;
import com.midaza.tools.customization.misc.FileSetVisitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ForteCustomizer extends Customizer {
    
    static final boolean DEBUG =  false;
    
    // registry locations of Forte installations
    static private final String REG_PATH_PREFIX 
        = "HKEY_LOCAL_MACHINE" + "\\"
          + "SOFTWARE" + "\\"
          + "Sun Microsystems" + "\\"
          + "Forte(tm) for Java(tm), ";
    
    static private final String REG_KEY_PATH = "PATH";
    static private final String REG_KEY_PATH_LC = "path";
    
    /**
     * The order decides which installation wins when several exist: the first key with a value is
     * used, so the edition 4 entries come before 3.0, 2 and the NetBeans keys. Most edition 4
     * paths appear twice, once for the "PATH" value name and once for "path".
     */
    static private final RegKey[] regKeys = new RegKey[] {
        new RegKey(
            REG_PATH_PREFIX + "Enterprise Edition" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Enterprise Edition" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "ee" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "ee" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "Mobile Edition" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Mobile Edition" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "me" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "me" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "Community Edition" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Community Edition" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "ce" + "\\" + "4",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "ce" + "\\" + "4",
            REG_KEY_PATH_LC),
        new RegKey(
            REG_PATH_PREFIX + "Enterprise Edition" + "\\" + "3.0",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Community Edition" + "\\" + "3.0",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Internet Edition" + "\\" + "2",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Community Edition" + "\\" + "2",
            REG_KEY_PATH),
        new RegKey(
            REG_PATH_PREFIX + "Internet Edition" + "\\" + "2, beta",
            REG_KEY_PATH),
        new RegKey(
            "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\Forte for Java" + ", IE",
            REG_KEY_PATH),
        new RegKey(
            "HKEY_LOCAL_MACHINE\\NetBeans\\3.4",
            REG_KEY_PATH_LC),
        new RegKey(
            "HKEY_LOCAL_MACHINE\\NetBeans\\3.5",
            REG_KEY_PATH_LC),
    };
    
    /**
     * Pairs a registry key path with the name of the value read under it.
     */
    private static class RegKey {
        String path;
        String key;
        RegKey(String path, String key) {
            this.path = path;
            this.key = key;
        }
    }
    
    /**
     * Returned by getKeyPrefix.
     */
    static private final String KEY_PREFIX = "forte";
        
    /** 
     * Creates a new instance of ForteCustomizer 
     */
    public ForteCustomizer() {
    }
    
    /**
     * Copies the SDK integration jar into Forte modules 
     * directory.
     * @return the result of copying the jar file
     * @throws java.io.IOException
     * @throws ConfigurationInconsistentException
     */
    public boolean add() 
            throws IOException, ConfigurationInconsistentException {
        return addIntegrationJar(poetProduct.getSdkJarName());
    }
    
    private boolean addIntegrationJar(String jarName) 
            throws IOException, ConfigurationInconsistentException {
        // Unlike checkadd, this does not test whether the modules directory exists before copying.
        return copyJar(getForteModulesDir(), jarName);
    }
    
    /**
     * The modules directory is passed as the lib directory and modules/ext as the ext directory,
     * so the jars in both folders and the cfg class path are scanned.
     */
    private void checkForManualInstallation() 
            throws ConfigurationInconsistentException {
        File forteModulesDir = getForteModulesDir();
        File binDir = new File(getLocationDir(), "bin");
        // ide.cfg is preferred, and forte4j.cfg is used only when it is absent. If neither exists,
        // the cfg is set to null, so the searcher never throws for a missing cfg here.
        File forteCfg = new File(binDir, "ide.cfg");
        if (!forteCfg.exists()) {
            forteCfg = new File(binDir, "forte4j.cfg");
        }
        if (!forteCfg.exists()) {
            forteCfg = null;
        }
        new ForteClassPathSearcher(
                forteModulesDir,
                new File(
                    forteModulesDir, 
                    "ext"),
                forteCfg)
            .visitClassPath(
                new FileSetVisitor() {
                    // Names are compared with File.getName, so only the last path part must match
                    // exactly, with case, anywhere on the scanned class path.
                    private List formerLinkNames 
                        = Arrays.asList(new String[] {"PoetForte.jar", "POET6_Forte20.jar"});
                    private List formerSdkNames 
                        = Arrays.asList(new String[] {"POET6ODMG3JC_SDK.jar"});
                    public void onException(Exception e) {
                        // ignore everything, such as a missing dir etc.
                    }
                    public void onFile(File f, FileLocation loc) 
                            throws ManuallyInstalledException {
                        // Throwing from onFile stops the walk at the first match, so only one
                        // manual installation is ever reported.
                        if (formerLinkNames.contains(f.getName())) {
                            throw new ManuallyInstalledException(
                                "Poet ForteLink found",
                                f,
                                loc);
                        }
                        if (formerSdkNames.contains(f.getName())) {
                            throw new ManuallyInstalledException(
                                "Poet SDK found",
                                f,
                                loc);
                        }
                    }
                }
            );
    }
        
    /**
     * Checks prerequisites, i.e., whether product directories are defined etc.
     * @throws IOException
     * @throws ConfigurationInconsistentException
     */
    public void checkadd() 
                throws IOException, ConfigurationInconsistentException {
        // Fails early when the Forte location is unset or has no modules folder, before scanning
        // for earlier manual installs.
        File forteModulesDir = getForteModulesDir();
        if (!forteModulesDir.exists()) {
            throw new ConfigurationInconsistentException(
                "The directory '"
                + forteModulesDir
                + "' does not exist in the specified Forte installation directory."
            );
        }
        checkForManualInstallation();
    }
        
    private boolean copyJar(File destDir, String jarName) 
            throws IOException, ConfigurationInconsistentException {
        // The source is <poetInstDir>/lib/<jarName> and the target has the same file name in
        // destDir; the boolean from PatchableFile.copyFile is returned as is.
        File libDir = getLibDir();
        File jarFile = new File(libDir, jarName);
        return PatchableFile.copyFile(
            new FileInputStream(jarFile),
            new File(destDir, jarName));
    }
    
    public String getComponentFullName() {
        return "FastObjects ForteLink for Forte(TM) for Java(TM)";
    }
    
    private File getForteModulesDir() 
            throws ConfigurationInconsistentException {
        // Only builds <location>/modules and does not check that it exists; throws if no Forte
        // location is set.
        File dir = getLocationDir();
        if (dir == null) {
            throw new ConfigurationInconsistentException(
                "Missing Forte installation directory.");
        }
        return new File(dir, "modules");
    }
    
    public String getKeyPrefix() {
        return KEY_PREFIX;
    }
    
    private File getLibDir()
            throws ConfigurationInconsistentException {
        // Throws instead of returning a path when no FastObjects installation directory is set, so
        // copyJar fails before opening any file.
        if (poetInstDir != null) {
            return new File(poetInstDir, "lib");
        } else {
            throw new ConfigurationInconsistentException(
                "Missing FastObjects installation directory.");
        }
    }
        
    public String getShortName() {
        return "Forte";
    }
        
    /**
     * Takes the Forte directory and the FastObjects directory as arguments, uses Product.get() as
     * the product, then runs the manual-install check and add in that order.
     */
    public static void main(String[] args) throws Exception {
        ForteCustomizer fc = new ForteCustomizer();
        fc.setLocationDir(new File(args[0]));
        fc.setPoetInstDir(new File(args[1]));
        System.out.println(Product.get());
        fc.setPoetProduct(Product.get());
        fc.checkForManualInstallation();
        fc.add();
    }
        
    /**
     * Removes the Poet SDK integration jar file
     * @return true if the jar file was removed
     * @throws java.io.IOException
     * @throws ConfigurationInconsistentException
     */
    public boolean remove() 
            throws IOException, ConfigurationInconsistentException {
        return removeIntegrationJar(poetProduct.getSdkJarName());
    }
    
    private boolean removeIntegrationJar(String jarName) 
            throws IOException, ConfigurationInconsistentException {
        // File.delete returns false both when the jar is not there and when deleting it fails, so
        // remove cannot tell these apart.
        return new File(getForteModulesDir(), jarName).delete();
    }
    
    protected File tryFindLocationDir() {
        String loc = null;
        // The loop stops at the first key that gives a value, so later keys are never read once an
        // installation is found; null is returned only when all of them fail.
        for (int i = 0; i < regKeys.length && loc == null; i++) {
            loc = findKeyInRegistry(regKeys[i].path, regKeys[i].key);
        }
        if (loc == null) {
            return null;
        } else {
            return new File(loc);
        }
    }
}
