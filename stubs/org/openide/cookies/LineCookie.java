// Stand-in for the host's org.openide.cookies.LineCookie (openide 3.x).
package org.openide.cookies;

public interface LineCookie extends org.openide.nodes.Node.Cookie {
    org.openide.text.Line.Set getLineSet();
}
