package com.midaza.tools.customization;

import com.midaza.rt.util.misc.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds a text file as a list of lines in memory; the editing methods change that list and then
 * rewrite the whole file through writeToFile.
 */
public class PatchableAsciiFile extends PatchableFile {
    private PrintWriter appendWriter;

    /**
     * Each element of the List is a line in the file.
     */
    private List stringList;

    /**
     * Charset name used when the file is written; null means the platform default.
     */
    private String encoding;

    /**
     * Number of leading bytes inspected to detect a Unicode byte order mark.
     */
    private static final int startLength = 2;

    /**
     * A String to indicate the beginning of a text pattern in a file.
     */
    public static final String LEFT_DEMARCATION = "%%";

    /**
     * A String to indicate the end of a text pattern in a file.
     */
    public static final String RIGHT_DEMARCATION = "%%";

    /**
     * Constructor
     */
    public PatchableAsciiFile(File file) {
	super(file);
    }

    /** Constructor */
    public PatchableAsciiFile(File file, InputStreamReader inputStreamReader)
	throws IOException {
	this(file, (Reader) inputStreamReader);
	// The lines are already read by the delegated constructor, so the reader's encoding is
	// recorded only for writing the file back.
	setEncoding(inputStreamReader.getEncoding());
    }

    /**
     * Constructor
     */
    public PatchableAsciiFile(File file, Reader inReader) throws IOException {
	this(file);
	readIn(inReader);
    }

    /**
     * Constructor
     */
    public PatchableAsciiFile(File parentDirOfChildFile, String childFilename) {
	this(new File(parentDirOfChildFile, childFilename));
    }

    /**
     * Constructor
     */
    public PatchableAsciiFile(String filename) {
	this(new File(filename));
    }

    /**
     * readLine drops the line terminators, so a last line without a newline reads like any other;
     * writeToFile ends every line with a separator.
     */
    private static List _getStringList(Reader inReader) throws IOException {
	List stringList = new Vector();
	LineNumberReader lineReader = new LineNumberReader(inReader);
	for (String theString = lineReader.readLine(); theString != null;
	    theString = lineReader.readLine())
	    stringList.add(theString);
	return stringList;
    }

    /**
     * If the suffix of the line that starts with the 'prefix' value does not
     * yet contain the 'infix' value, add it to the separator-separated list
     * and rewrite the line. If no line starts with the prefix, then append a
     * line with the 'prefix' value followed by the 'infix' value.
     * 
     * @return boolean true if the line was changed, false if 'infix' was
     *         already in the 'infixes'.
     */
    public boolean addOrLeaveInfixOfPrefixedLine(String prefix, String infix,
	char separator) throws IOException {
	// A missing prefix line gives an empty suffix here, and addOrReplacePrefixedLine then appends
	// a new line.
	String infixes = getSuffixOfPrefixLine(prefix);
	List infixList = StringHelper.stringToList(infixes, separator);
	if (!infixList.contains(infix)) {
	    infixList.add(infix);
	}
	// Returns false without writing only if the rebuilt line equals the current one.
	return addOrReplacePrefixedLine(prefix, StringHelper.listToString(
	    infixList, separator));
    }

    /**
     * @return boolean "true" if line was actually added or replaced.
     */
    public boolean addOrReplaceMarkedLine(String fieldValue, String newValue)
	throws IOException {
	List theLines = getStringList();
	// The marker must equal a whole line; its value is the line right after it, e.g. lines ["A",
	// "x"] with marker "A" give value "x" at index 1.
	int fieldLocation = theLines.indexOf(fieldValue);
	// the marker is the last line, so there is no value line after it yet
	if (fieldLocation >= 0 && theLines.size() == (fieldLocation + 1))
	    theLines.add("<preliminary EOF>");
	if (fieldLocation >= 0) {
	    if (((String) theLines.get(fieldLocation + 1)).equals(newValue))
		return false;
	    theLines.set(fieldLocation + 1, newValue);
	} else {
	    theLines.add(fieldValue);
	    theLines.add(newValue);
	}
	writeToFile();
	return true;
    }

    /**
     * Replace line starting with marker with a line starting with marker+value
     * if value is already not the suffix. Otherwise, add the line if absent.
     * 
     * @return boolean "true" if line was actually added or replaced.
     */
    public boolean addOrReplacePrefixedLine(String marker, String value)
	throws IOException {
	List stringList = getStringList();
	// The field is the same list getStringList just returned, so both names refer to one list.
	int location = indexOfPrefix(this.stringList, marker);
	if (location < 0)
	    stringList.add(marker + value);
	else {
	    String old = (String) stringList.get(location);
	    String neu = marker + value;
	    if (old.equals(neu))
		return false;
	    stringList.set(location, neu);
	}
	writeToFile();
	return true;
    }

    /**
     * @param theLine
     *                A String serving as the text of a line to add.
     */
    private void appendLine(String theLine) {
	appendWriter.println(theLine);
    }

    /**
     * Open the file for overwriting. Saves a backup.
     * 
     * @exception IOException
     *                If the file can't be opened for writing or if an I/O
     *                error occurs.
     */
    public void beginOverwrite() throws IOException {
	// The backup is taken before FileOutputStream truncates the file; close() deletes it again.
	copyToTempBackup();
	// Keeps a detected "UnicodeLittle" file in that charset when rewriting; that encoder writes
	// its own byte order mark.
	String encoding = getEncoding();
	OutputStream outputStream = new FileOutputStream(file);
	Writer outputStreamWriter;
	try {
	    if (encoding != null) {
		outputStreamWriter = new OutputStreamWriter(outputStream, encoding);
	    } else {
		outputStreamWriter = new OutputStreamWriter(outputStream);
	    }
	} catch (IOException e) {
	    outputStream.close();
	    restoreFromTempBackup();
	    throw e;
	}
	appendWriter = new PrintWriter(outputStreamWriter);
    }

    public void close() {
	if (appendWriter != null) {
	    appendWriter.close();
	}
	appendWriter = null;
	// After this tempBackup is null, so restoreFromTempBackup needs a new copyToTempBackup first.
	deleteTempBackup();
    }

    /**
     * e.g. "Unicode" or "UnicodeLittle"
     */
    public String getEncoding() {
	// A null result is not cached, so an unknown encoding is guessed again on every call.
	if (encoding == null) {
	    encoding = guessEncoding();
	}
	return encoding;
    }

    /**
     * @return InputStream to the start of the file.
     */
    private InputStream getFreshInputStream() throws FileNotFoundException {
	return new FileInputStream(file);
    }

    /**
     * @return InputStream delivering the lines, each followed by the line
     *         separator.
     */
    public InputStream getLineWiseInputStream() throws IOException {
	// Vector's iterator throws ConcurrentModificationException if the list changes before the
	// stream is fully read.
	final Iterator lineIterator = getStringList().iterator();
	final String lineSeparator = System.getProperty("line.separator");

	return new SequenceInputStream(new Enumeration() {
	    public boolean hasMoreElements() {
		return lineIterator.hasNext();
	    }

	    public Object nextElement() {
		String line = (String) lineIterator.next() + lineSeparator;
		// getBytes uses the platform default charset, not the file's encoding.
		return new ByteArrayInputStream(line.getBytes());
	    }
	});
    }

    public List<String> getStringList() throws IOException {
	// Lines are read only once; later calls return the same list, so edits to it stay in memory
	// until writeToFile.
	if (stringList == null) {
	    // Reading uses the detected encoding, not one given by setEncoding.
	    String encoding = guessEncoding();
	    InputStream input = getFreshInputStream();
	    Reader reader;
	    if (encoding != null) {
		reader = new InputStreamReader(input, encoding);
	    } else {
		reader = new InputStreamReader(input);
	    }
	    readIn(reader);
	    reader.close();
	}
	return stringList;
    }

    /**
     * Retrieve the existing value of a location marked by a String in a text
     * file.
     * 
     * @return String The value previously present in the file at the location
     *         given or an empty string if none exists.
     */
    public String getSuffixOfPrefixLine(String prefix) throws IOException {
	List stringList = getStringList();
	int location = indexOfPrefix(this.stringList, prefix);
	if (location < 0)
	    return "";
	// Example: prefix "X=" on line "X=a;b" gives "a;b".
	return ((String) stringList.get(location)).substring(prefix.length());
    }

    /**
     * @return String value of encoding or null if can't be determined.
     */
    private String guessEncoding() {
	if (!file.exists()) {
	    return null;
	}
	// Only the little-endian byte order mark FF FE (bytes -1, -2) is recognised; files shorter
	// than two bytes, unreadable files and any other start give null.
	byte initialBytes[] = new byte[2];
	int length = -1;
	try {
	    InputStream input = getFreshInputStream();
	    length = input.read(initialBytes, 0, startLength);
	    input.close();
	} catch (IOException e) {
	    System.err.println(new StringBuffer("ignored in guessEncoding() ").append(e).toString()); //$NON-NLS-1$
	}
	if (length < startLength) {
	    return null;
	}
	if ((initialBytes[0] == -1) && (initialBytes[1] == -2))
	    return "UnicodeLittle"; //$NON-NLS-1$
	return null;
    }

    /**
     * Return the index of the first string in the List that starts with 'marker'
     * or -1 if not found.
     * 
     * @param marker String
     * @param list List
     * @return int
     */
    public static int indexOfPrefix(List list, String marker) {
	// An empty list gives -1.
	boolean found = false;
	int index = 0;
	while (!found) {
	    for (Iterator elements = list.iterator(); elements.hasNext();) {
		if (((String) elements.next()).startsWith(marker))
		    return index;
		index++;
	    }
	    break;
	}
	return -1;
    }

    public static void main(String[] args) throws IOException {
	PatchableAsciiFile aFile = new PatchableAsciiFile(args[0]);
	List l = aFile.getStringList();
	// Inserts a first line and rewrites the file named by args[0].
	l.add(0, "First line added"); //$NON-NLS-1$
	aFile.writeToFile();
    }

    /**
     * Reads all lines of the reader into the line list.
     */
    private void readIn(Reader argReader) throws IOException {
	stringList = _getStringList(argReader);
    }

    /**
     * Remove 'infix' from the separator-separated suffix that follows 'prefix'
     * in the line starting with 'prefix'.
     * @return boolean "true" if it actually removed the infix.
     */
    public boolean removeInfixOfPrefixedLine(String prefix, String infix,
	char separator) throws IOException {
	String infixes = getSuffixOfPrefixLine(prefix);
	// An empty suffix also covers a missing prefix line, so nothing is written in that case.
	if (infixes == null || infixes.equals("")) //$NON-NLS-1$
	    return false;
	List infixList = StringHelper.stringToList(infixes, separator);
	// List.remove drops only the first equal entry; duplicates stay.
	boolean stripped = infixList.remove(infix);
	if (stripped) {
	    return addOrReplacePrefixedLine(prefix, StringHelper.listToString(
		infixList, separator));
	} else
	    return false;
    }

    /**
     * @return boolean "true" if line was actually removed.
     */
    public boolean removeTwoMarkedLine(String fieldValue) throws IOException {
	List theLines = getStringList();
	int fieldLocation = theLines.indexOf(fieldValue);
	if (fieldLocation >= 0) {
	    theLines.remove(fieldLocation);
	    if (fieldLocation < theLines.size()) {
		theLines.remove(fieldLocation); // second lines for field.
	    }
	    writeToFile();
	} else
	    return false;
	return true;

    }

    /**
     * Replaces the first occurrence of %%name%% in the StringBuffer.
     * @param buf StringBuffer
     * @param name String
     * @param replacement String
     * @return boolean returns true if a replacement occurs
     */
    public static boolean replace(StringBuffer buf, String name,
	String replacement) {
	// The pattern is matched literally, not as a regular expression: name "HOST" matches
	// "%%HOST%%".
	String regexp = new StringBuffer(LEFT_DEMARCATION).append(name).append(RIGHT_DEMARCATION).toString();
	int index;
	String textAfterTextToReplace;
	if ((index = buf.toString().indexOf(regexp)) >= 0) {
	    textAfterTextToReplace = buf.toString().substring(
		index + regexp.length());
	    buf.setLength(index);
	    // Example: "a%%N%%b" with N -> "x" becomes "axb".
	    buf.append(replacement).append(textAfterTextToReplace);
	    return true;
	} else
	    return false;
    }

    /**
     * Replaces all occurrences of %%name%% in the StringBuffer.
     * @param buf StringBuffer
     * @param name String
     * @param replacement String
     * @return boolean returns true if any replacement occurs
     */
    public static boolean replaceAll(StringBuffer buf, String name,
	String replacement) {
	boolean replacements = false;
	// The replacement must not contain %%name%% itself, or this loop never ends.
	while (replace(buf, name, replacement)) {
	    replacements = true;
	}
	return replacements;
    }

    /**
     * Replace the %%name%% patterns found in the lines with the values of the
     * Properties object.
     */
    public boolean replacePatterns(Properties replacementProperties)
	throws IOException {
	boolean stringListIsDirty = false;
	// Loads the lines into the field read below.
	getStringList();
	for (int i = 0; i < stringList.size(); i++) {
	    StringBuffer buf = new StringBuffer((String) stringList.get(i));
	    String name;
	    // Keys are applied in turn to already-substituted text, so a value holding %%other%% may
	    // be replaced by a later key, depending on enumeration order.
	    for (Enumeration names = replacementProperties.keys(); names.hasMoreElements();)
		if (replaceAll(buf, name = (String) names.nextElement(),
		    replacementProperties.getProperty(name))) {
		    stringList.set(i, buf.toString());
		    stringListIsDirty = true;
		}
	}
	// Changes only the in-memory lines; call writeToFile to save them.
	return stringListIsDirty;
    }

    /**
     * @param argEncoding the encoding used when writing the file
     */
    public void setEncoding(String argEncoding) {
	encoding = argEncoding;
    }

    /**
     * Save the content stored in the stringList to the file in the directory.
     */
    public void writeToFile() throws IOException {
	// stringList must already be loaded, e.g. through getStringList.
	beginOverwrite();
	for (Iterator stringsToAdd = stringList.iterator(); stringsToAdd.hasNext();) {
	    this.appendLine((String) stringsToAdd.next());
	}
	if (appendWriter.checkError()) {
	    appendWriter.close();
	    appendWriter = null;
	    restoreFromTempBackup();
	    throw new IOException("Could not write " + file);
	}
	close();
    }
}
