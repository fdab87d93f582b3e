// Stand-in for the host's org.openide.cookies.OpenCookie (openide 3.x).
package org.openide.cookies;

public interface OpenCookie extends org.openide.nodes.Node.Cookie {
    void open();
}
