// Stand-in for the host's org.openide.cookies.ExecCookie (openide 3.x).
package org.openide.cookies;

public interface ExecCookie extends org.openide.nodes.Node.Cookie {
}
