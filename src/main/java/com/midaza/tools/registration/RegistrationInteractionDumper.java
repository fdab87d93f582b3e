/*
 * Sends error and info text to the inherited report method unchanged, and answers all four create
 * and update questions false.
 */
package com.midaza.tools.registration;

import com.midaza.tools.util.app.CompilationDumper;

/**
** Reports messages through the compilation dumper and answers every question with no.
*/
public class RegistrationInteractionDumper extends CompilationDumper implements RegistrationInteraction
{


    public void error(String errMsg)
    {
		report(errMsg);
    }

    public void info(String infoMsg)
    {
		report(infoMsg);
    }

    /**
     * A false answer means a caller using this dumper never gets approval to create or update a
     * data model.
     */
    public boolean wantCreate()
    {
		return	false;
    }

    public boolean wantCreateAfterUpdateFails(String dbName, String reason)
    {
		return	false;
    }

    public boolean wantUpdate()
    {
		return	false;
    }

    public boolean wantUpdateAfterCreateFails(String dbName, String reason)
    {
		return	false;
    }

}
