/*
 * Icon identifiers for ImageProvider, where each value is the row of a 16 by 16 pixel tile in a
 * vertical icon strip; for example LEFT_ARROW, 24, is cropped from y = 384.
 */
package com.midaza.tools.misc.gui;

public interface ImageConstants {
	public static final int CLASSES=0;
	public static final int DATABASE=1;
	public static final int DATABASES=2;
	public static final int GLOBAL=3;
	public static final int INDEX=4;
	public static final int INDEXES=5;
	public static final int NON_PERS_CLASS=6;
	public static final int PACKAGE=7;
	public static final int PERS_CLASS=8;
	public static final int FIELD=9;
	public static final int PTJ_OPTION=10;
	public static final int MAP=11;
	public static final int SCHEMA=12;
	public static final int SCHEMATA=13;
	public static final int COLLECTION=14;
	public static final int PERS_INTERFACE=15;
	public static final int NAMED_ROOTS=16;
	public static final int KEY_VALUE_PAIR=17;
	public static final int OBJECT=18;
	public static final int OBJECTS=19;
	public static final int NULL=20;
	public static final int ASCENDING_SORT=21;
	public static final int DESCENDING_SORT=22;
	public static final int RIGHT_ARROW=23;
	public static final int LEFT_ARROW=24;
	public static final int INDEXED_FIELD=25;
	
	public static final int TOOL_SAVE=26;
	public static final int TOOL_SAVE_ALL=27;
	public static final int TOOL_SAVE_AS=28;
	public static final int TOOL_OPEN=29;
	public static final int TOOL_ABOUT=30;
	public static final int TOOL_ADD_INDEX=31;
	
	public static final int PROJECT_PROPERTIES=32;
	/**
	 * IDE_CUSTOMIZATION shares 32 with PROJECT_PROPERTIES, so both resolve to the same tile and
	 * cache entry.
	 */
	public static final int IDE_CUSTOMIZATION=32;
	
	public static final int OPTIONS_FILE=33;
	public static final int REMOVE_OPTIONS_FILE=34;
	public static final int CFG_FILE=35;
	public static final int PASSIVE_FILE=36;
	public static final int ENHANCER_MSG=37;
	
	public static final int OPEN_EXAMPLE=38;
	public static final int OPTIONS_FILE_ERROR=39;
	
	public static final int NON_PERS_INTERFACE=40;

	public static final int TOOL_ADD_FIELD=41;
	public static final int TOOL_REMOVE_FIELD=42;

	// Flags.
	public static final int OPEN = 1;
	/**
	 * Flag values are passed to getIcon(id, flag) and change only the cache key, id plus flag
	 * times 100; getIcon(PACKAGE, OPEN) is cached under 107 but cropped from the same row as
	 * PACKAGE.
	 */
	public static final int SELECTED = 2;

}
