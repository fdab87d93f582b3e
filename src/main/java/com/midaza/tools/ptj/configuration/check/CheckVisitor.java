/*
 * Base for configuration visitors that count and report issues. Subclasses track the element being
 * visited in currentConfiguration and pass each problem to foundIssue, which either reports it or
 * repairs it, depending on the flag fixed at construction. Callers then read getNumberOfIssues.
 */
package com.midaza.tools.ptj.configuration.check;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.Configuration;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;
import com.midaza.tools.ptj.configuration.ConfigurationVisitorAdapter;
import com.midaza.tools.util.app.CompilationOutputReporter;

abstract class CheckVisitor extends ConfigurationVisitorAdapter {

    private int numberOfIssues;

    protected CompilationOutputReporter reporter;

    protected ClassesPersistenceConfiguration persistenceConf;

    protected Configuration currentConfiguration;

    protected FileLocation currentLocation;

    private boolean doRepair;

    CheckVisitor(CompilationOutputReporter theReporter, ClassesPersistenceConfiguration theConf, boolean isDoRepair) {
        reporter = theReporter;
        persistenceConf = theConf;
        doRepair = isDoRepair;
    }

    /**
     * Counts the issue in both modes. In repair mode the repair text is reported before the repair
     * action runs; otherwise only the error text is reported.
     */
    protected void foundIssue(CheckIssue issue) {
        ++numberOfIssues;
        if (doRepair) {
            reporter.report(new ConfigurationMessage(issue.getRepairText(), null, 0));
            issue.repair();
        } else {
            reporter.report(new ConfigurationMessage(issue.getErrorText(), null, 0));
        }
    }

    protected String getCurrentName() {
        return currentConfiguration.getName();
    }


    int getNumberOfIssues() {
        return numberOfIssues;
    }

    /**
     * Builds the message from the exception alone, prefixed with "Caught exception: ". It does not
     * count toward getNumberOfIssues.
     */
    protected void reportException(String string, Exception ex) {
        reporter.report(new ConfigurationMessage(new StringBuffer("Caught exception: ").append(ex).toString(), null, 2));
    }


}
