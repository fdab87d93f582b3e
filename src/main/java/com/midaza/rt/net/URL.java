package com.midaza.rt.net;

import java.net.MalformedURLException;

/**
 * A database URL: <code>protocol://[user[:password]@]host[:port]/path</code>,
 * e.g. <code>j2://LOCAL/data/mydb</code>. The protocol selects the backend.
 * The path is what follows the slash after the host, so
 * <code>j2://LOCAL//tmp/db</code> has the path <code>/tmp/db</code>.
 * URLs with equal parts are equal, so they serve as keys of pooled databases.
 */
public final class URL
{
    private final String protocol;
    private final String host;
    private final String path;
    private final String userName;
    private final String password;
    private final int port;

    /**
     * @throws MalformedURLException if the spec has no protocol, or its port
     *         is not a number.
     */
    public URL(String spec) throws MalformedURLException
    {
        int sep = spec == null ? -1 : spec.indexOf("://");
        if (sep <= 0)
            throw new MalformedURLException("no protocol: " + spec);
        protocol = spec.substring(0, sep);
        String rest = spec.substring(sep + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        path = slash < 0 ? "" : rest.substring(slash + 1);

        int at = authority.lastIndexOf('@');
        if (at >= 0)
        {
            String user = authority.substring(0, at);
            int colon = user.indexOf(':');
            userName = colon < 0 ? user : user.substring(0, colon);
            password = colon < 0 ? null : user.substring(colon + 1);
            authority = authority.substring(at + 1);
        }
        else
        {
            userName = null;
            password = null;
        }

        int colon = authority.indexOf(':');
        if (colon >= 0)
        {
            host = authority.substring(0, colon);
            try
            {
                port = Integer.parseInt(authority.substring(colon + 1));
            }
            catch (NumberFormatException e)
            {
                throw new MalformedURLException("bad port: " + spec);
            }
        }
        else
        {
            host = authority;
            port = -1;
        }
    }

    /**
     * @param port the port, or -1 for none.
     */
    public URL(String protocol, String host, String path, String userName,
        String password, int port)
    {
        this.protocol = protocol;
        this.host = host;
        this.path = path;
        this.userName = userName;
        this.password = password;
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getHost()
    {
        return host;
    }

    public String getPath()
    {
        return path;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * @return the port, or -1 if the URL names none.
     */
    public int getPort()
    {
        return port;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof URL))
            return false;
        URL other = (URL)obj;
        return port == other.port && same(protocol, other.protocol)
            && same(host, other.host) && same(path, other.path)
            && same(userName, other.userName) && same(password, other.password);
    }

    private static boolean same(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    /**
     * The URL in the form that the String constructor reads.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer(protocol).append("://");
        if (userName != null)
        {
            buf.append(userName);
            if (password != null)
                buf.append(':').append(password);
            buf.append('@');
        }
        buf.append(host == null ? "" : host);
        if (port != -1)
            buf.append(':').append(port);
        return buf.append('/').append(path == null ? "" : path).toString();
    }
}
