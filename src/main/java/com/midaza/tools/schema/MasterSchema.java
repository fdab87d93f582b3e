package com.midaza.tools.schema;

import com.midaza.tools.schema.peer.MasterSchemaPeer;
import com.midaza.tools.schema.util.SchemaURL;

import java.util.Vector;

public class MasterSchema extends Schema
{
	Vector			subSchemata;
	Vector			addedSubSchemata;
	Vector			removedSubSchemata;

	
	/*===============================================================*\
	 * ---------------------- constructor ----------------------------
	\*===============================================================*/
	public MasterSchema(String name) throws SchemaException
	{
		super(name);
		
		subSchemata			= new Vector(10, 10);
		addedSubSchemata	= new Vector(5, 5);
		removedSubSchemata	= new Vector(5, 5);
	}
	
	
	/*===============================================================*\
	 * ---------------------- private methods ------------------------
	\*===============================================================*/
	private final MasterSchemaPeer PEER()
	{
		// peer must be null or a MasterSchemaPeer. Any other peer type makes this cast fail.
		return((MasterSchemaPeer)peer);
	}

	
	/*===============================================================*\
	 * ---------------------- package methods ------------------------
	\*===============================================================*/		
	boolean contains(Vector vec, SchemaURL url)
	{
		// URLs match by complete name, not by object identity. Two parsed copies of the same
		// string count as equal.
		for (int i = 0; i < vec.size(); i++)
		{
			if (((SchemaURL)vec.elementAt(i)).
					getCompleteName().equals(url.getCompleteName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * This version of createPeer() ensures that 
	 * a MasterSchemaPeer is created.
	 */
	synchronized void createPeer()
	  throws SchemaRuntimeException, SchemaException
	{
		// The master peer is created only once. It is set before super.createPeer() so the
		// superclass finds it already in place.
		boolean bAlreadyExists = (PEER() != null);

		if (!bAlreadyExists)
		{
			// Create peer
			peer = getFactory().createMasterSchema(this);
		}
	
		super.createPeer();
	}
	/**
	 * This version of isLinked() ensures that the
	 * changed linked state of this schema's members won't return
	 * a false posivite state.
	 * 
	 * @return <code>true</code> if linked; <code>false</code> otherwise.
	 */
	boolean isLinked()
	{
		// Pending sub-schema additions or removals mean the schema is not linked, even if the
		// superclass reports linked.
		return super.isLinked() && addedSubSchemata.size() == 0 &&
			removedSubSchemata.size() == 0;
	}
	/**
	 * This version of linkScheme() adds additional code to also link 
	 * the subschemas to the master schema.
	 *  
	 * @throws	SchemaException	in case of errors
	 */
	void linkSchema() throws SchemaException
	{
		// link child schemata
		super.linkSchema();

		// The superclass links first. Sub-schemas are touched only when there are pending changes.
		boolean linkSubSchemata =
			this.addedSubSchemata.size() != 0 ||
			this.removedSubSchemata.size() != 0;
		if (linkSubSchemata)
		{
			// Add newly added subschemata
			while (addedSubSchemata.size() > 0)
			{
				SchemaURL url = (SchemaURL)addedSubSchemata.elementAt(0);
				PEER().addSubSchema(url);
				this.subSchemata.addElement(url);
				this.addedSubSchemata.removeElementAt(0);
			}
			// Each entry leaves the pending list as soon as the peer has added it.
			this.addedSubSchemata.removeAllElements();
		
			// Remove newly removed subschemata
			for (int i = 0; i < this.removedSubSchemata.size(); i++)
			{
				SchemaURL url = (SchemaURL)this.removedSubSchemata.elementAt(i);
				PEER().removeSubSchema(url);
				remove(this.subSchemata, url);
			}
			this.removedSubSchemata.removeAllElements();
		}
	}
	void openSchema(int openType) throws SchemaException
	{
		// open subschemata
		super.openSchema(openType);
		
		// After opening, the peer's list replaces the local sub-schema list.
		this.subSchemata = PEER().getSubSchemata();
	}
	void remove(Vector vec, SchemaURL url)
	{
		// Only the first entry with a matching complete name is removed.
		for (int i = 0; i < vec.size(); i++)
			if (((SchemaURL)vec.elementAt(i)).
			  getCompleteName().equals(url.getCompleteName()))
			{
				vec.removeElementAt(i);
				return;
			}
	}

	// Closes the schema	
	void closeSchema() throws SchemaException
	{
		// close child schemata
		super.closeSchema();

		// Closing drops all sub-schema state, pending or linked. It is restored by openSchema.
		this.addedSubSchemata.removeAllElements();
		this.subSchemata.removeAllElements();
		this.removedSubSchemata.removeAllElements();
	}
	
	
	/*===============================================================*\
	 * ---------------------- public methods -------------------------
	\*===============================================================*/
	public synchronized void addSubSchema(String url)
	   throws SchemaException
	{
		checked();
		checkModify();
			
		SchemaURL parsedURL = new SchemaURL(url);
		
		if (getProtocol() == null ? parsedURL.getProtocol() != null
		  : !getProtocol().equals(parsedURL.getProtocol()))
		{
			throw new SchemaException("Master schema and subschema do not " +
									  "use the same protocol");
		}
		
		if (!getHost().equals(parsedURL.getHost()))
		{
			throw new SchemaException("Master schema and sub schema " +
									  "do not use the same host");   
		}
		
		// An add changes nothing on the peer until linkSchema runs. A URL already pending or
		// linked is not queued twice.
		if (!contains(this.addedSubSchemata, parsedURL) &&
		  !contains(this.subSchemata, parsedURL))
		{
			this.addedSubSchemata.addElement(parsedURL);
		}
		// Cancels any pending removal, so a URL is never in both pending lists.
		remove(this.removedSubSchemata, parsedURL);
	}
	/**
	 * Update this schema to reflect changes from outside the
	 * schema management system.
	 *
	 * @throws SchemaException 	in case of errors
	 * @throws SchemaOpenedException 	in case the schema is open
	 */
	public synchronized void update()
	  throws SchemaException
	{
		// update works on its own short-lived peer, so it is refused while the schema is open.
		if (isOpen())
		{
			throw new SchemaOpenedException();
		}
		
		// open the connection to the master schema
		createPeer();
		try
		{
			PEER().update(); 
		}
		finally
		{
			// The temporary peer is destroyed even when the update fails.
			destroyPeer();
		}
	}
	
	/**
	 * Remove a subschema from the master schema.
	 * 
	 * @param	url a string that describes the sub schema url
	 * 
	 * @throws	SchemaException 	in case of errors
	 * @throws	SchemaCheckedException	in case the schema is checked
	 * @see		#addSubSchema(String)
	 */
	public synchronized void removeSubSchema(String url)
	  throws SchemaException
	{    
		checked();
		checkModify();
		
		SchemaURL parsedURL = new SchemaURL(url);
		
		// A null master protocol matches only a null sub-schema protocol.
		if (getProtocol() == null ? parsedURL.getProtocol() != null
		  : !getProtocol().equals(parsedURL.getProtocol()))
		{
			throw new SchemaException("Master schema and sub schema " +
									  "do not use the same protocol");
		}
		
		if (!getHost().equals(parsedURL.getHost()))
		{
			throw new SchemaException("Master schema and sub schema " +
									  "do not use the same host");
		}
		
		// A removal is queued only for a URL that is linked, and never twice.
		if (!contains(this.removedSubSchemata, parsedURL) && (
		  contains(this.subSchemata, parsedURL)))
		{
			this.removedSubSchemata.addElement(parsedURL);
		}
		// Cancels any pending addition, so a URL is never in both pending lists.
		remove(this.addedSubSchemata, parsedURL);
	}
}
