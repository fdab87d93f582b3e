package com.midaza.tools.registration;

/**
**		Interface for callbacks reported during the registration process.
*/
public interface LateRegistrationInteraction extends RegistrationInteraction
{

	/*--- abstract methods ----------------------------------------------------*/

    /**########################
    * Callback invoked before a class is registered into a schema.
    * @param schemaName the schema the class is registered into.
    * @param className the class that is registered.
    */
	public void registeringBegin
			(		String 			schemaName,
					String 			className
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has detected differences between the
    * old realisation id for this name and the current realisation id.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void resultChangedOldVersion
			(		String 			p_invRealisationId
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has detected differences between the
    * old realisation id for this name and the current realisation id,
    * but there s no layout difference, i.e. only a difference within the
    * members methods, but not within anything else.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void structureChanged
			(		String 			p_invRealisationId
			);

    /**########################
    * Callback invoked when it has been decieded to commit the changes made
    * to meta data, and the changes are commited.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void registeringFinished
			(		String 			p_invRealisationId
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has detected no changes between the
    * old realisation id for this name and the current realisation id.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void resultSameVersion
			(		String			p_invRealisationId
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if an error occured.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void resultError					
			(		String			p_invRealisationId
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has not found a previous version
    * for the data type.
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void resultNewMetaType
			(		String			p_invRealisationId
			);


    
    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has detected a change in the layout of
    * the disk layout of a persistent class. 
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void diskLayoutChanged
			(		String 			p_invRealisationId
			);

    /**########################
    * Callback invoked while registering invariantRealisationId is handled
    * if the registration service has detected a change in the layout of
    * the memory layout of a persistent or C++ class. 
    * @param invRealisationId Specifies the invariant realisation of a
    *		metatype or a persistent type. This information is used to
    *		identify a class at different time points.
    */
	public void memoryLayoutChanged
			(		String 			p_invRealisationId
			);

    /**########################
    * Callback invoked while a new database is created.
    * @param dbName The database name.
    */
	public void createDatabase
			(		String 			p_dbName
			);

    /**########################
    * Callback invoked while a database is updated.
    * @param dbName The database name.
    */
	public void updateDatabase
			(		String 			p_dbName
			);

    /**########################
    * Callback invoked while creating the persistent indices.
    * @param rootPath The full path to the index file.
    */
	public void indexChanged
			(		String			p_rootPath
			);

    /**########################
    * Callback invoked to evaluate whether the changes should be written to
    * the meta data or not.
    * @param target The name of the target.
    */
	public boolean wantCommitModification
			(		String			p_target
			);

    /**########################
    * Callback invoked at the end of registration process to determine which
    * minimum structure is to be created in the target.
    * @param target The name of the target.
    */
	public void minStructureChanged
			(		String			p_target
			);

    /**########################
    * Callback invoked while registering schema name is handled
    * if a list of packages is to be added to the master schema.
    * @param masterSchemaName
    * @param schemaName
    */
	public void addSubSchema
			(		String			p_masterSchemaName,
					String			p_schemaName
			);

    /**###########################
    * Callback invoked while creating classes for a Java compilation unit
    * for an entity compilation. 
    * @param compUnitName 
    */
	public void classesAdded
			(		String			p_compUnitName
			);

}
