package com.midaza.tools.schema;

/**
 * The modes in which a database can be opened.
 */

public interface OpenMode
{
	/**
	 * MIN_VALUE and MAX_VALUE bound the open modes 1 to 5; NOT_OPEN (0) lies outside that range.
	 */
	int MIN_VALUE = 1;

	final int NOT_OPEN = 0;

	/**
	 * The database is opened for reading only
	 */
	final int READ_ONLY = 1;

	/**
	 * The database is opened for reading/writing
	 */
	final int READ_WRITE = 2;

	/**
	 * The database is opened for exclusive(!) reading/writing
	 */
	final int EXCLUSIVE = 3;

	/**
	 * The database is opened for shared reading only
	 */
	final int SHARED_READ_ONLY = 4;

	/**
	 * The database is opened for shared reading/writing
	 */
	final int SHARED_READ_WRITE = 5;

	int MAX_VALUE = 5;
}
