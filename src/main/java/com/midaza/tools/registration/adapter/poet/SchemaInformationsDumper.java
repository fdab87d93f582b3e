/*
 * Prints a tree of meta classes to standard output as indented, XML-like tags, one line per
 * element. The static dump methods feed an iterator of MetaClass objects to visitAll, which calls
 * onMetaClassBegin and, only when that returns true, lets the class walk itself with this visitor
 * and then calls onMetaClassEnd. The Begin and End callbacks share the indentation counter, one
 * space per level, and the visited set, which lets each class expand fully only once per dumper.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.tools.schema.Inheritance;
import com.midaza.tools.schema.MetaClass;
import com.midaza.tools.schema.MetaType;
import com.midaza.tools.schema.Visitor;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * B-RulzTM SchemaInformationsDumper.
 */
public class SchemaInformationsDumper implements Visitor
{
	private PrintStream ps = System.out;	
	/**
	 * Holds every class already opened by onMetaClassBegin; a class met again is printed as a
	 * self-closing tag and is not descended into.
	 */
	private Set visited = new HashSet();
	private int indentation;
	
	/**
	 * Each list goes through its own dumper, so visited and indentation restart for the persistent
	 * system classes, and a class found in both lists is expanded twice.
	 */
	public static void dump( RegistrySchemaInformations i )
	{
		dump( i.getMetaClasses() );
		dump( i.getMetaPersistentSystemClasses() );
	}
	
	public static void dump( Iterator mos )
	{
		visitAll( mos , new SchemaInformationsDumper() );
	}
	
	//=== Implementation of Visitor =====================================
	public void onBaseType( int id )
	{
		printlnIndented( new StringBuffer( "<base-type id=\"" ).append( id ).append( "\"/>" ).toString() );
	}
	
	/**
	 * Prints the inherited class with its persistent and virtual flags as one self-closing tag,
	 * and prints nothing when inher or its meta class is null; it always returns false.
	 */
	public boolean onInheritanceBegin( Inheritance inher )
	{
		if ( inher != null )
		{
			MetaClass mc = inher.getMetaClass();
			if ( mc != null )
			{
				String name = mc.getClassName();
				indent();
				ps.print( new StringBuffer( "<inheritance class=\"" ).append( name ).append( "\"" ).toString() );
				ps.print( new StringBuffer( " pers=\"" ).append( inher.isPersistentInheritance() ).append( "\"" ).toString() );
				ps.print( new StringBuffer( " virtual=\"" ).append( inher.isVirtualInheritance() ).append( "\"" ).toString() );
				ps.println( "/>" );
			}
		}
		return false;
	}
	
	public void onInheritanceEnd() {}
	
	/**
	 * Joins the interface entries with commas, e.g. entries A and B give <interfaces list="A,B">.
	 */
	public boolean onInterfacesBegin( Vector interfs )
	{
		indent();
		ps.print( "<interfaces list=\"" );
		for ( int i = 0; i < interfs.size(); i++ )
			ps.print( ( i > 0 ? "," : "" ) + interfs.elementAt( i ) );
		ps.println( "\">" );
		return false;
	}
	
	public void onInterfacesEnd() {}
	
	public void onMemberName( String name )
	{
		printlnIndented( new StringBuffer( "<member-name name=\"" ).append( name ).append( "\"/>" ).toString() );
	}
	
	public boolean onMemberTypeBegin( MetaType mt )
	{
		printlnIndented( new StringBuffer( "<type name=\"" ).append( mt ).append( "\">" ).toString() );
		return false;
	}
	
	public void onMemberTypeEnd() {}
	
	public boolean onMetaClassBegin( MetaClass mi )
	{
		// HashSet.add returns true only the first time a class is added, so only that call opens
		// an indented block, which onMetaClassEnd later closes.
		if ( visited.add( mi ) )
		{
			printlnIndented( new StringBuffer( "<class name=\"" ).append( mi.getClassName() ).append( "\">" ).toString() );
			indentation++;
			return true;
		}
		else
		{
			printlnIndented( new StringBuffer( "<class name=\"" ).append( mi.getClassName() ).append( "\"/>" ).toString() );
			return false;
		}
	}
	
	/**
	 * Undoes the indent from onMetaClassBegin before printing the closing tag, then adds an empty
	 * line between classes.
	 */
	public void onMetaClassEnd()
	{
		indentation--;
		printlnIndented( "</class>" );
		printlnIndented( "" );
	}
	
	public void onMetaListType( int id )
	{
		printlnIndented( new StringBuffer( "<list-type id=\"" ).append( id ).append( "\"/>" ).toString() );
	}
	
	public boolean onMetaMembersBegin( Vector members )
	{
		printlnIndented( "<members>" );
		indentation++;
		return true;
	}
	
	public void onMetaMembersEnd()
	{
		indentation--;
		printlnIndented( "</members>" );
	}
	
	public boolean onMetaTypeBegin( MetaType mt )
	{
		printlnIndented( "<type>" );
		indentation++;
		return true;
	}
	
	public void onMetaTypeEnd()
	{
		indentation--;
		printlnIndented( "</type>" );
	}
	
	public void onPersistentInheritance( boolean pers ) {}
	
	public void onVirtualInheritance( boolean b ) {}
	
	private void indent()
	{
		for ( int i = 0; i < indentation; i++ )
			ps.print( ' ' );
	}
	
	private void printlnIndented( String s )
	{
		indent();
		ps.println( s );
	}
	
	private static void visitAll( Iterator mos , Visitor visitor )
	{
		while ( mos.hasNext() )
		{
			MetaClass mc = (MetaClass) mos.next();
			if ( visitor.onMetaClassBegin( mc) )
			{
				mc.visit( visitor );
				visitor.onMetaClassEnd();
			}
		}
	}
}
