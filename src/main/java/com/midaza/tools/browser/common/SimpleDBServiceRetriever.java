/*
 * Retriever that always returns the one DBService given to its constructor, for callers holding a
 * fixed service.
 */
package com.midaza.tools.browser.common;

public class SimpleDBServiceRetriever implements DBServiceRetriever
{

    private DBService myDBService;

    public SimpleDBServiceRetriever(DBService dbService) {
        myDBService = dbService;
    }
    /**
     * @see com.midaza.tools.browser.common.DBServiceRetriever#getDBService()
     */
    public DBService getDBService()
    {
        return myDBService;
    }

}
