// Stand-in for the host's org.openide.text.NbDocument (openide 3.x).
package org.openide.text;

import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class NbDocument {
    /** The offset where the line starts, counted from 0. */
    public static int findLineOffset(StyledDocument doc, int line) {
        return doc.getDefaultRootElement().getElement(line).getStartOffset();
    }

    public static void runAtomicAsUser(StyledDocument doc, Runnable run) throws BadLocationException {
        run.run();
    }
}
