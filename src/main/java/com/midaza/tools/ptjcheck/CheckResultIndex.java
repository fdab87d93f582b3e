/*
 * Collects the errors and warnings found while checking database indexes and renders them as a
 * text or XML report. Every error and warning overload builds an IndexResult and hands it to
 * addResult. addResult files the result in a set kept per index name and counts it once. When
 * breakOnError is on, an error also aborts the check with BreakOnErrorException. The do* flags and
 * indexName only shape the CheckedStatus section of print. contains lets callers ask whether an
 * index already has a given error code.
 */
package com.midaza.tools.ptjcheck;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

class CheckResultIndex {

	private boolean breakOnError; // on error return control immediately to the
									// caller
	private boolean doSystem;
	private boolean doUser; // check system and/or user indexes.
	private boolean doTree;
	private boolean doRecord; // do tree, record data, ini & buffer stuff ?
	private boolean doUserFull; // do full check with sorting up sys nodes ?
	private String indexName; // database index name.

	/**
	 * These counters rise only when a result not already in its index's set is added, so a
	 * repeated result leaves them unchanged.
	 */
	private int numErrors = 0;
	private int numWarnings = 0;

	// maps index name to a Set of IndexResults for all the different errors and
	// warnings
	private Hashtable errors = new Hashtable();

	/**
	 * These error codes are stored in IndexResult and matched by contains. Errors and warnings
	 * share this one numbering.
	 */
	static final int CannotOpenError = 1;
	static final int CannotOpenFatalError = 2;
	static final int IndexScanInternalError = 3;
	static final int IndexScanFatalError = 4;
	static final int IndexWalkInternalError = 5;
	static final int IndexWalkFatalError = 6;
	static final int IndexMissingError = 7;
	static final int IndexObsoleteWarning = 8;
	static final int BufferMissingInSystemError = 9;
	static final int BufferMissingError = 10;
	static final int TypeMissingError = 11;
	static final int RecordReadError = 12;
	static final int ClassReadError = 13;
	static final int MaxBufferIdError = 14;
	static final int NumEntriesError = 15;
	static final int NumDupEntriesError = 16;
	static final int NumDupListsError = 17;
	static final int BufferTypeError = 18;
	static final int LinkingError = 19;
	static final int BufferTypeError2 = 20;
	static final int RecordTypeError = 21;
	static final int TypeCountError = 22;
	static final int SortingError = 23;
	static final int UniqError = 24;
	static final int WrongCountError = 25;
	static final int IndexMarkedWarning = 26;
	static final int IndexDescriptionError = 27;

	CheckResultIndex(boolean breakOnError, boolean doSystem, boolean doUser, boolean doTree, boolean doRecord,
			boolean doUserFull, String indexName) {
		this.breakOnError = breakOnError;
		this.doSystem = doSystem;
		this.doUser = doUser;
		this.doTree = doTree;
		this.doRecord = doRecord;
		this.doUserFull = doUserFull;
		this.indexName = indexName;
	}

	private void addResult(String indexName, IndexResult cr, boolean tagWithError) {
		Set l = (Set) errors.get(indexName);
		if (l == null) {
			l = new HashSet();
			errors.put(indexName, l);
		}
		// The set's own equality decides what counts as a duplicate. An equal result is neither
		// counted nor stored twice.
		if (l.contains(cr) == false) {
			if (tagWithError)
				numErrors++;
			else
				numWarnings++;
			l.add(cr);
		}
		// The throw happens even for a duplicate error. It comes after the result is filed, so the
		// result is already in the report when the caller catches it.
		if (breakOnError && tagWithError) {
			throw new BreakOnErrorException(indexName);
		}
	}

	boolean contains(String idxName, int error) {
		// Scans that index's results one by one. An index with nothing recorded yields false.
		Set l = (Set) errors.get(idxName);
		if (l == null)
			return false;
		Iterator iter = l.iterator();
		while (iter.hasNext()) {
			IndexResult cr = (IndexResult) iter.next();
			if (cr.getErrorCode() == error)
				return true;
		}
		return false;
	}

	/**
	 * add a new error
	 **/
	void error(String indexName, int errorCode) {
		// The shorter overloads pass zero for tree id, key segment and tree type, and null for the
		// exception.
		error(indexName, errorCode, 0, 0, 0, null);
	}

	void error(String indexName, int errorCode, int treeId) {
		error(indexName, errorCode, treeId, 0, 0, null);
	}

	void error(String indexName, int errorCode, int treeId, int keySegment) {
		error(indexName, errorCode, treeId, keySegment, 0, null);
	}

	void error(String indexName, int errorCode, int treeId, int keySegment, int treeType) {
		error(indexName, errorCode, treeId, keySegment, treeType, null);
	}

	void error(String indexName, int errorCode, int treeId, int keySegment, int treeType, Exception ex) {
		IndexResult cr = new IndexResult(indexName, errorCode, treeId, keySegment, treeType, ex);
		addResult(indexName, cr, true);
	}

	void error(String indexName, int errorCode, int treeId, Exception ex) {
		error(indexName, errorCode, treeId, 0, 0, ex);
	}

	void error(String indexName, int errorCode, Exception ex) {
		error(indexName, errorCode, 0, 0, 0, ex);
	}

	void error(String indexName, int errorCode, String key) {
		IndexResult cr = new IndexResult(indexName, errorCode, key);
		addResult(indexName, cr, true);
	}

	int getNumberOfErrors() {
		return numErrors;
	}

	int getNumberOfWarnings() {
		return numWarnings;
	}

	String print(String databaseName, boolean xml, boolean verbose) {
		CheckResultBuffer b = new CheckResultBuffer(xml, 0);
		b.beginScope("DatabaseIndexCheckResults");
		b.appendFScope("Database", databaseName);
		b.appendFScope("CheckDate", new Date(System.currentTimeMillis()).toString());
		// CheckedStatus appears only when some check was switched off or a single index was named.
		// With every flag on and no name, the section is left out.
		if (doUser == false || doSystem == false || doRecord == false || doTree == false || doUserFull == false
				|| indexName != null) {
			b.beginScope("CheckedStatus");
			// When doUser and doSystem are both true, no scope tag is written here. For example,
			// doRecord false alone yields only NoRecordCheck.
			if (doUser == false && doSystem == true) {
				b.appendScope("SystemIndexes");
			} else if (doUser == true && doSystem == false) {
				b.appendScope("UserIndexes");
			} else if (doUser == false && doSystem == false) {
				b.appendScope("Index", indexName);
			}
			if (doRecord == false) {
				b.appendScope("NoRecordCheck");
			}
			if (doTree == false) {
				b.appendScope("NoTreeCheck");
			}
			if (doUserFull == false) {
				b.appendScope("PartialUserIndexCheck");
			}
			b.endScope("CheckedStatus");
		}

		b.appendFScope("NumberOfErrors", numErrors);
		b.appendFScope("NumberOfWarnings", numWarnings);

		// Hashtable enumeration order is unspecified, so the index groups may appear in any order.
		Enumeration hashI = errors.elements();
		while (hashI.hasMoreElements()) {
			boolean first = true;
			Set l = (Set) hashI.nextElement();
			Iterator iter = l.iterator();
			while (iter.hasNext()) {
				IndexResult cr = (IndexResult) iter.next();
				// The group header takes its name and item count from the first result. Each set
				// holds only results filed under one index name.
				if (first) {
					b.beginListScope("Index", cr.indexName, l.size());
				}
				first = false;
				// Each result renders itself at indent 2, which places it inside the
				// DatabaseIndexCheckResults and Index scopes.
				b.append(cr.print(xml, 2, verbose));
			}
			// Ends the group only if one was opened, so an empty set writes no unmatched end tag.
			if (!first) {
				b.endScope("Index");
			}
		}
		b.endScope("DatabaseIndexCheckResults");
		return b.toString();
	}

	public String toString() {
		// Gives a plain-text, non-verbose dump with an empty database name.
		return print("", false, false);
	}

	void warning(String indexName, int errorCode) {
		warning(indexName, errorCode, "");
	}

	void warning(String indexName, int errorCode, String key) {
		IndexResult cr = new IndexResult(indexName, errorCode, key);
		// Warnings are counted separately and never trigger breakOnError.
		addResult(indexName, cr, false);
	}
}
