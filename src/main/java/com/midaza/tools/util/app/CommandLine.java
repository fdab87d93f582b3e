package com.midaza.tools.util.app;

import com.midaza.tools.ptjx.CompilationMessage;
import com.midaza.tools.ptjx.CompilationWarning;
import com.midaza.tools.ptjx.MessageTemplate;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class handles the response file business.
 * <P>
 * A response file is a common way to hand to many or to long command
 * line strings to the compiler by reading the options from a specified file.
 * <P>
 * A response file is passed as an argument prefixed by '@' sign,
 * where the file contains further arguments. Response files may
 * themselves reference other response files, up to a limited depth.
 * <P>
 * The contents of a response file can be separated by spaces,
 * line terminators or tabs. Arguments that include spaces can be
 * surrounded by double quotes. A ';' comments out everything up to
 * the end of the line.
 *
 * @see com.midaza.tools.util.app.PushbackIterator
 * @see com.midaza.tools.util.app.CmdLineParser
 */

public class CommandLine {
	private CompilationOutputReporter myOutputReporter;
	/**
	 * Prefix of options meant for the runtime
	 */
	public static final String runtimeOption = "-J";

	/**
	 * String Constant for the Argument representing
	 * the start of the recursive file read
	 */
	private static final String responseIdentifier = "@";

	/**
	 * The max. level which a recursive file read is tracked
	 */
	private static final int maxDepth = 16;

	/**
	 * The Strings, holding the Raw commandline arguments
	 */
	private String[] rawArguments = null;

	/**
	 * The Strings, holding the commandline arguments.
	 * This means all files are expaned to prevent serveral file reads
	 */
	private String[] cookedArguments = null;

	/**
	 * Create a new CommandLine processing the given raw arguments
	 * @param rawArguments the arguments to be processed
	 * @param aRep the reporter informed about read response files, may be null
	 */
	public CommandLine(String[] rawArguments, CompilationOutputReporter aRep) {
		this.rawArguments = rawArguments;
		this.myOutputReporter = aRep;
	}

	/**
	 * Same as expand(null), so no argument is filtered as a runtime option.
	 */
	public String[] expand() throws StackOverflowException, IOException {
		return expand(null);
	}

	/**
	 * Expand the commandline options by reading all the response files.
	 * The response files will be cut off to prevent further processing.
	 * @param opt1 stores one option that can be passed up but not down
	 *        - this is an option which is only available from the outside (JVM-like: -Jxxxx)
	 *          but no from the local command file - for obvious reasons
	 * @return the cooked args from the commandline
	 * @throws IOException for IO-problems or if a file is to big (>2 GB) to be read
	 * @throws StackOverflowException if more than maxDepth files were recursively opened
	 */
	public String[] expand(String opt1) throws StackOverflowException, IOException {
		// The first result is cached; later calls return it even when given a different opt1.
		if (cookedArguments != null)
			return cookedArguments;

		int filesRead = 0;
		// use a vector to extend the option stream obiously
		// even if it way slower - we don't know how much more options we get.
		Vector arguments = new Vector();

		//loop through all options given above
		for ( int i = 0; i < rawArguments.length; i++ ) {
			if (rawArguments[i].startsWith(responseIdentifier) ) {
				// Top-level files start at depth 0. A false return, as for a missing file, drops
				// every later raw argument.
				if (!expandFile(opt1, rawArguments[i].substring(responseIdentifier.length()), arguments, 0)) {
					break; // abort if expansion returns false
				}
				filesRead++;
			} else {
				// ignore options from cli
				if ((opt1 == null) || !rawArguments[i].startsWith(opt1)) {
					arguments.addElement(rawArguments[i]);
				}
			}
		}
		// If no file was read, the raw array is returned unchanged, so in that case opt1 arguments
		// are not filtered out.
		if ( filesRead > 0 ) {
			// something was read - we have to convert the vector to an Array
			Enumeration enum1 = arguments.elements();
			cookedArguments = new String[arguments.size()];
			int i = 0;
			while (enum1.hasMoreElements()) {
				cookedArguments[i++] = (String)enum1.nextElement();
			}
		} else {
			// use the raw args
			cookedArguments = rawArguments;
		}
		return cookedArguments;
	}

	/**
	 * Expand the commandline options by reading all the response files.
	 * The response files will be cut off to prevent further processing.
	 * @return false if commandline processing should be interrupted
	 */
	private boolean expandFile(String runtimeOpt, String filename, Vector arguments, int depth) throws StackOverflowException, IOException {
		Reader reader;
		File aFile = null;
		boolean cont = false; //returns false forces this API to abort

		// lets protect against recursive call of the compiler by allowing only maxDepths file reads.
		if (depth >= maxDepth) {
			throw new StackOverflowException("Stack overflow at reading response file "+filename+";"+
												" maybe a recursive read?");
		}

		// Make sure file (or URL) exists.
		aFile = new File(filename);

		if ( aFile != null ) {
			if ( aFile.exists() ) {
				// read the file
				reader = readFile(aFile);

				if ( getOutputReporter() != null ) {
					getOutputReporter().report(new CompilationMessage(
												MessageTemplate.CMD_OPTION_READ,
												aFile.getAbsolutePath(),
												null, null));
				}
				
				// read complete file - now parse it and use StreamTokenizer to go with
				// all the quotes, quotients, comments  properly. 

				// Create the scanner.
				StreamTokenizer aST = new StreamTokenizer(reader);

				// We eliminate the use of numbers.
				aST.resetSyntax();

				// Switch on the wordchars.
				aST.wordChars(33, 126);

				// Switch on the whitespacechars.
				aST.whitespaceChars(0, 0x20);

				// We use " as quote character.
				aST.quoteChar('\"');

				// ignore C comments.
				aST.slashStarComments(false);

				// We use ; to comment everything up to the end of the line
				aST.commentChar(';');

				// read all tokens
				int aToken;
				cont = true; // stays true as long as all nested reads succeed
				// Ends at end of file or once a nested read fails. With the setup above, chars 33
				// to 126 form words and 0 to 0x20 are whitespace. ';' ends an unquoted word, so
				// a;b yields only a. Chars 127 to 255 are ordinary: they end a word and the switch
				// skips them.
				while (cont && ((aToken = aST.nextToken()) != StreamTokenizer.TT_EOF)) {
					boolean c = false;

					// If we found a word or some quoted string, we add it to
					// the configuration option object
					switch (aToken) {
						// A quoted string falls through with c set, so it is never taken as an @
						// file or a runtime option.
						case '\"':
							c = true;
						case StreamTokenizer.TT_WORD:
							// trim also strips spaces just inside the quotes; the replacement
							// below turns every '/' in the token into the platform's separator.
							String s = aST.sval.trim();
							/* replace all slashes in the filenames with the separator
								for a homogeneous handling of the stuff */
							s = s.replace('/', File.separatorChar);
							// A false return from a nested file ends this loop and is passed up to
							// the caller.
							if (!c /* is not a quoted string */ && s.startsWith(responseIdentifier) ) {
								// field start with an @ -> open a new file if allowed
								cont = cont && expandFile(runtimeOpt, s.substring(responseIdentifier.length()), arguments, depth+1);
							} else if (!c /* is not a quoted string */ && (runtimeOpt != null) && s.startsWith(runtimeOpt)) {
								// found a runtime option in a response file - don't use it
							} else {
								arguments.addElement(s);
							}
							break;
					}
				}
			} else {
				// cont stays false, so a missing file, even a nested one, aborts the whole
				// expansion after this warning.
				if ( getOutputReporter() != null ) {
					getOutputReporter().report(new CompilationWarning(
												MessageTemplate.NO_CMD_OPTION_FILE,
												filename, null, null));
				}
			}
		}
		return cont;
	}

	/**
	 * Get the output reporter
	 *
	 *@return    The compilationOutputReporter value
	 */
	private CompilationOutputReporter getOutputReporter() {
		return myOutputReporter;
	}

	/**
	 * Helper for opening a file and reading it.
	 * @param aFile the file to open
	 * @throws IOException can be thrown from open or from file read
	 */
	private Reader readFile(File aFile) throws IOException  {
		Reader reader = new FileReader(aFile);
		try {
			// allocate a buffer to read it all - longer than 2GB is a little bit large
			if ( aFile.length() > Integer.MAX_VALUE ) {
				throw new IOException("File is to large and cannot be read into one buffer");
			}

			// The buffer is sized by the byte length. With multi-byte encodings fewer chars arrive,
			// and the zero-filled tail counts as whitespace.
			char[] buf = new char[(int)aFile.length()];
			// and read it into the buffer
			reader.read(buf);
			// prepare the buffer for StringReading as a string (bad idea, but simple)
			String s = (new String(buf)).replace('\\', '/');
			return new StringReader(s);
		} finally {
			reader.close();
		}
	}

	/**
	 * Exception for StackOverflow occurences
	 */
	public static class StackOverflowException extends Exception {
		public StackOverflowException(String s) {
			super(s);
		}
	}
}
