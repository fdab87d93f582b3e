/*
 * Orders schema information entries so that each comes after every schema it references, and keeps
 * the entries that can't be placed. Both constructors copy the entries into unsortedSchemaInfos,
 * build a table from schema to entry and run analyzeDependencies at once; afterwards the result is
 * only read through the three query methods.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.tools.schema.Schema;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * B-RulzTM SchemataDependencyAnalyzer.
 */
class SchemataDependencyAnalyzer
{
	private Vector sortedSchemaInfos;
	private Vector unsortedSchemaInfos;
	
	public SchemataDependencyAnalyzer( Hashtable schemaInfosOfSchema )
	{
		Hashtable infoOfSchema;
		if ( schemaInfosOfSchema.size() == 0 )
		{
			infoOfSchema = new Hashtable();
			unsortedSchemaInfos = new Vector();
		}
		else
		{
			infoOfSchema = new Hashtable( schemaInfosOfSchema.size() );
		}
		unsortedSchemaInfos = new Vector( schemaInfosOfSchema.size() );
		Enumeration inls = schemaInfosOfSchema.elements();
		while( inls.hasMoreElements() )
		{
			RegistrySchemaInformations info =
			  (RegistrySchemaInformations)inls.nextElement();
			infoOfSchema.put( info.getSchema() , info );
			unsortedSchemaInfos.addElement( info );
		}
		analyzeDependencies( infoOfSchema );
		// cleanup
		infoOfSchema.clear();
		infoOfSchema = null;
	}
	
	public SchemataDependencyAnalyzer( Iterator schemaInfos )
	{
		Hashtable infoOfSchema = new Hashtable();
		unsortedSchemaInfos = new Vector();
		while( schemaInfos.hasNext() )
		{
			RegistrySchemaInformations info =
			  (RegistrySchemaInformations)schemaInfos.next();
			infoOfSchema.put( info.getSchema() , info );
			unsortedSchemaInfos.addElement( info );
		}
		analyzeDependencies( infoOfSchema );
		// cleanup
		infoOfSchema = null;
	}
	
	/**
	 * Each round scans the unsorted entries from the start, moves the first one whose referenced
	 * schemata all map to entries already sorted, and starts over; it stops after a round that
	 * moves nothing. Example: A references B and B references nothing, so round one moves B, round
	 * two moves A, and round three moves nothing. Entries in a reference cycle, or referencing
	 * themselves, never qualify and stay unsorted.
	 */
	private void analyzeDependencies( Hashtable infoOfSchema )
	{
		if ( unsortedSchemaInfos.size() == 0 )
		{
			sortedSchemaInfos = new Vector();
			return;
		}
		sortedSchemaInfos = new Vector( unsortedSchemaInfos.size() );
		// move one resolvable schema per round until nothing changes
		while ( true )
		{
			boolean somethingChanged = false;
			for ( int i = 0; i < unsortedSchemaInfos.size(); i++ )
			{
				RegistrySchemaInformations ri = (RegistrySchemaInformations)unsortedSchemaInfos.elementAt( i );
				Schema[] referencedSchemata = ri.getReferencedSchemata();
				boolean allUsedSchemataRegistered = true;
				for ( int j = 0; j < referencedSchemata.length; j++ )
				{
					// A referenced schema with no entry in the table gives null, which the sorted
					// vector never holds, so the referencing entry stays unsorted.
					RegistrySchemaInformations usedReg = (RegistrySchemaInformations)infoOfSchema.get( (Schema)referencedSchemata[j] );
					if ( !sortedSchemaInfos.contains( usedReg ) )
					{
						allUsedSchemataRegistered = false;
						break;
					}
				}
				if ( allUsedSchemataRegistered )
				{
					sortedSchemaInfos.addElement( ri );
					somethingChanged = true;
					unsortedSchemaInfos.removeElementAt( i );
					break;	
				}
			}
			if ( !somethingChanged )
				break;
		}
	}
	
	/**
	 * True when entries remained unplaced, which includes entries that reference schemata absent
	 * from the input.
	 */
	public boolean foundCyclicDependencies()
	{
		return ( unsortedSchemaInfos.size() != 0 );
	}
	
	public Enumeration getSchemaInfosSortedByDependencies()
	{
		return sortedSchemaInfos.elements();
	}
	
	public Enumeration getUnresolvedSchemaInfos()
	{
		return unsortedSchemaInfos.elements();
	}
}
