// Stand-in for the host's org.openide.windows.OutputWriter (openide 3.x): writes the lines of an
// Output tab to the standard output, prefixed with the tab's name, and keeps them with the
// listener of each linked line, as the window does.
package org.openide.windows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutputWriter extends PrintWriter {
    private final List lines;
    private final Map listeners = new HashMap();

    public OutputWriter(final String tabName) {
        this(tabName, new ArrayList());
    }

    private OutputWriter(final String tabName, final List lines) {
        super(new Writer() {
            private final StringBuilder line = new StringBuilder();

            public void write(char[] buf, int off, int len) {
                synchronized (lines) {
                    for (int i = off; i < off + len; i++) {
                        if (buf[i] == '\n') {
                            lines.add(line.toString());
                            System.out.println("[" + tabName + "] " + line);
                            line.setLength(0);
                        } else if (buf[i] != '\r') {
                            line.append(buf[i]);
                        }
                    }
                }
            }

            public void flush() {
            }

            public void close() {
            }
        }, true);
        this.lines = lines;
    }

    /** Prints a line that calls the listener when it is clicked. */
    public void println(String s, OutputListener l) throws IOException {
        synchronized (lines) {
            println(s);
            listeners.put(Integer.valueOf(lines.size() - 1), l);
        }
    }

    /** The lines printed since the tab was opened. */
    public List getLines() {
        synchronized (lines) {
            return new ArrayList(lines);
        }
    }

    /** The listener of a linked line, or null. */
    public OutputListener getListener(int line) {
        synchronized (lines) {
            return (OutputListener) listeners.get(Integer.valueOf(line));
        }
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
            listeners.clear();
        }
    }
}
