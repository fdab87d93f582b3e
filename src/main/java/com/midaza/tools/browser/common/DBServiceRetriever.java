/*
 * Supplies a DBService on demand; ObjectView asks it again on every call.
 */
package com.midaza.tools.browser.common;

public interface DBServiceRetriever
{
	DBService getDBService();
}
