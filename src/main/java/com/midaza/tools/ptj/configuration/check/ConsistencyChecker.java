/*
 * Runs a consistency check over a persistence configuration: checkOptions builds a
 * ConsistencyCheckVisitor from the stored reporter and the safe flag, lets the configuration visit
 * it, and returns the visitor's count of issues.
 */
package com.midaza.tools.ptj.configuration.check;

import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.util.app.CompilationOutputReporter;

public class ConsistencyChecker {

	static final boolean DEBUG = true;
	
	private ClassesPersistenceConfiguration persistenceConfiguration;
	private CompilationOutputReporter reporter;

	public ConsistencyChecker(ClassesPersistenceConfiguration p, CompilationOutputReporter reporter) {
		this.persistenceConfiguration = p;
		this.reporter = reporter;
	}

	public int checkOptions( boolean safe )
	{
		ConsistencyCheckVisitor cv = new ConsistencyCheckVisitor(reporter, persistenceConfiguration, safe);
		persistenceConfiguration.visit(cv);
		return cv.getNumberOfIssues();
	}

}
