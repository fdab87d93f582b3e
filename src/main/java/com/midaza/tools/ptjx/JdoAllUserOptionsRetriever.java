package com.midaza.tools.ptjx;

import com.midaza.rt.jdoxml.MetaDataDocumentHandler;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.tools.util.app.CompilationDumper;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.bytecode.ClassPath;
import com.midaza.tools.util.bytecode.ClassPathVisitorAdapter;
import com.midaza.tools.util.bytecode.InputStreamSource;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.TreeSet;

/**
 * A class that reads all the xml User Options using the
 * jdoxml java-object model.
 * <p>
 */
public class JdoAllUserOptionsRetriever extends AllUserOptionsRetriever
{
    private URL[] urls;
    private ClassPath myClassPath;


    public JdoAllUserOptionsRetriever(
        File [] filesToSearch, CompilationOutputReporter outputReporter)
    {
        this(new ClassPath(filesToSearch), outputReporter);
    }


    public JdoAllUserOptionsRetriever(
        ClassPath cp, CompilationOutputReporter outputReporter)
    {
        super(outputReporter);
        myClassPath = cp;
        // URLs are built when the object is created, so a class path entry that can't become a URL
        // makes the constructor throw.
        setFiles();
    }


    /**
     * Collect the <tt>.jdo</tt> files found on the class path, in order.
     */
    private InputStreamSource [] getJdoXmlFiles()
    {
        JdoXmlFileSearcher jxfs = new JdoXmlFileSearcher();
        // Visiting fills the searcher's sorted set. Its result is the order in which readAll
        // parses the files.
        myClassPath.visit(jxfs);
        return jxfs.getJdoXmlFiles();
    }


    public final java.net.URL[] getURLs()
    {
        return urls;
    }


    /**
     * Test this class.
     */
    public static void main (String [] args)
    {
        // Needs one argument, the class path; with none, args[0] throws.
        ClassPath cp = new ClassPath(args[0]);
        JdoAllUserOptionsRetriever uor
            = new JdoAllUserOptionsRetriever(
            cp, new CompilationDumper());

        uor.readAll();
    }

        
    /**
     * Read a single JDO document
     */
    private void parseUserOptions(InputStreamSource source)
    {
        // The searcher already picked only ".jdo" names; this guard covers any other source passed
        // in.
        if (!source.getName().endsWith(".jdo")) {
            return;
        }

        InputStream is = null;
        try {
            is = source.getInputStream();
        }
        catch (java.io.IOException e) {
            getOutputReporter().report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION,e.toString(),null,null));
            return;
        }

        try {
            // For example, package "com/x" and file "package.jdo" give "com/x/package.jdo"; in the
            // root package this gives "/package.jdo".
            String entryName
                = source.getSlashSeparatedPackageName()
                + "/"
                + (new File(source.getName())).getName();

            // Parsed definitions are added to the shared global metadata. Each file adds to what
            // earlier files loaded.
            MetaDataDocumentHandler.read(getGlobalMetaData(), is, entryName);
        }
        catch (java.io.IOException e) {
            getOutputReporter()
                .report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION,
                    e.toString(),null,null));
        }
        catch (org.xml.sax.SAXParseException e) {
            File file = source.getSourceFile();
            // No location when the source has no file behind it; the error is still reported.
            LocalFileLocation location = file == null ? null
                : new LocalFileLocation(file, e.getLineNumber(),
                                        e.getColumnNumber());

            getOutputReporter()
                .report(new CompilationError(MessageTemplate.REGISTER_XML_SYNTAX_ERROR,
                    e.getMessage(),null,null,location));
        }
        catch (org.xml.sax.SAXException e) {
            getOutputReporter()
                .report(new CompilationError(MessageTemplate.REGISTER_XML_PARSE_EXCEPTION,
                e.toString(),null,null));
        }
        finally {
            // The stream was opened before this try, so it is closed after success and after every
            // reported failure alike.
            try { is.close(); }
            catch (java.io.IOException e) {
                getOutputReporter()
                    .report(new CompilationError(MessageTemplate.REGISTER_XML_IO_EXCEPTION,
                    e.toString(),null,null));
            }
        }
    }
    
    
    /**
     * Report and read every jdo xml file found on the class path.
     */
    public final void readAll()
    {
        // A failure in one file is reported and the loop goes on with the next one.
        InputStreamSource[] files = getJdoXmlFiles();
        for (int i=0; i<files.length; i++) {
            getOutputReporter()
                .report(new CompilationMessage(
                    MessageTemplate.ENHANCER_FOUND_JDO_XML,
                    files[i].getName(),null,null));
            parseUserOptions(files[i]);
        }
    }


    /**
     * Convert every entry of the class path into a file URL.
     */
    private void setFiles()
    {
        // One URL per class path entry, in class path order.
        File[] files = myClassPath.asFileArray();
        
        try {
            this.urls = new URL[files.length];
            for (int i=0; i<files.length; i++) {
                this.urls[i] = toURL(files[i]);
            }
        }
        catch (java.net.MalformedURLException e) {
            // A file that can't be turned into a URL is treated as an internal error instead of
            // being reported as a user message.
            throw bindingSupport().internal("Can't convert file to URL.", e);
        }
    }
    
    
    /**
     * Turn a file path into a slash separated path that starts with a
     * slash, and ends with one for directories.
     */
    private static String slashify(String path, boolean isDirectory)
    {
        String p = path;
        // For example, on Windows "C:\\work\\classes" becomes "C:/work/classes". Where the
        // separator is already '/', nothing is replaced.
        if (File.separatorChar != '/') {
            p = p.replace(File.separator, "/");
        }
        // A drive-letter path gets a leading slash, e.g. "/C:/work/classes", so every URL path is
        // absolute.
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        // Directories end in '/', e.g. "/C:/work/classes/", which marks them apart from archive
        // files.
        if (!p.endsWith("/") && isDirectory) {
            p = p + "/";
        }
        return p;
    }
    
    
    public URL toURL(File file) throws MalformedURLException
    {
        // The host is empty, so the URL reads like "file:/C:/work/classes/".
        return new URL("file", "", slashify(
            file.getAbsolutePath(), file.isDirectory()));
    }



    /**
     * A class that iterates over a class path sees all the files that have
     * jdoxml's.
     */
    public static class JdoXmlFileSearcher extends ClassPathVisitorAdapter
    {
        /**
         * Sorted by XMLComparator. Two sources with the same package and name compare as 0, so
         * only the first one added is kept.
         */
        private TreeSet jdoxml = new TreeSet(new XMLComparator());

        
        /**
         * Whether the file is a jdo xml file.
         */
        private boolean doVisit(String rootDir, String fileName)
        {
            if (fileName.endsWith(".jdo")) {
                return true;
            }
            return false;
        }


        /**
         * Return all the jdo xml files.
         */
        public InputStreamSource [] getJdoXmlFiles()
        {
            // Call this once, after the visit. The set is dropped afterwards, so another call or a
            // later visit would throw NullPointerException.
            InputStreamSource [] files
                = new InputStreamSource[jdoxml.size()];
            
            files = (InputStreamSource[]) jdoxml.toArray(files);
            jdoxml = null;
            return files;
        }
        

        /**
         * The class path visitor sends non-class files through this
         * method.
         */
        public void onNonClassFile(
            String rootDir, InputStreamSource resourceStream)
        {
            // rootDir plays no part in the choice; only the file name is checked.
            if (doVisit(rootDir, resourceStream.getName())) {
                jdoxml.add(resourceStream);
            }
        }
    }
    
    
    /**
     * A class that can compare two xml resources.
     */
    public static class XMLComparator implements Comparator
    {
        /**
         * The platform separator, matched against the front of ".jdo" and "package.jdo" in source
         * names.
         */
        private static String fileSep
            = System.getProperties().getProperty("file.separator");


        public int compare (Object one, Object two)
        {
            InputStreamSource xmlOne = (InputStreamSource)one;
            InputStreamSource xmlTwo = (InputStreamSource)two;
            
            //  if the files are in the same directory, then "in order"
            //  means a bare ".jdo" in the root package first, then
            //  "package.jdo", and then any files after that
            //  in alphabetic order
            String packOne    = xmlOne.getSlashSeparatedPackageName();
            String packTwo    = xmlTwo.getSlashSeparatedPackageName();
            
            // Within one package, a source named exactly the same compares equal. A bare ".jdo"
            // counts only in the root package (empty name).
            if (packOne.equals(packTwo)) {
                if (xmlOne.getName().equals(xmlTwo.getName())) {
                    return 0;
                }
                if (
                    (packOne.length() == 0) &&
                        xmlOne.getName().endsWith(fileSep+".jdo"))
                {
                    return -1;
                }
                if (
                    (packOne.length() == 0) &&
                        xmlTwo.getName().endsWith(fileSep+".jdo"))
                {
                    return 1;
                }
                // For example, in "com/x", ".../package.jdo" sorts before ".../a.jdo", and "a.jdo"
                // sorts before "b.jdo" by plain string order.
                if (xmlOne.getName().endsWith(fileSep+"package.jdo")) {
                    return -1;
                }
                if (xmlTwo.getName().endsWith(fileSep+"package.jdo")) {
                    return 1;
                }
                return xmlOne.getName().compareTo(xmlTwo.getName());
            }
            
            //  META-INF first, then WEB-INF, then by package name
            if (packOne.equals("META-INF")) {
                return -1;
            }
            if (packTwo.equals("META-INF")) {
                return 1;
            }
            if (packOne.equals("WEB-INF")) {
                return -1;
            }
            if (packTwo.equals("WEB-INF")) {
                return 1;
            }
            
            return packOne.compareTo(packTwo);
        }
    }
}
