/*
 * Keeps a browse history of four-part slash-separated paths in a combo box. For each position,
 * updateNow asks that position's providers, in order, for their current path and takes the segment
 * from the first non-null path. The joined path goes to the top of the box unless it equals the
 * current top, and the oldest item is dropped at twenty. Listeners hear of the new item after it
 * is selected. setHistory must be called first, and every position needs at least one provider
 * before updateNow runs.
 */
package com.midaza.tools.browser;

import com.midaza.tools.browser.objecttree.ObjectHistoryItem;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.EventListenerList;

public class HistoryManager {

    /**
     * Number of segments per entry and of provider lists; the last position takes the whole
     * remainder of a path.
     */
    private final int ITEM_LENGTH = 4;

    private static int HISTORY_LIMIT = 20;

    private String path[] = new String[ITEM_LENGTH];

    /* each item provides a path in the corresponding position */
    private List pathProvider[] = new LinkedList[ITEM_LENGTH];

    /* the instance of history managed */
    private HistoryBox history;

    private boolean enabled = true;

    private ArrayList listeners = new ArrayList();

    {
        /* create the path provider lists */
        for (int i = 0; i < ITEM_LENGTH; i++)
            pathProvider[i] = new LinkedList();
    }

    public void addHistoryChangeListener(HistoryChangeListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void addPathProviderAt(Historizable provider, int index) {
        pathProvider[index].add(provider);
    }

    private void notifyHistoryChangeListeners(ObjectHistoryItem item) {
        for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
            ((HistoryChangeListener)iterator.next()).historyChanged(item);
    }

    /**
     * Returns null for a null path and "" when the path has too few segments; empty segments
     * between slashes are skipped. At the last position the delimiter set becomes empty, so the
     * rest of the string is returned without its leading slash. For "a/b/c/d/e", index 1 gives "b"
     * and index 3 gives "d/e".
     */
    private String pathElementAt(String path, int index) {
        if (path == null)
            return null;

        StringTokenizer t = new StringTokenizer(path, "/");
        String result = "";

        try {
            for (int i = 0; i <= index; i++) {
                if (i != ITEM_LENGTH - 1)
                    result = t.nextToken();
                else {
                    result = t.nextToken("");

                    if (result.charAt(0) == '/')
                        result = result.substring(1);
                }
            }

            return result;

        } catch (NoSuchElementException e) {
            return "";
        }
    }

    /**
     * Replaces the contents with one item per line, in file order, without the twenty-item limit;
     * listeners are detached only while the box is cleared.
     */
    public void readHistoryFrom(Reader reader) throws IOException {
        /* disable all action */
        history.disableActionListeners();

        /* clear existing history */
        history.removeAllItems();

        /* reenable action listeners */
        history.enableActionListeners();

        String historyBuf;

        /* read and add it to ObjectHistory */
        LineNumberReader r = new LineNumberReader(reader);

        while ((historyBuf = r.readLine()) != null) {
            history.addItem(new ObjectHistoryItem(historyBuf));
        }
    }

    public void removeHistoryChangeListener(HistoryChangeListener listener){
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHistory(HistoryBox instance) {
        this.history = instance;
    }

    /**
     * Does nothing while disabled. A provider returning null gives way to the next one at that
     * position, but an empty segment is kept.
     */
    public void updateNow() {
        if (!enabled)
            return;

        /* iterate each of the path and get the proper path element */
        for (int n = 0; n < ITEM_LENGTH; n++) {
            Iterator iterator = pathProvider[n].iterator();
            String pathElement =
                pathElementAt(((Historizable)iterator.next()).getCurrentPath(), n);

            while ((pathElement == null) && iterator.hasNext())
                pathElement = pathElementAt(((Historizable)iterator.next())
                                            .getCurrentPath(), n);

            path[n] = pathElement;
        }

        /* construct path string */
        StringBuffer sb = new StringBuffer(path[0]);
        // For segments "a", "b", "c" and "d/e" this builds "a/b/c/d/e".
        for (int i = 1; i < ITEM_LENGTH; i++)
            sb.append("/").append(path[i]);

        /* if the new path equals the last, do nothing */
        if ((history.getItemCount() > 0) && history.getItemAt(0).toString().equals(sb.toString()))
            return;

        ObjectHistoryItem item = new ObjectHistoryItem(sb.toString());

        /* remove the oldest if we are at the limit */
        if (history.getItemCount() >= HISTORY_LIMIT)
            history.removeItemAt(history.getItemCount()-1);

        /* add to the history box */
        history.insertItemAt(item, 0);

        /* disable ActionListener, set selected item, then enable ActionListener */
        synchronized(history) {
            // Listeners are detached so that selecting the new top item fires no action events to
            // them.
            history.disableActionListeners();
            history.setSelectedIndex(0);
            history.enableActionListeners();
        }

        // Listeners hear of the new item once it is selected.
        notifyHistoryChangeListeners(item);
    }

    /**
     * Writes one item per line, top entry first, so readHistoryFrom restores the same order; the
     * writer is flushed but not closed.
     */
    public void writeHistoryTo(Writer writer) throws IOException {
        PrintWriter w = new PrintWriter(writer, false);
        for (int i = 0; i < history.getItemCount(); i++)
            w.println(history.getItemAt(i));

        w.flush();
    }

    public static interface HistoryChangeListener {
        void historyChanged(ObjectHistoryItem item);
    }

    public static class HistoryBox extends JComboBox {

        private EventListenerList disabledListeners;

        private static EventListenerList EMPTY_LIST = new EventListenerList();

        public HistoryBox(ComboBoxModel model) {
            super(model);
        }

        /**
         * Swaps in a shared empty listener list so that events fired meanwhile reach no listener,
         * until enableActionListeners restores the saved list. Calls must alternate, since a
         * second disable would save the empty list in place of the real one.
         */
        void disableActionListeners() {
            disabledListeners = listenerList;
            listenerList = EMPTY_LIST;
        }

        void enableActionListeners() {
            listenerList = disabledListeners;
        }
    }
}
