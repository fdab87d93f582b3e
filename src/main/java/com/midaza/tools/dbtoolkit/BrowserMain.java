/*
 * Shows a browser over one database as a toolkit main component. open stores the
 * DBServiceRetriever, registers an activation listener, takes the connection URL as the URI and
 * adds the Browser. The menu actions are the browser's, then the database-check actions (borrowed
 * from an open check component for the same URI if one exists), then the info actions.
 * Serialization writes the URI, the read-only flag and the browser; reading reopens the database
 * by URI for writing and calls open again. shutdown shuts the browser down before closing the
 * database.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.Browser;
import com.midaza.tools.browser.PersistentObjectNotFoundException;
import com.midaza.tools.browser.common.DBService;
import com.midaza.tools.browser.common.DBServiceRetriever;
import com.midaza.tools.browser.common.SimpleDBServiceRetriever;
import com.midaza.tools.misc.gui.Editable;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class BrowserMain extends MainComponent implements Externalizable
{
    private boolean readOnly;
    private String realName = "";
    private Browser browser;
    private transient DBServiceRetriever myDBServiceRetriever;
    
    /**
     * A throwaway check component and info component are created per instance, only to take their
     * static actions.
     */
    Action[] checkActions = (new com.midaza.tools.dbtoolkit.DatabaseCheckMain()).getStaticActions();
    Action[] infoActions = (new com.midaza.tools.dbtoolkit.DatabaseInfo()).getStaticActions();

    static private final long serialVersionUID = -3240560116547112734L;

    /**
     * Class objects are looked up lazily and cached in these fields. classForName turns
     * ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class databaseCheckMainClass;
    static Class editableClass;
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    private void closeDb()
    {
        if (myDBServiceRetriever != null)
        {
            try
            {
                // The browser's shutdown leaves a new transaction begun; the factory closes only
                // managers without an active transaction.
                myDBServiceRetriever.getDBService().getTransaction().rollback();
                // The database is closed through DatabaseManager by this component's URI. Any
                // failure is only printed, and the retriever is cleared afterwards so that a
                // second call does nothing.
                com.midaza.tools.dbtoolkit.DatabaseManager.get().close(getURI());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
            myDBServiceRetriever = null;
        }
    }
    /**
     * Delegates the copy to the nearest Editable ancestor of the component, and does nothing if
     * there is none.
     */
    protected void copy(Component c)
    {
        Editable container = (Editable) SwingUtilities.getAncestorOfClass(editableClass != null ? editableClass
            : (editableClass = classForName("com.midaza.tools.misc.gui.Editable")), c);
        if (container != null)
            container.copy(c);
    }

    /**
     * Concatenates three groups in a fixed order; for example, 3 browser, 2 check and 1 info
     * action give indices 0 to 2, then 3 to 4, then 5.
     */
    public Action[] getActions()
    {
        Action[] browserActions = browser.getActions();
        Action[] myActions = checkActions;

        MainComponent existing = Main.findMainComponent(getURI(), 
            databaseCheckMainClass != null ? databaseCheckMainClass
            : (databaseCheckMainClass =
                classForName("com.midaza.tools.dbtoolkit.DatabaseCheckMain")));
        // If no check component is open for this URI, this component's own check actions are used;
        // otherwise the existing component's actions are taken as they are, without changing their
        // uri value.
        if (existing == null)
        {
            // attach uri as a property on every action
            for (int i = 0; i < myActions.length; i++)
            {
                ((AbstractAction) myActions[i]).putValue("uri", getURI());
            }
        }
        else
        {
            myActions = existing.getActions();
        }

        Action[] allActions = new Action[browserActions.length + myActions.length + infoActions.length];
        int start = 0;
        for (int i = 0; i < browserActions.length; i++)
        {
            allActions[start + i] = browserActions[i];
        }
        start += browserActions.length;
        for (int i = 0; i < myActions.length; i++)
        {
            allActions[start + i] = myActions[i];
        }
        start += myActions.length;
        for (int i = 0; i < infoActions.length; i++)
        {
            allActions[start + i] = infoActions[i];
        }
        return allActions;
    }

    public Icon getIcon()
    {
        ImageProvider ip = ImageProvider.getInstance();
        // Icon index 1 of the shared image provider.
        return ip.getIcon(1);
    }

    public String getTitle()
    {
        return "Database " + getURI();
    }

    /**
     * The URI is the connection URL set by open, and it stays empty until then.
     */
    public String getURI()
    {
        return realName;
    }

    /**
     * The listener turns the browser on and off with activation, and on activation re-stamps this
     * database's URI on the check actions.
     */
    private void jbInit() throws Exception
    {
        setLayout(new BorderLayout());
        addMcListener(new MainComponentListener()
        {
            public void mcActivated(MainComponentEvent mc)
            {
                browser.setActive(true);
                for (int i = 0; i < checkActions.length; i++)
                {
                    checkActions[i].putValue("uri", getURI());
                }
            }
            public void mcDeactivated(MainComponentEvent mc)
            {
                browser.setActive(false);
            }
        });
    }
    /**
     * The URI argument is ignored; the name comes from the retriever's connection URL. Exceptions
     * from jbInit are only printed, and opening continues.
     */
    public void open(String URI, DBServiceRetriever retriever) throws
        ToolkitOpenException
    {
        myDBServiceRetriever = retriever;
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        realName = retriever.getDBService().getConnectionURL();
        // The browser already exists after readExternal, so a deserialized browser is reused
        // rather than replaced.
        if (browser == null)
        {
            browser = new Browser();
        }
        browser.setSource(retriever);
        browser.setOpenName(getURI());
        add(browser);
    }

    /**
     * The reads must stay in the same order as writeExternal: UTF string, then boolean, then
     * object. Any failure while reopening is rethrown as InvalidObjectException.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        realName = in.readUTF();
        readOnly = in.readBoolean();
        try
        {
            this.browser = (Browser) in.readObject();
            DBService myDBService = new DBService();
            myDBService.openDB(getURI());
            // The database is opened by URI and put into write mode before open hands it to the
            // browser.
            myDBService.startWrite();
            open(realName, new SimpleDBServiceRetriever(myDBService));
        }
        catch (Exception e)
        {
            throw new InvalidObjectException(e.getMessage());
        }
    }

    public void save()
    {
        browser.save();
    }

    /**
     * Saving under another URI and setting the URI are no-ops, so the URI changes only through
     * open.
     */
    public void saveAs(String uri)
    {

    }
    
	public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
	}

    public void setURI(String uri)
    {
    }

    public boolean shouldSave()
    {
        return browser.shouldSave();
    }

    /**
     * If no persistent object has that name, the request is silently ignored.
     */
    public void showObject(String dbn)
    {
        try
        {
            browser.showObject(dbn);
        }
        catch (PersistentObjectNotFoundException ex)
        {
        }
    }
    /**
     * The browser must shut down first; closeDb then rolls back the transaction that shutdown
     * leaves open.
     */
    public void shutdown()
    {
        browser.shutdown();
        closeDb();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeUTF(getURI());
        out.writeBoolean(readOnly);
        out.writeObject(browser);
    }

}
