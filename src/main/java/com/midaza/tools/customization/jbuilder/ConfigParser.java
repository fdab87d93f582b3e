/*
 * Reads a line-based configuration file and reports each classpath entry it names to a
 * FileSetVisitor. Each line holds a command and an argument; addpath and addjars yield files,
 * while include and includedir recurse into further config files through a new parser that shares
 * the visitor. Relative paths resolve against the directory of the file being parsed. A set of
 * canonical files on the current include chain stops a file from including itself directly or
 * indirectly.
 */
package com.midaza.tools.customization.jbuilder;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.tools.customization.ConfigurationInconsistentException;
import com.midaza.tools.customization.PatchableAsciiFile;
import com.midaza.tools.customization.misc.FileSetVisitor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConfigParser {
    final static boolean DEBUG = false;
    private File       file;
    private List       lines;
    /**
     * Canonical files of the including ancestors; each nested parser gets its own copy, so a file
     * reached by two separate include branches is visited twice, but never recursively.
     */
    private Set        seen;

    public ConfigParser(File file)
	throws IOException {
	this( file, new PatchableAsciiFile(file).getStringList());
    }
    public ConfigParser(File file, List lines){
	this( file, lines, new HashSet());
    }
    private ConfigParser(File file, List lines, Set seen){
	this.lines = lines;
	this.file = file;
	this.seen = seen;
    }

    private ConfigParser(File file, Set seen)
	throws IOException {
	this(file, new PatchableAsciiFile(file).getStringList(), seen);
    }

    /** Returns the local or absoulte File object described by the parameter.
     * @param fileDescription parameter describing a file. This is either a local
     * or an abosolute path.
     * @return file object of this local or absolute path.
     */
    public File getFile (String fileDescription){
	File ret = new File(fileDescription);
	if(ret.isAbsolute()){
	    return ret;
	}
	// A relative description such as lib/a.jar in /opt/x/jb.config resolves to /opt/x/lib/a.jar.
	return new File(file.getParent(), fileDescription);
    }

    public static void main(String args[]) throws IOException, ConfigurationInconsistentException {
	new ConfigParser(new File(args[0])).visitClassPath(new FileSetVisitor(){
	    public void onException(Exception ex) { System.out.println(ex.toString()); }

	    public void onFile(File file, FileLocation loc) {
		System.out.println(">>>" + loc.toString()+ ": " + FileHelper.getNicePath(file));
	    }
	});
    }

    /**
     * Parses the File and processes every line describing a jar or class,
     * which belongs to the CLASSPATH. For every such entry, the visitor will be informed
     * with onFile(...). Any errors will be communicated
     * by onException(...).
     */
    public void visitClassPath(FileSetVisitor visitor)  throws ConfigurationInconsistentException {
	int lineno=1;
	for (Iterator it = lines.iterator(); it.hasNext(); ++lineno) {
	    String line = (String) it.next();
	    int commentIndex = line.indexOf('#');
	    if(commentIndex >= 0){
		// Everything from the first # onward is a comment, so "addpath a.jar # old" keeps only
		// "addpath a.jar ".
		line = line.substring(0, commentIndex);
	    }

	    line = line.trim();
            int index = line.indexOf(' ');
	    // Lines without a space after trimming, including blank lines and a bare command, carry no
	    // argument and are skipped.
	    if(index < 0)
		continue;
	    String command = line.substring(0, index).trim();
	    String argument = line.substring(index).trim();

	    if("addpath".equals(command)){
		visitor.onFile(getFile(argument), 
			       new LocalFileLocation(file, lineno,  -1));	    
	    }else if("addjars".equals(command)){
		File ret = getFile(argument);
		if(!ret.isDirectory())
		    continue;
		String[] files = ret.list();
		for(int i = 0; i < files.length; i++){
		    if(files[i].endsWith(".jar")){
			visitor.onFile(new File(ret, files[i]),  new LocalFileLocation(file, lineno,  -1));	    
		    }
		}		
	    }else if("include".equals(command)){
		File  fileToInclude = getFile(argument);
		try{
		    // Copying the set keeps sibling includes from seeing each other's files as ancestors.
		    Set path = new HashSet(seen);
		    path.add(file.getCanonicalFile());
		    if(!path.contains(fileToInclude.getCanonicalFile()))
			new ConfigParser(fileToInclude, path).visitClassPath(visitor);
		}catch (IOException ex){
		    visitor.onException(ex);
		}		
	    }else if("includedir".equals(command)){
		File location = getFile(argument);
		if(!location.isDirectory())
		    continue;
		String[] files = location.list();
		for(int i = 0; i < files.length; i++){
		    // Only files ending in .config are parsed; other files in the directory are ignored.
		    if(files[i].endsWith(".config")){
			try{
			    File fileToInclude = new File(location, files[i]);
			    Set path = new HashSet(seen);
			    path.add(file.getCanonicalFile());
			    if(!path.contains(fileToInclude.getCanonicalFile()))
				new ConfigParser(fileToInclude, path).visitClassPath(visitor);
			}catch (IOException ex){
			    visitor.onException(ex);
			}
		    }
		}
	    }
    	}
    }
}
