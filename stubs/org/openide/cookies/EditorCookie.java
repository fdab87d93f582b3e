// Stand-in for the host's org.openide.cookies.EditorCookie (openide 3.x).
package org.openide.cookies;

import java.io.IOException;

import javax.swing.text.StyledDocument;

public interface EditorCookie extends LineCookie {
    StyledDocument openDocument() throws IOException;

    void saveDocument() throws IOException;
}
