// Stand-in for the host's org.openide.loaders.ExecSupport (openide 3.x): the execution cookie of
// an entry; the program arguments are kept in the file's "params" attribute.
package org.openide.loaders;

import java.io.IOException;

import org.openide.cookies.ExecCookie;

public class ExecSupport implements ExecCookie {
    private final MultiDataObject.Entry entry;

    public ExecSupport(MultiDataObject.Entry entry) {
        this.entry = entry;
    }

    public void setArguments(String[] args) throws IOException {
        entry.getFile().setAttribute("params", args);
    }

    public String[] getArguments() {
        String[] args = (String[]) entry.getFile().getAttribute("params");
        return (args == null) ? new String[0] : args;
    }
}
