/*
 * Reads one or more options files into a single Context and converts it into the global metadata
 * supplied by the parent retriever. readAll first parses every file, reporting each as it is read,
 * then runs a GlobalContext2MetaDataVisitor over the combined context with the metadata as its
 * target. Failures are reported as compilation errors through the output reporter and never
 * propagate to the caller.
 */
package com.midaza.tools.ptjx;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.metadata.GlobalContext2MetaDataVisitor;
import com.midaza.tools.util.app.CompilationOutputReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class OptFileAllUserOptionsRetriever extends AllUserOptionsRetriever {

	/**
	 * Files read in array order by readIniOptionsFiles.
	 */
	private File[] myFiles;

	OptFileAllUserOptionsRetriever(File[] files, CompilationOutputReporter report) {
		super(report);
		myFiles = files;
	}

	/**
	 * Converts each name into a File without checking that it exists; a missing file surfaces only
	 * later in readAll.
	 */
	OptFileAllUserOptionsRetriever(String[] filenames, CompilationOutputReporter report) {
		super(report);
		myFiles = new File[filenames.length];
		for(int i=0; i<filenames.length; i++) {
			myFiles[i] = new File(filenames[i]);
		}
	}

	/**
	 * Parsing finishes before any metadata is touched, so an unreadable file leaves the metadata
	 * as it was.
	 */
	public final void readAll()  {

		try {
			Context tmp_context = readIniOptionsFiles(myFiles);
			GlobalContext2MetaDataVisitor gc2g = new GlobalContext2MetaDataVisitor(getOutputReporter());
			GlobalMetaData g_meta = getGlobalMetaData();
			// set enableOdmg and its isDefault flag before handing the metadata to the visitor
			g_meta.setEnableOdmg(true);
			g_meta.setEnableOdmgIsDefault(false);
			// The target must be set before the visit; finish is called after it, once the whole
			// context has been walked.
			gc2g.setTargetData(g_meta);
			tmp_context.visit(gc2g);
			gc2g.finish();
		} catch(FileNotFoundException fnfe) {
			// Must precede the IOException catch, since FileNotFoundException is a subclass and
			// would otherwise be unreachable.
			getOutputReporter().report(new CompilationError(MessageTemplate.PTJ_CONFIG_FILE_NOT_FOUND, fnfe.getMessage(), null, null));
		} catch(IOException ioe) {
			getOutputReporter().report(new CompilationError(MessageTemplate.REGISTER_CONFIG_FILE_NOT_LOADED, ioe.toString(), null, null));
		} catch(ContextException cex) {
			getOutputReporter().report(new CompilationError(MessageTemplate.REGISTER_CONFIG_FILE_NOT_LOADED, cex.toString(), null, null));
		}

		
	}

	private Context readIniOptionsFiles(File options[]) throws IOException, ContextException {

		Context globalContext = Context.create(); 

		for(int f = 0; f < options.length; f++) {
			// Reported before reading, so the message names the file even when reading it fails.
			getOutputReporter().report(new CompilationMessage(MessageTemplate.ENHANCER_FOUND_OPT_FILE, FileHelper.getNicePath(options[f]), null, null));
			// All files go into one context; the first exception stops reading the remaining
			// files.
			globalContext.read( new FileInputStream(options[f]), options[f] );
		}
		return globalContext;
	}
}
