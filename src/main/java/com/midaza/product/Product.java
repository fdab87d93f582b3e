package com.midaza.product;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Describes the product edition in use: its names, the jars it installs, the deployable
 * components it offers, and the features that the runtime and the tools switch on or off for it.
 * <p>
 * There are three editions, told apart by their short name:
 * <ul>
 * <li><b>j2</b>: embedded and pure Java, on the storage engine with the internal name "navajo".
 *     It has no dictionary. URL scheme j2.</li>
 * <li><b>e7</b>: embedded, with a dictionary and the native kernel (internal name "poet").
 *     URL scheme e7.</li>
 * <li><b>t7</b>: client/server, with a dictionary and the native kernel (internal name "poet").
 *     This edition is the subclass {@link com.midaza.product.t7.T7Product}.</li>
 * </ul>
 * <b>How an edition is chosen.</b> The edition is chosen once per JVM, on the first call of
 * {@link #get()} or {@link #getOrGuessProduct()}; both follow the same rule:
 * <ol>
 * <li>If the system property <code>com.midaza.product</code> is set, its value is the short name
 *     of the edition: <code>j2</code>, <code>e7</code> or <code>t7</code>, for example
 *     <code>java -Dcom.midaza.product=e7 ...</code>. Any other value throws a
 *     {@link DetermineException}.</li>
 * <li>Otherwise the class path is inspected: the first entry of <code>java.class.path</code>
 *     whose file name is the SDK jar of an edition ({@link #getSdkJarName()}, for example
 *     <code>e7JC_SDK.jar</code>) chooses that edition.</li>
 * <li>Otherwise the embedded edition j2 is chosen.</li>
 * </ol>
 * The choice then stays for the life of the JVM.
 */
public class Product
{
    /**
     * The system property that names the edition by its short name.
     */
    public static final String PRODUCT_PROPERTY = "com.midaza.product";

    private static final String NAVAJO = "navajo";
    private static final String POET = "poet";

    /**
     * Loaded by name, so that only a jar that contains the t7 classes (see
     * component/common/T7SDK) needs this class.
     */
    private static final String T7_CLASS_NAME = "com.midaza.product.t7.T7Product";

    /**
     * The deployable components of every edition. They are loaded by name: a static reference
     * here would pull each component, and all it depends on, into every jar that the deploy tool
     * builds, since the runtime itself refers to this class.
     */
    private static final String[] COMPONENT_CLASS_NAMES =
    {
        "com.midaza.product.component.common.Generic"
    };

    /**
     * Those of j2, whose runtime jar also needs the runtime core (component/common/CoreJ2).
     */
    private static final String[] NAVAJO_COMPONENT_CLASS_NAMES =
    {
        "com.midaza.product.component.common.Generic",
        "com.midaza.product.component.common.CoreJ2"
    };

    private static Product current;

    /**
     * Whether transactions of the embedded engine may run in parallel; read by
     * {@link #parallelTransactions()}. It starts false, and a tool may set it before the first
     * transaction begins.
     */
    public boolean parallel;

    private final String shortName;
    private final String internalName;
    private Deployable[] deployables;

    /**
     * @param shortName the short name of the edition, also its URL scheme: j2, e7 or t7.
     * @param internalName "navajo" for the pure Java engine, "poet" for the native kernel.
     */
    protected Product(String shortName, String internalName)
    {
        this.shortName = shortName;
        this.internalName = internalName;
    }

    /**
     * Returns the edition in use, choosing it on the first call as described above.
     *
     * @throws DetermineException if the system property names no edition, or names t7 and the
     *         t7 classes are not on the class path.
     */
    public static synchronized Product get()
    {
        if (current == null)
        {
            current = determine();
        }
        return current;
    }

    /**
     * Returns the same edition as {@link #get()}. The tools call it where only a best guess is
     * needed, for example to find the user directory; the guess from the class path is part of
     * the rule that get() follows.
     *
     * @throws DetermineException as get() does.
     */
    public static Product getOrGuessProduct() throws DetermineException
    {
        return get();
    }

    private static Product determine()
    {
        String name = System.getProperty(PRODUCT_PROPERTY);
        if (name == null)
        {
            name = findSdkJarOnClassPath();
        }
        if (name == null)
        {
            name = "j2";
        }
        return make(name);
    }

    /**
     * Returns the short name of the edition whose SDK jar is the first such entry of the class
     * path, or null if there is none.
     */
    private static String findSdkJarOnClassPath()
    {
        String[] shortNames = { "j2", "e7", "t7" };
        StringTokenizer st = new StringTokenizer(
            System.getProperty("java.class.path", ""), File.pathSeparator);
        while (st.hasMoreTokens())
        {
            String fileName = new File(st.nextToken()).getName();
            for (int i = 0; i < shortNames.length; i++)
            {
                if (fileName.equals(sdkJarName(shortNames[i])))
                {
                    return shortNames[i];
                }
            }
        }
        return null;
    }

    private static Product make(String shortName)
    {
        if (shortName.equals("j2"))
        {
            return new Product("j2", NAVAJO);
        }
        if (shortName.equals("e7"))
        {
            return new Product("e7", POET);
        }
        if (shortName.equals("t7"))
        {
            try
            {
                return (Product)Class.forName(T7_CLASS_NAME).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException ex)
            {
                throw new DetermineException("The product t7 is not installed: " + ex);
            }
        }
        throw new DetermineException("Unknown product '" + shortName + "' in system property "
            + PRODUCT_PROPERTY + "; expected j2, e7 or t7.");
    }

    private static String sdkJarName(String shortName)
    {
        return shortName + "JC_SDK.jar";
    }

    private boolean isNavajo()
    {
        return internalName.equals(NAVAJO);
    }

    // ------------------------------------------------------------------------
    // names
    // ------------------------------------------------------------------------

    /**
     * The short name, which is also the URL scheme: j2, e7 or t7.
     */
    public String getShortName()
    {
        return shortName;
    }

    /**
     * The name shown to users, for example "the product j2".
     */
    public String getFullName()
    {
        return "the product " + shortName;
    }

    /**
     * "navajo" or "poet". The registration tool loads
     * com.midaza.tools.registration.adapter.&lt;internal name&gt;.RegistrationAdapter.
     */
    public String getInternalName()
    {
        return internalName;
    }

    /**
     * The name of the default backend, as accepted by tools.ptj.configuration.Backend.get:
     * "navajo" or "poet".
     */
    public String getBackendName()
    {
        return internalName;
    }

    /**
     * Text added to the copyright line of the tools; empty when there is none.
     */
    public String additionalCopyright()
    {
        return "";
    }

    public String toString()
    {
        return getFullName();
    }

    // ------------------------------------------------------------------------
    // installation
    // ------------------------------------------------------------------------

    /**
     * The SDK jar in {@link #getLibDir(File)}, for example "j2JC_SDK.jar".
     */
    public String getSdkJarName()
    {
        return sdkJarName(shortName);
    }

    /**
     * The jars, without ".jar", that the SDK needs beside the SDK jar in the same directory.
     */
    public String[] getAdditionalJarNames()
    {
        return new String[] { "jdo", "jta", "odmg" };
    }

    /**
     * The jars, with ".jar", in {@link #getRuntimeLibDir(File)} that a JDO application needs.
     */
    public String[] getJDORuntimeJarNames()
    {
        return new String[] { getRuntimeJarName(), "jdo.jar", "jta.jar" };
    }

    /**
     * The jars, with ".jar", in {@link #getRuntimeLibDir(File)} that an ODMG application needs.
     */
    public String[] getODMGRuntimeJarNames()
    {
        return new String[] { getRuntimeJarName(), "jdo.jar", "jta.jar", "odmg.jar" };
    }

    private String getRuntimeJarName()
    {
        return shortName + "JC_RT.jar";
    }

    /**
     * The directory of the SDK jars: &lt;installation directory&gt;/lib.
     */
    public File getLibDir(File instDir)
    {
        return new File(instDir, "lib");
    }

    /**
     * The directory of the runtime jars: &lt;installation directory&gt;/runtime/lib.
     */
    public File getRuntimeLibDir(File instDir)
    {
        return new File(new File(instDir, "runtime"), "lib");
    }

    /**
     * The name of the JBuilder library for JDO applications.
     */
    public String getJBuilderJDOLibraryName()
    {
        return getFullName() + " JDO Library";
    }

    /**
     * The name of the JBuilder library for ODMG applications.
     */
    public String getJBuilderODMGLibraryName()
    {
        return getFullName() + " ODMG Library";
    }

    /**
     * The name of the directory in the user's home directory where the tools keep their
     * settings, for example ".j2".
     */
    public String getUserDirFileName()
    {
        return "." + shortName;
    }

    /**
     * &lt;user.home&gt;/{@link #getUserDirFileName()}. It is not created here.
     */
    public File getPersistentUserDir()
    {
        return new File(System.getProperty("user.home"), getUserDirFileName());
    }

    /**
     * Whether the Windows post-install step is the one of the pure Java edition
     * (tools.customization.navajo) rather than tools.customization.oss.
     */
    public boolean isNavajoPostInstall()
    {
        return isNavajo();
    }

    // ------------------------------------------------------------------------
    // deployment
    // ------------------------------------------------------------------------

    /**
     * The components that the deploy tool can put into a runtime jar. Only those whose class is
     * on the class path are returned. The same objects are returned on every call.
     */
    public synchronized Deployable[] getDeployables()
    {
        if (deployables == null)
        {
            ArrayList list = new ArrayList();
            String[] names = isNavajo() ? NAVAJO_COMPONENT_CLASS_NAMES : COMPONENT_CLASS_NAMES;
            for (int i = 0; i < names.length; i++)
            {
                try
                {
                    list.add((Deployable)Class.forName(names[i])
                        .getDeclaredConstructor().newInstance());
                }
                catch (ReflectiveOperationException ex)
                {
                    // Not part of this jar: not offered.
                }
            }
            deployables = (Deployable[])list.toArray(new Deployable[list.size()]);
        }
        return (Deployable[])deployables.clone();
    }

    /**
     * The components that every runtime jar contains. At present every component is required:
     * Generic Support, and on j2 the runtime core.
     */
    public Deployable[] getRequiredDeployables()
    {
        return getDeployables();
    }

    /**
     * Whether the toolkit offers the deployment tools.
     */
    public boolean deploymentTools()
    {
        return true;
    }

    // ------------------------------------------------------------------------
    // features
    // ------------------------------------------------------------------------

    /**
     * Whether the edition keeps its schema in a dictionary (the native kernel does; the pure Java
     * engine stores the class descriptions in the database).
     */
    public boolean hasDictionary()
    {
        return !isNavajo();
    }

    /**
     * Whether a database consists of blocks and a page cache (pure Java engine) rather than of
     * clusters (native kernel). It chooses what the database info shows.
     */
    public boolean hasBlocksAndCache()
    {
        return isNavajo();
    }

    /**
     * Whether the host "RAM" gives an in-memory database of the pure Java engine.
     */
    public boolean inMemoryDatabase()
    {
        return isNavajo();
    }

    /**
     * Whether transactions of the pure Java engine begin without taking the write lock; returns
     * {@link #parallel}.
     */
    public boolean parallelTransactions()
    {
        return parallel;
    }

    /**
     * Whether optimistic transactions are supported; only the native kernel verifies them.
     */
    public boolean optimisticLocking()
    {
        return !isNavajo();
    }

    /**
     * Whether transactions take the properties readLockMode and writeLockMode.
     */
    public boolean hasLockModes()
    {
        return !isNavajo();
    }

    /**
     * Whether the transaction property isolationLevel has an effect.
     */
    public boolean configurableIsolationLevels()
    {
        return !isNavajo();
    }

    /**
     * Whether a null array field reads back as null (the pure Java engine stores null) rather
     * than as an empty array.
     */
    public boolean nullArraysAsNull()
    {
        return isNavajo();
    }

    /**
     * Whether objects can be bound to names (named roots).
     */
    public boolean hasNamedObjects()
    {
        return true;
    }

    /**
     * Whether index members compare whole values, so that a significance has no effect.
     */
    public boolean hasUnlimitedIndexSignificance()
    {
        return isNavajo();
    }

    /**
     * Whether the product classes are obfuscated, so that the browser cannot show them.
     */
    public boolean isObfuscated()
    {
        return false;
    }

    /**
     * Whether the toolkit offers the options editor.
     */
    public boolean optionsEditor()
    {
        return true;
    }

    /**
     * Thrown when the edition cannot be determined. It is unchecked: Product.get() is called in
     * static initializers and by methods that declare nothing.
     */
    @SuppressWarnings("serial")
    public static class DetermineException extends RuntimeException
    {
        public DetermineException(String message)
        {
            super(message);
        }
    }
}
