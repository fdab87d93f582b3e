/*
 * Three int constants, 0, 1 and 2, named start, current and end.
 */
package com.midaza.tools.schema.lib;

public interface SeekMode {
	int PtSTART   = 0;
	int PtCURRENT = 1;
	int PtEND     = 2;
}
