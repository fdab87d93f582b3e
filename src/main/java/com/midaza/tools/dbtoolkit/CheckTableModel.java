/*
 * Collects the output of a reference check as rows of a one-column Swing table. Text printed to
 * getStream goes through TableOutputStream, which builds the current line and writes it into list
 * at index row: a carriage return rewrites that row in place, and a newline commits it and moves
 * to the next row. showMessage appends whole rows on the event thread. unreferenced and
 * invalidReference collect their entries in separate lists. stop makes the next stream write
 * throw, which aborts the writer, and resume allows writing again. Serialization keeps only row
 * and list.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.ptjcheck.RefCheckListener;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class CheckTableModel extends AbstractTableModel implements Externalizable, RefCheckListener
{
    /**
     * Holds Strings and UnRef rows; access from the stream and the table is guarded by this
     * model's monitor.
     */
    ArrayList list = new ArrayList();
    ArrayList unrefs = new ArrayList();
    ArrayList invrefs = new ArrayList();

    /**
     * Index of the row the stream is writing; add also advances it, so messages and stream output
     * share one cursor.
     */
    int row = 0;
    final transient TableOutputStream ostream = new TableOutputStream(this);
    final transient PrintStream pstream = new PrintStream(ostream);
    /**
     * Volatile because stop is called on one thread while the writing thread polls the flag.
     */
    volatile boolean stopping;

    void add(Object o)
    {
        synchronized (this)
        {
            list.add(o);
            row++;
        }
        // Fired outside the lock: a listener that reaches Swing from the check thread would
        // otherwise wait for the event thread while that waits for this model.
        fireTableDataChanged();
    }
    /**
     * Setting ostream.clear makes the next printable character drop any partly buffered line.
     */
    public void clearAll()
    {
        synchronized (this)
        {
            list = new ArrayList();
            row = 0;
            ostream.clear = true;
        }
        fireTableDataChanged();
    }
    public int getColumnCount()
    {
        return 1;
    }
    /**
     * Returns null when the row is out of range or holds plain text instead of an UnRef.
     */
    public synchronized String getObjectURL(int row)
    {
        try
        {
            return ((UnRef) list.get(row)).toURL();
        }
        catch (IndexOutOfBoundsException ex)
        {
            return null; // range
        }
        catch(ClassCastException anotherex)
        {
            return null; // not an UnRef
        }
    }
    public synchronized int getRowCount()
    {
        return list.size();
    }
    public PrintStream getStream()
    {
        return pstream;
    }
    
    /**
     * The column is ignored because the table has only one column.
     */
    public synchronized Object getValueAt(int row, int column)
    {
        return list.get(row);
    }
    
    public void invalidReference(Object ref, Object from)
    {
        invrefs.add(new InvRef(ref, from));
    }
    /**
     * Externalizable calls the no-arg constructor first, so the transient streams are recreated;
     * only row and list are read, in the order they were written.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        this.row = in.readInt();
        list = (ArrayList)in.readObject();
    }
    public void resume()
    {
        stopping = false;
    }
    /**
     * The row is added on the event thread, so the table sees the change in order with other Swing
     * work.
     */
    public void showMessage(String msg)
    {
        final String message = msg;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run() {add(message); }
        });
    }
    public void stop()
    {
        stopping = true;
    }
    public void unreferenced(Object ref)
    {
        unrefs.add(new UnRef(ref));
    }
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeInt(row);
        out.writeObject(list);
    }

    private static class TableOutputStream extends OutputStream implements Runnable
    {
        private final CheckTableModel model;
        StringBuffer line;
        boolean clear;
        
        TableOutputStream(CheckTableModel model)
        {
            this.model = model;
            this.line = new StringBuffer();
        }
        public void run()
        {
            model.fireTableDataChanged();
        }

        /**
         * Grows the list by one entry when the cursor is at its end; for example, with size 3 and
         * row 3, an empty row 3 is added and then overwritten. The table refresh is queued for the
         * event thread, and clear makes the next printable character start a fresh line.
         */
        private void setRow()
        {
            synchronized (model)
            {
                if (model.list.size() <= model.row)
                    model.list.add("");
                model.list.set(model.row, line.toString());
            }
            SwingUtilities.invokeLater(this);
            clear = true;
        }

        /**
         * For example, "50%\r100%\n" shows "50%", then replaces it with "100%" in the same row,
         * then moves to the next row. Control characters other than CR and LF are dropped.
         */
        public void write(int b) throws IOException
        {
            if (model.stopping)
                throw new IOException("stop!");
            if (b == '\n')
            {
                synchronized (model)
                {
                    // The model lock is reentrant, so setRow's own synchronized block nests here,
                    // and the row update and cursor advance happen as one step.
                    setRow();
                    ++model.row;
                }
                line.setLength(0);
                clear = false;
            }
            else if (b == '\r')
            {
                setRow();
            }
            else if (b > 31)
            {
                if (clear)
                {
                    line.setLength(0);
                    clear = false;
                }
                line.append((char) b);
            }
        }
    }
    /**
     * An invalid reference links to the object that holds it, not to the target.
     */
    private static class InvRef extends UnRef
    {
        Object from;
        InvRef(Object ref, Object from)
        {
            super(ref);
            this.from = from;
        }
        public String toString()
        {
            return "Invalid " + ref + " in " + from;
        }
        public String toURL()
        {
            return from.toString();
        }
        
    }
    /**
     * The referenced object's toString is captured at construction, so only that string is
     * serialized; a null ref throws NullPointerException.
     */
    private static class UnRef implements Serializable
    {
        String ref;
        UnRef(Object ref)
        {
            this.ref = ref.toString();
        }
        public String toString()
        {
            return "Unreferenced " + ref;
        }
        public String toURL()
        {
            return ref;
        }
    }
}
