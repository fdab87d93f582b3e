// Stand-in for the host's org.openide.text.Line (openide 3.x): a line of a file in the editor,
// which the host shows by printing it.
package org.openide.text;

import java.io.File;

public class Line {
    public static final int SHOW_TRY_SHOW = 0;
    public static final int SHOW_SHOW = 1;
    public static final int SHOW_GOTO = 2;

    private final File file;
    private final int line;

    Line(File file, int line) {
        this.file = file;
        this.line = line;
    }

    public void show(int kind, int column) {
        System.out.println("[editor] " + file + ":" + (line + 1) + ":" + column);
    }

    public void markError() {
        System.out.println("[editor] error at " + file + ":" + (line + 1));
    }

    /** The lines of one file, counted from 0. */
    public static class Set {
        private final File file;

        Set(File file) {
            this.file = file;
        }

        public Line getCurrent(int line) {
            return new Line(file, line);
        }
    }
}
