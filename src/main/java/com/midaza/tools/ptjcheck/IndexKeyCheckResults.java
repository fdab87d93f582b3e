/*
 * Collects the findings of an index key check, counts errors and warnings, and prints them as one
 * report. The "output" property chooses the report format, and no report is kept or printed when
 * it is absent. The "breakOnError" property decides whether the first error stops the check.
 * Findings are grouped by index name, or for class-level problems by class name plus a trailing
 * space, and each group keeps its entries in the order they were reported.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.index.BTKey;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

class IndexKeyCheckResults {
    private int numberOfErrors = 0;
    private int numberOfWarnings = 0;
    private boolean breakOnError;
    private String outFormat;
    private Properties props;
    private PrintStream output;
    /**
     * Maps each group name to the List of IndexKeyError entries reported for it; it is filled only
     * when an output format is set.
     */
    private Hashtable errors;

    IndexKeyCheckResults(Properties props, PrintStream output) {
        this.props = props;
        outFormat = this.props.getProperty("output");
        breakOnError = this.props.containsKey("breakOnError")
                && this.props.getProperty("breakOnError").equals("true");
        this.output = output;
        errors = new Hashtable();
    }

    /**
     * The counts are kept even when no format is set, so the totals stay right without a report. A
     * true mayBeError counts an error and a false one counts a warning; only an error can raise
     * BreakOnErrorException, which is thrown after the entry was stored.
     */
    void error(String group, int objId, BTKey key, String err,
            Exception exc, boolean mayBeError) {
        if (outFormat != null) {
            IndexKeyError ikErr = new IndexKeyError(objId, key, err, exc,
                                                    mayBeError);
            List group_list = (List) errors.get(group);
            if (group_list == null) { //first entry for this group - create its list
                group_list = new ArrayList();
                errors.put(group, group_list);
            }
            group_list.add(ikErr);
        }
        if (mayBeError) {
            this.numberOfErrors++;
        }
        else {
            this.numberOfWarnings++;
        }
        if (breakOnError && mayBeError) {
            throw new BreakOnErrorException(group);
        }
    }

    int getNumberOfErrors() {
        return numberOfErrors;
    }

    int getNumberOfWarnings() {
        return numberOfWarnings;
    }

    void print(String connectURL) {
        if (outFormat == null) {
            return;
        }
        // Any output value other than "xml" gives the non-XML form.
        CheckResultBuffer out = new CheckResultBuffer(outFormat.equals("xml"), 0);
        out.beginScope("DatabaseIndexKeyCheckResults");
        out.appendFScope("Database", connectURL);
        out.appendFScope("CheckDate", new Date(System.currentTimeMillis()).
                         toString());
        if (props.getProperty("className") != null ||
            props.getProperty("indexName") != null) {
            out.beginScope("CheckedStatus");
            if (props.getProperty("className") != null) {
                out.appendFScope("Class", props.getProperty("className"));
            }
            if (props.getProperty("indexName") != null) {
                out.appendFScope("Index", props.getProperty("indexName"));
            }
            out.endScope("CheckedStatus");
        }

        out.appendFScope("NumberOfErrors", this.numberOfErrors);
        out.appendFScope("NumberOfWarnings", this.numberOfWarnings);
        // The two enumerations are advanced in step so that each list is paired with its own group
        // name, which holds only while the table is not changed during the walk.
        Enumeration list = errors.elements();
        Enumeration groups = errors.keys();
        while (list.hasMoreElements()) {
            List tree_list = (List) list.nextElement();
            Iterator iter = tree_list.iterator();
            String treeName = (String)groups.nextElement();
            String scopeName = "Index";
            // A trailing space marks a class-level group, so it is printed under a Class scope
            // rather than an Index scope.
            if (treeName.endsWith(" ")) scopeName = "Class";
            out.beginListScope(scopeName, treeName, tree_list.size());
            while (iter.hasNext())
                ( (IndexKeyError) iter.next()).print(out);
            out.endScope(scopeName);
        }
        out.endScope("DatabaseIndexKeyCheckResults");
        this.output.println(out.toString());
    }
}
