package com.midaza.rt.db;

import com.midaza.rt.util.resource.Resource;

/**
 * One open database of a backend, shared by the persistence managers of a
 * factory that use the same URL. The factory makes it through
 * {@link AdapterFactory#makeDatabase(LocalPersManagerFactory)}, opens it once
 * and closes it when its last persistence manager is gone.
 */
public interface DatabaseAdapter
{
    /**
     * Opens the database.
     * @param host the host part of the URL, e.g. "LOCAL"
     * @param path the path part of the URL
     * @param mode {@link LocalPersManagerFactory#OPEN_READ_ONLY} or
     * {@link LocalPersManagerFactory#OPEN_READ_WRITE}
     * @param user the user name, or null
     * @param pw the password, or null
     * @param port the port, or -1 for none
     */
    void open(String host, String path, int mode, String user, String pw, int port);

    void close();

    /**
     * Connects the database again, to the given server.
     */
    void reconnect(String server, int port);

    /**
     * Starts delivering progress events to the given listener object; freeing
     * the resource stops it.
     */
    Resource enableProgressEvent(Object evt);
}
