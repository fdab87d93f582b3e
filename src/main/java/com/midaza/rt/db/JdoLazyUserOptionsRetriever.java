package com.midaza.rt.db;

import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.metadata.ClassMetaData;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.SAXException;

/**
 * Reads the JDO meta data files (.jdo) of a class when the runtime first asks
 * for its user options. The files are resources of the factory's class loader
 * ({@link LocalPersManagerFactory#loadUserResource(String)}). For the class
 * com.acme.Person they are, in this order, META-INF/package.jdo,
 * WEB-INF/package.jdo, package.jdo, com/package.jdo, com/acme/package.jdo and
 * com/acme/Person.jdo. Each file is read once.
 */
public class JdoLazyUserOptionsRetriever extends UserOptionsRetriever
{
    private final LocalPersManagerFactory pmf;

    /**
     * Names of the resources looked for already, found or not.
     */
    private final Set triedResources = new HashSet();

    public JdoLazyUserOptionsRetriever(LocalPersManagerFactory pmf, BindingSupport bindingSupport)
    {
        super(bindingSupport);
        this.pmf = pmf;
    }

    public synchronized ClassMetaData readUserOptionsForClass(String className)
    {
        read("META-INF/package.jdo");
        read("WEB-INF/package.jdo");
        read("package.jdo");
        String path = className.replace('.', '/');
        for(int slash = path.indexOf('/'); slash >= 0; slash = path.indexOf('/', slash + 1)) {
            read(path.substring(0, slash + 1) + "package.jdo");
        }
        read(path + ".jdo");
        return getGlobalMetaData().getClassMetaData(className);
    }

    /**
     * Reads the meta data file of the given resource name, if it exists and
     * was not looked for before.
     */
    private void read(String name)
    {
        if(!triedResources.add(name)) return;
        InputStream in = null;
        try {
            in = pmf.loadUserResource(name);
            if(in != null) {
                MetaDataDocumentHandler.read(getGlobalMetaData(), in, name);
            }
        }
        catch(IOException x) {
            throw bindingSupport().runtime("Cannot read JDO meta data " + name + ".", x);
        }
        catch(SAXException x) {
            throw bindingSupport().runtime("Cannot read JDO meta data " + name + ".", x);
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch(IOException ignored) {
                }
            }
        }
    }
}
