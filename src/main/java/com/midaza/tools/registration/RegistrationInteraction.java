package com.midaza.tools.registration;

import com.midaza.tools.util.app.CompilationOutputReporter;

/**
**		This class is used to communicate with the developer. This is the
**		basic class.
*/
public abstract interface RegistrationInteraction extends CompilationOutputReporter
{

	/*--- abstract methods ----------------------------------------------------*/

    /**
    * Report an error message to the developer. This message must be reported
	* very detailed.
    * @param contents The explanation of the error to be reported.
    */
	public abstract void error
			(		String			p_contents
			);

    /**
    * send an informational message to the developer. This message must be reported
	* very detailed.
    * @param contents The informational text to be reported.
    */
	public abstract void info
			(		String			p_contents
			);

    /**
    * Find out whether the user wants to update the data model.
    * @return Whether the user wants to update or not.
    */
	public abstract boolean wantUpdate();

    /**
    * Find out whether the user wants to update the data model if
    * a create of the data model was not successful.
    * @param dbName The name of the database the user wants to update.
    * @param reason The reason the creation of a new data model was not
    * successful.
    * @return Whether the user wants to update after creation has failed or not.
    */
	public abstract boolean wantUpdateAfterCreateFails
			(		String			p_dbName
			,		String			p_reason
			);

    /**
    * Find out whether the user wants to create the data model.
    * @return Whether the user wants to create or not.
    */
	public abstract boolean wantCreate();

    /**
    * Find out whether the user wants to create the data model if
    * an update of the data model was not successful.
    * @param dbName The name of the database the user wants to create.
    * @param reason The reason the update of the data model was not
    * successful.
    * @return Whether the user wants to create after update has filed or not.
    */
	public abstract boolean wantCreateAfterUpdateFails
			(		String			p_dbName
			,		String			p_reason
			);

}
