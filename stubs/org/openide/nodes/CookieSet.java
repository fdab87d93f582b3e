// Stand-in for the host's org.openide.nodes.CookieSet (openide 3.x).
package org.openide.nodes;

import java.util.ArrayList;
import java.util.List;

public final class CookieSet {
    private final List cookies = new ArrayList();

    public synchronized void add(Node.Cookie cookie) {
        cookies.add(cookie);
    }

    /** The first cookie added that is of the type, or null. */
    public synchronized Node.Cookie getCookie(Class type) {
        for (Object c : cookies)
            if (type.isInstance(c))
                return (Node.Cookie) c;
        return null;
    }
}
