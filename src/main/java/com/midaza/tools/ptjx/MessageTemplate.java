/*
 * Holds a fixed set of numbered message templates for the registration, enhancer, dependency,
 * start and command-line tools, and turns one into finished text. Each constant pairs a numeric
 * code with text that may hold the placeholders {0}, {1} and {2}. A caller passes up to three
 * arguments to getExpandedMessage, which substitutes them by number and then rewrites every '\n'
 * as the platform line separator. Several usage texts are assembled at class initialisation from
 * shared option fragments and from the current Product, so what they say depends on whether that
 * product has a dictionary.
 */
package com.midaza.tools.ptjx;

import com.midaza.product.Product;

public class MessageTemplate {
	
	/**
	 * Declared before every constant that reads it, so static initialisation has it ready when
	 * REGISTER_NO_SCHEMA, wdir and PTJ_USAGE_REGISTER are built.
	 */
	private static final Product theProduct = Product.get();
	
	/**
	 * Numeric code given to each constant; it plays no part in expansion.
	 */
	private int key;
	/**
	 * Raw text with unexpanded {n} placeholders and '\n' line breaks, as passed to the
	 * constructor.
	 */
	private String templateText;

	/**
	 * Private, so the only instances are the constants declared below.
	 */
	private MessageTemplate(int key, String templateText) {
		this.key = key;
		this.templateText = templateText;
	}

	
	/**
	 * The only public way to expand; callers pass null for arguments a template does not use, and
	 * with no matching placeholder a null changes nothing.
	 */
	public String getExpandedMessage(Object arg0, Object arg1, Object arg2) {
		// A fixed length of three means only {0}, {1} and {2} are ever searched for; {3} or text
		// such as {option} stays literal.
		Object arg_arr[] = new Object[3];
		arg_arr[0] = arg0;
		arg_arr[1] = arg1;
		arg_arr[2] = arg2;
		
		return getExpandedMessage(arg_arr);
	}
	
	/**
	 * Substitutes by placeholder number, not position, so "Type '{1}' of field '{0}'" with args
	 * ("f", "int", null) gives "Type 'int' of field 'f'".
	 */
	private String getExpandedMessage(Object[] message_args) {
		String templatetext = templateText;

		for(int i = 0; i < message_args.length; i++) {
			String searchfor = "{" + i + "}";
			String replacewith;
			int replaceIndexBegin;

			// A null argument is written as the four letters "null" wherever its placeholder
			// occurs.
			if(message_args[i] == null)
				replacewith = "null";
			else {
				// A String is used directly; any other object goes through toString, which for a
				// String gives the same text.
				if(message_args[i] instanceof String)
					replacewith = (String) message_args[i];
				else
					replacewith = message_args[i].toString();
			}

			// continue searching behind the inserted text so that an argument containing its own placeholder is not expanded again
			for(replaceIndexBegin = templatetext.indexOf(searchfor); replaceIndexBegin != -1; replaceIndexBegin = templatetext.indexOf(searchfor, replaceIndexBegin + replacewith.length())) {
				// Splices one occurrence; e.g. "Class '{0}': {1}" with arg0 "A" finds index 7,
				// becomes "Class 'A': {1}", and the next search starts at 7 + 1 = 8.
				templatetext = templatetext.substring(0, replaceIndexBegin) + replacewith + templatetext.substring(replaceIndexBegin + searchfor.length());
			}
		}

		// Conversion runs after substitution, so a '\n' inside an argument is converted too; on a
		// platform whose separator is "\r\n", "a\nb" becomes "a\r\nb".
		String lineSeparator = System.getProperty("line.separator");
		String unfinished_text = templatetext;
		String result = "";
		int nextLineSeparator = unfinished_text.indexOf('\n');

		// Each pass moves the text before the next '\n' into result and drops it from
		// unfinished_text; an empty template skips the loop and returns "".
		while(nextLineSeparator != -1) {
			result += unfinished_text.substring(0, nextLineSeparator) + lineSeparator;
			unfinished_text = unfinished_text.substring(nextLineSeparator + 1);
			nextLineSeparator = unfinished_text.indexOf('\n');
		}
		// Whatever follows the last '\n', possibly empty, is appended without a trailing
		// separator.
		result += unfinished_text;

		return result;
	}
	
	/**
	 * Returns the text unexpanded: placeholders remain and '\n' is not converted.
	 */
	public String getTemplateText() {
		return templateText;
	}

	


	/*
	 * ------------------------------------------------------------------
	 * This is the list of message templates.
	 * Numbers 1 to 99 are dedicated to registration errors.
	 * Numbers 100 to 199 are dedicated to enhancer errors.
	 * Numbers 200-299 are dedicated to the jdepend and start tools.
	 * Numbers 500 and above are dedicated to the ptj commands.
	 * ------------------------------------------------------------------
	 */




	//--- Registration templates ---
	
	public static final MessageTemplate REGISTER_USING_CONFIG_FILE = new MessageTemplate(1, "Using the config-file {0}.");

	public static final MessageTemplate REGISTER_REGISTERING_CLASS = new MessageTemplate(1, "Registering class {0}.");

	/**
	 * Three placeholders: the first argument prefixes the text, the second names the interface,
	 * the third the class that is not persistence-capable.
	 */
	public static final MessageTemplate REGISTER_NOT_PERSISTENT_CLASS_FOR_INTERFACE = new MessageTemplate(2, "{0}: interface {1}: '{2}' not a persistence-capable class");

	public static final MessageTemplate REGISTER_NOT_PERSISTENT_MEMBER = new MessageTemplate(3, "Member {0} is of non-persistence capable type {1}.");

	/**
	 * The embedded "\n\t" splits the message; expansion turns it into the platform line separator
	 * followed by a tab.
	 */
	public static final MessageTemplate REGISTER_NOT_PERSISTENT_SUPERCLASS = new MessageTemplate(4, "Superclass '{0}' of persistence-capable class '{1}' is not persistence-capable\n\t -- ignoring {2} inherited field(s).");

	public static final MessageTemplate REGISTER_CLASS_FILE_ERROR = new MessageTemplate(5, "Class '{0}': {1}");

	public static final MessageTemplate REGISTER_INVALID_CONTEXT = new MessageTemplate(6, "Invalid configuration: {0}");

	public static final MessageTemplate REGISTER_SUPERFLOUS_MEMBER_IN_CONFIG = new MessageTemplate(7, "Class '{0}' does not have a member '{1}'.");

	public static final MessageTemplate REGISTER_CONFIG_FILE_NOT_LOADED = new MessageTemplate(50, "Options file(s) could not be read because of Exception: {0}");

	public static final MessageTemplate REGISTER_CANCELED = new MessageTemplate(51, "Registration canceled due to errors.");

	public static final MessageTemplate REGISTER_CREATE_OR_UPDATE = new MessageTemplate(52, "Specify either '-create' or '-update'.");

	public static final MessageTemplate REGISTER_REGISTER_RUNTIME_ERROR = new MessageTemplate(53, "{0}");

	public static final MessageTemplate REGISTER_REGISTER_RETURN_ERROR = new MessageTemplate(54, "Error when registering '{0}'.");

	public static final MessageTemplate REGISTER_REGISTER_CHANGES = new MessageTemplate(55, "There were changes during registration.");

	public static final MessageTemplate REGISTER_NONPC_EXTENDS_PC = new MessageTemplate(56, "Non-persistence-capable class/interface '{0}' inherits from persistence-capable class/interface '{1}'.");

	public static final MessageTemplate REGISTER_CLASS_NOT_FOUND = new MessageTemplate(57, "Registration: Class '{0}' not found: {1}");
	
	public static final MessageTemplate REGISTER_UNABLE_DETERMINE_FIELDS = new MessageTemplate(58, "Registration: Unable to determine all fields of class '{0}': {1}.");

	public static final MessageTemplate REGISTER_CLASS_NOT_FOUND_FOR_SUPERCLASS = new MessageTemplate(59, "Registration: Cannot find base class of '{0}': {1}");

	public static final MessageTemplate REGISTER_NON_EMBEDDABLE_MEMBER = new MessageTemplate(60, "Cannot embed field '{0}': type '{1}' is not declared embedded.");
	
	/**
	 * Like the next templates here, {1} (the type) and {0} (the field) appear in different orders,
	 * so argument order is fixed by number.
	 */
	public static final MessageTemplate REGISTER_NON_UNEMBEDDABLE_MEMBER = new MessageTemplate(61, "Field '{0}' is of embedded-only type '{1}'.");
	
	public static final MessageTemplate REGISTER_EMBED_BASIC_MEMBER = new MessageTemplate(62, "Type '{1}' of field '{0}' is built-in and cannot be (un)embedded.");

	public static final MessageTemplate REGISTER_NON_EMBEDDABLE_ITEMTYPE = new MessageTemplate(63, "Cannot embed items of field '{0}': non-embeddable item type '{1}'.");
	
	public static final MessageTemplate REGISTER_NON_UNEMBEDDABLE_ITEMTYPE = new MessageTemplate(64, "Item type '{1}' of field '{0}' is embedded-only.");
	
	public static final MessageTemplate REGISTER_EMBED_BASIC_ITEMTYPE = new MessageTemplate(65, "Item type '{1}' of field '{0}' is built-in and cannot be (un)embedded.");

	public static final MessageTemplate REGISTER_EMBEDDEDNESS_CYCLE_FAILURE = new MessageTemplate(66, "Unable to check for cyclically embedded classes: {0}");
	
	public static final MessageTemplate REGISTER_EMBEDDEDNESS_CYCLE_DETECTED = new MessageTemplate(67, "There is a cyclic chain of embedded fields: {0}");
	
	public static final MessageTemplate REGISTER_EMBEDDED_PERSISTENT_CLASS = new MessageTemplate(68, "The class '{0}' is declared persistence-capable and embedded at the same time.");
	
	public static final MessageTemplate REGISTER_EMBEDDED_UNEMBEDDABLE_CLASS = new MessageTemplate(69, "The class '{0}' must not be declared persistence-capable.");
	
	/**
	 * {1} comes before {0} in the text: the first argument is the base class, the second the
	 * embedded subclass.
	 */
	public static final MessageTemplate REGISTER_EMBEDDED_SUBCLASS = new MessageTemplate(70, "Embedded class '{1}' inherits from class '{0}'\n\t -- ignoring {2} inherited field(s).");
	
	public static final MessageTemplate REGISTER_EMBEDDED_SUPERCLASS = new MessageTemplate(71, "Class '{0}' extends embedded class '{1}' while polymorphism is not supported for embedded classes.");

	public static final MessageTemplate REGISTER_XML_PARSE_EXCEPTION = new MessageTemplate(72, "XML metadate parse error: {0}");

	public static final MessageTemplate REGISTER_XML_IO_EXCEPTION = new MessageTemplate(73, "I/O exception while processing xml metadata: {0}");

	public static final MessageTemplate REGISTER_XML_SYNTAX_ERROR = new MessageTemplate(74, "XML metadata syntax error: {0}");

	public static final MessageTemplate REGISTER_NO_CLASS_DEF_FOUND = new MessageTemplate(75, "Registration: Class '{1}' is referenced by class '{0}' but cannot be found.  Make sure to include it in the enhancepath.");

	public static final MessageTemplate REGISTER_CLASS_NOT_READABLE_FOR_SUPERCLASS = new MessageTemplate(76, "Registration: Cannot read base class of '{0}': {1}");

	public static final MessageTemplate REGISTER_CLASS_NOT_PARSABLE_FOR_SUPERCLASS = new MessageTemplate(77, "Registration: Cannot parse base class of '{0}': {1}");

	public static final MessageTemplate REGISTER_USER_BASE_CLASS_NOT_FOUND = new MessageTemplate(78, "Registration: Class '{0}' is specified as base class of '{1}' but cannot find {2}");

	public static final MessageTemplate REGISTER_USER_BASE_CLASS_NOT_READABLE = new MessageTemplate(79, "Registration: Class '{0}' is specified as base class of '{1}' but cannot read {2}");

	public static final MessageTemplate REGISTER_USER_BASE_CLASS_NOT_VALID = new MessageTemplate(80, "Registration: Class '{0}' is specified as base class of '{1}' but cannot parse {2}");

	public static final MessageTemplate REGISTER_USER_BASE_CLASS_NOT_CORRECT_TOP = new MessageTemplate(81, "Registration: Class '{0}' specified to be persistence-class base class of '{1}', but it is not.");

	public static final MessageTemplate REGISTER_USER_BASE_CLASS_NOT_CORRECT_OTHER = new MessageTemplate(82, "Registration: Class '{0}' specified to be persistence-class base class of '{1}'. Actual persistence-capable base class is '{2}'");

	public static final MessageTemplate REGISTER_BACKEND_ERROR = new MessageTemplate(83, "Backend registration: {0}");
	
	public static final MessageTemplate REGISTER_DUPLICATE_SWITCH = new MessageTemplate(84, "Registration: {0} cannot be specified more than once");

	/**
	 * The product name is inserted once at class initialisation; {0} remains a placeholder for the
	 * ignored option.
	 */
	public static final MessageTemplate REGISTER_NO_SCHEMA = new MessageTemplate(85, new StringBuffer("Registration: {0} ignored: ") .append( theProduct.getFullName() ) .append(" does not require a dictionary.") .toString());

	//--- Class enhancer templates ---

	public static final MessageTemplate ENHANCER_CLASS_NOT_FOUND = new MessageTemplate(100, "Enhancer: Class '{0}' not found.");

	/**
	 * No placeholders, so expansion only converts line breaks.
	 */
	public static final MessageTemplate ENHANCE_INPLACE_OR_DIR = new MessageTemplate(101, "Specify either  '-inplace' or '-d <dir>'");

	public static final MessageTemplate ENHANCER_CLASS_FAILED = new MessageTemplate(102, "Class '{0}': {1}");

	public static final MessageTemplate ENHANCER_TARGET_NOT_DIRECTORY = new MessageTemplate(103, "{0} is not a directory.");

	public static final MessageTemplate ENHANCER_TARGET_NOT_WRITABLE = new MessageTemplate(104, "{0} is not a writable.");

	public static final MessageTemplate ENHANCER_TARGET_NOT_EXIST = new MessageTemplate(105, "{0} does not exist.");

	public static final MessageTemplate ENHANCER_CLASS_INVALID_FORMAT = new MessageTemplate(106, "Class file '{0}' has invalid format: {1}");

	public static final MessageTemplate ENHANCER_CLONE_INVALID_FORMAT = new MessageTemplate(107, "Creating 'public Object clone()' in {0} ({1} has invalid format: {2})");

	public static final MessageTemplate ENHANCER_CLONE_FILE_FAILED = new MessageTemplate(108, "Creating 'public Object clone()' in {0} ({1} can't be read: {2})");

	public static final MessageTemplate ENHANCER_CLONE_FINAL = new MessageTemplate(109, "'Object clone()' is final in super class {1} of {0}");

	public static final MessageTemplate ENHANCER_FOUND_JDO_XML = new MessageTemplate(110, "Read metadata '{0}'");

	public static final MessageTemplate ENHANCER_ENHANCED_FILE = new MessageTemplate(111, "Enhanced class '{0}'");

	public static final MessageTemplate ENHANCER_FOUND_OPT_FILE = new MessageTemplate(112, "Read options file '{0}'");

	public static final MessageTemplate ENHANCER_CANNOT_CREATE_METADATA_FILE = new MessageTemplate(113, "Could not create metadata file for class '{0}': '{1}'");

	public static final MessageTemplate ENHANCER_CANNOT_CREATE_GLOBAL_METADATA_FILE = new MessageTemplate(114, "Could not create global metadata file : '{0}'");
	
	//--- jdepend ---
	
	public static final MessageTemplate JDEPEND_NO_CLASSES = new MessageTemplate(200, "No classes given.");


	//--- ptj -start ---


	public static final MessageTemplate START_NO_CLASSES = new MessageTemplate(210, "No classes given.");

	public static final MessageTemplate START_WITHOUT_REGISTRATION = new MessageTemplate(211, "Starting without registration!");

	public static final MessageTemplate NO_CMD_OPTION_FILE = new MessageTemplate(212, "The command line options file could not be found: {0}");

	public static final MessageTemplate CMD_OPTION_READ = new MessageTemplate(213, "Read command line options from '{0}'");




	//--- ptj commands ---

	public static final MessageTemplate PTJ_USAGE_TEXT = new MessageTemplate(500, "\nUsage: ptj <command> {option} {class}\n" +
			"  commands: \n" +
			"    -register        register classes in schemata\n" +
			"    -enhance         make classes persistence-capable\n" +
			"    -start           enhance on-the-fly, load class and execute\n" +
			"    -fields          print field information on class\n" +
			"    -sizeInfo        print size information on classes (only FastObjects j2)\n" +
			"    -deploy          deploy FastObjects runtime jar files (only FastObjects j2)\n" +
			"  options: \n" +
			"    -opt < file>      specify command line options file (default \"options.ptj\")\n" +
			"For additional help enter 'ptj <command> -help'.");

	/**
	 * {0} receives the version string.
	 */
	public static final MessageTemplate PTJ_STARTUP_WITH_VERSION = new MessageTemplate(502, "FastObjects SDK Toolkit, Version {0}.");
	/**
	 * {0} sits directly in front of the fixed text, so the caller supplies any leading text or
	 * spacing.
	 */
	public static final MessageTemplate PTJ_STARTUP_COPYRIGHT = new MessageTemplate(1502, "{0}Copyright (C) 1996-2004 Sample Vendor Ltd." );
	public static final MessageTemplate PTJ_STARTUP_WITHOUT_VERSION = new MessageTemplate(503, "FastObjects SDK Toolkit - Copyright (C) 1996-2004 Sample Vendor Ltd.");
	/**
	 * The "\n\t" puts the file name on its own indented line after expansion.
	 */
	public static final MessageTemplate PTJ_CONFIG_FILE_NOT_FOUND = new MessageTemplate(504, "Options file not found:\n\t{0}");
	public static final MessageTemplate PTJ_CANNOT_PARSE_SWITCH = new MessageTemplate(505, "Cannot parse switch '{0}'.");

// Compilation Messages:
	public static final MessageTemplate PTJ_COMPILATION_MESSAGE = new MessageTemplate(506, "Info: {1} {0}");
	/**
	 * These print the second argument before the first.
	 */
	public static final MessageTemplate PTJ_COMPILATION_WARNING = new MessageTemplate(507, "Warning: {1} {0}");
	public static final MessageTemplate PTJ_COMPILATION_ERROR = new MessageTemplate(508, "Error: {1} {0}");
	/**
	 * Renders with the same "Error:" prefix as PTJ_COMPILATION_ERROR, so the two differ only by
	 * code.
	 */
	public static final MessageTemplate PTJ_COMPILATION_FATAL_ERROR = new MessageTemplate(509, "Error: {1} {0}");

	/**
	 * Option help fragment shared by several usage texts; it ends in '\n' so the next fragment
	 * starts on a new line.
	 */
	private final static String ep = 
		"    (-ep | -enhancepath) <path>\n" +
		"               set search path for persistence-capable and\n" +
		"               persistence-aware classes. Default: current directory\n";

	/**
	 * Shared fragment describing the create and update switches, ending in '\n'.
	 */
	private final static String xuxc = 
		"    -xc | -create\n" +
		"               create new schema\n" +
		"    -xu | -update\n" +
		"               update existing schema\n";
	
	/**
	 * Chosen once at class initialisation by hasDictionary; as a non-constant it must be declared
	 * above PTJ_USAGE_REGISTER, or the StringBuffer append would insert "null".
	 */
	private final static String wdir = 
			(theProduct.hasDictionary()? 
		 "    -workingDir <path>\n" + 
		 "               specify path to 'poet.cfg' and database/dictionary\n" +
		 "               creation. Default: current directory\n" : 
		 "    -workingDir <path>\n" + 
		 "               specify path to database creation.\n" +
		 "               Default: current directory\n" 
			);



	/**
	 * No trailing newline, so it must be the last fragment of the text it ends.
	 */
	private static final String onefile = 
		"    -Xonefile  (deprecated)";
				
		
	/**
	 * Also lacks a trailing newline and is placed last in the enhance usage.
	 */
	private static final String quiet = 
		"    -quiet\n" +
		"               do not print progress information";
	
	/**
	 * Only the dictionary branch of the register usage includes this fragment.
	 */
	private final static String db = 
			"    -database <dbname>\n" +
			"               create or update the specified database\n";

	/**
	 * Both branches use code 510; with a dictionary the text adds -schema, the database option and
	 * onefile, without one it describes -database only.
	 */
	public static final MessageTemplate PTJ_USAGE_REGISTER = (theProduct.hasDictionary()?
		new MessageTemplate(510, 
				new StringBuffer("\nUsage: ptj -register (-create | -update) -schema <schema_name> [-database <dbname>] [options]\n" +
					 	"Registers classes in the schema specified by <schema_name>.\n" +
					 	"  options: \n" +
						db +
					 	ep +
        			 	xuxc).append(wdir).append(onefile).toString()) :
		new MessageTemplate(510, 
				new StringBuffer("\nUsage: ptj -register (-create | -update) -database <dbname> [options]\n" +
			 	"Creates or updates the database specified by <dbname>.\n" +
			 	"  options: \n" +
				ep +
			 	xuxc).append(wdir).toString()));			 


	/**
	 * Braces such as {option} are not numeric placeholders and survive expansion unchanged.
	 */
	public static final MessageTemplate PTJ_USAGE_START = new MessageTemplate(511, "\nUsage: ptj -start {option} <class>\n" +
			"Loads <class> for execution and enhances classes on-the-fly.\n" +
			"  options: \n" +
			ep + 
			xuxc);	
 
	/**
	 * Ends with quiet, so the text closes without a line break.
	 */
	public static final MessageTemplate PTJ_USAGE_ENHANCE = new MessageTemplate(512, "\nUsage: ptj -enhance [options]\n" +
			"This tool creates persistence-capable and persistence-aware classes.\n" +
			"  options:\n" +
			xuxc + 
			"    -prefix <prefix>\n" + 
			"               process only classes beginning with <prefix>\n" + 
			"               default: process all classes in enhancepath\n" + 
			"    -d <dir>   write enhanced class files to directory <dir>\n" + 
			"               default: overwrite the non-enhanced class files\n" + 
			quiet);
						

	/**
	 * Repeats the enhancepath help inline instead of using ep, with a different second line.
	 */
	public static final MessageTemplate PTJ_USAGE_FIELDS = new MessageTemplate(513, "\nUsage: ptj -fields {option} <class>\n" +
			"Display non-static and inherited fields of <class>.\n" +
			"  options: \n" +
			"    -recursive\n" +
			"               display classes of fields recursively\n" + 
			"    -filenames\n" +
			"               display directory or ZIP/Jar file names of classes\n" +
			"    (-ep | -enhancepath) <path>\n" +
			"               set search path for <class>");
	/**
	 * {0} carries the syntax error detail.
	 */
	public static final MessageTemplate PTJ_CONFIG_SYTNAX_ERROR = new MessageTemplate(514, "Syntax Error: {0}");

	
	/**
	 * Text ends in '\n', so the expanded message ends with a line separator.
	 */
	public static final MessageTemplate PTJ_BROWSE_EXPLANATION = new MessageTemplate(515, "\nUsage: ptj -browse {option} {<class>}\n" +
			"Display database classes and objects.\n" +
			"  options: \n" +
			"    -db <URL>\n" +
			"               opens database <URL>\n");


	/**
	 * Shown by OptionsEditor with three null arguments; the text has no numeric placeholders.
	 */
	public static final MessageTemplate PTJ_OPTEDIT_EXPLANATION = new MessageTemplate(516, "\nUsage: ptj -edit {option} {<class>}\n" +
			"Edits options files.\n" +
			"  options: \n" +
			ep +
			"    -conf < file>\n" +
			"               opens options file (default: ptj.opt)\n");

	/**
	 * Shares the ep fragment with the start, register and edit usages.
	 */
	public static final MessageTemplate PTJ_USAGE_SIZE_INFO = new MessageTemplate(517, "\nUsage: ptj -sizeInfo [options]\n" +
			"Show size info for classes and whole database.\n" +
			"  options: \n" +
			ep +
			"    -conf < file>\n" +
			"               specify option file (default \"ptj.opt\")\n");
	

	/**
	 * Leading tab indents the description under a command name.
	 */
	public static final MessageTemplate PTJ_FIELDS_EXPLANATION = new MessageTemplate(602, "\tDisplay non-static (inherited) fields of classes in classpath.");
	
	/**
	 * {0} is the class name, {1} where it was found.
	 */
	public static final MessageTemplate PTJ_WHICH_IN = new MessageTemplate(550, "Class '{0}' found in '{1}'.");

	public static final MessageTemplate PTJ_WHICH_NOT_FOUND = new MessageTemplate(551, "Class '{0}' not found in classpath.");

	/**
	 * Passes the first argument through unchanged apart from line-break conversion.
	 */
	public static final MessageTemplate PTJ_NEUTRAL = new MessageTemplate(552, "{0}");

	/**
	 * Same passthrough text as PTJ_NEUTRAL under its own code.
	 */
	public static final MessageTemplate PTJ_CONTEXT_PARSE = new MessageTemplate(553, "{0}");

	/**
	 * Each "\n\t" line becomes a separate indented output line after expansion.
	 */
	public static final MessageTemplate PTJ_DEPEND_EXPLANATION = new MessageTemplate(600, "\tDisplay dependencies of classes in classpath recursively.\n" +
			"\tUse options to specify package prefixes to ignore.\n" +
			"\t'-complete' checks the classpath for inconsistencies:\n" +
			"\t\tclasses that are statically unreachable,\n" +
			"\t\tclasses that are hidden by earlier entries, and\n" +
			"\t\tclasses whose package name does not match its location.");

	/**
	 * Single-line, tab-indented description with no placeholders.
	 */
	public static final MessageTemplate PTJ_INHERIT_EXPLANATION = new MessageTemplate(601, "\tDisplay superclasses and -interfaces of classes in classpath.");

	public static final MessageTemplate PTJ_WHICH_EXPLANATION = new MessageTemplate(603, "\tDisplay location of classes in the classpath.");

	public static final MessageTemplate PTJ_PCCHECK_EXPLANATION = new MessageTemplate(604, "\tCheck if persistence-capability respects inheritance relation.");

	/**
	 * {0} is the enhance-path entry, {1} the reason it failed.
	 */
	public static final MessageTemplate PTJ_ENHANCEPATH_ENTRY_NOT_FOUND = new MessageTemplate(605, "Enhance path entry '{0}': {1}");



}
