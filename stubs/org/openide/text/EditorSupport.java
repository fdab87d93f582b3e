// Stand-in for the host's org.openide.text.EditorSupport (openide 3.x): the editor of an entry's
// file. The document is read from the file on disk and saved back to it.
package org.openide.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

import org.openide.cookies.EditorCookie;
import org.openide.cookies.OpenCookie;
import org.openide.execution.NbClassPath;
import org.openide.loaders.MultiDataObject;

public class EditorSupport implements EditorCookie, OpenCookie {
    private final MultiDataObject.Entry entry;
    private String mimeType = "text/plain";
    private StyledDocument document;

    public EditorSupport(MultiDataObject.Entry entry) {
        this.entry = entry;
    }

    public void setMIMEType(String mimeType) {
        this.mimeType = mimeType;
    }

    private File file() {
        return NbClassPath.toFile(entry.getFile());
    }

    public synchronized StyledDocument openDocument() throws IOException {
        if (document == null) {
            StyledDocument doc = new DefaultStyledDocument();
            try {
                doc.insertString(0, new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8), null);
            } catch (BadLocationException e) {
                throw new IOException(e.toString());
            }
            document = doc;
        }
        return document;
    }

    public synchronized void saveDocument() throws IOException {
        if (document == null)
            return;
        try {
            Files.write(file().toPath(), document.getText(0, document.getLength()).getBytes(StandardCharsets.UTF_8));
        } catch (BadLocationException e) {
            throw new IOException(e.toString());
        }
    }

    public Line.Set getLineSet() {
        return new Line.Set(file());
    }

    public void open() {
        // Only prints a line; the host's EditorSupport opens the document in an editor window.
        System.out.println("[editor] opened " + file() + " (" + mimeType + ")");
    }
}
