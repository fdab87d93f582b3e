package com.midaza.rt.util.context;

import com.midaza.rt.net.URL;
import com.midaza.rt.util.misc.FileLocation;
import com.midaza.rt.util.misc.LocalFileLocation;
import com.midaza.rt.util.misc.Message;
import com.midaza.rt.util.misc.StringHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * A hierarchical configuration, as read from an option or configuration
 * file. Sections are addressed by a path of names; a null or empty path
 * means the global section (of a sub context: its root section).
 * <p>
 * The file format, one item per line, blanks around items ignored:
 * <ul>
 * <li>Empty lines and lines starting with ';' are comments. Elsewhere a ';'
 * right after a blank starts a comment that runs to the end of the line,
 * so "a.jar;b.jar" stays one value.</li>
 * <li><code>[classes\com.acme.Person]</code> starts the section with the
 * path {"classes", "com.acme.Person"}. '/' delimits as well as '\'; empty
 * names are skipped, so "[\classes\Foo]" is [classes\Foo] and "[]" is the
 * global section. A header without ']' is a SyntaxException.</li>
 * <li><code>key=value</code> is an entry of the current section, or of the
 * global section before the first header. Keys are case-insensitive,
 * section names are not. A key set twice keeps its first place and its
 * last value. Lines without '=' or with an empty key are skipped with a
 * parse warning.</li>
 * </ul>
 * print writes the same format with '\' as delimiter, the global entries
 * first, then every section in the order it was first read or set.
 */
public class Context
{
    /** Sections, warnings and origin, shared by a context and its sub contexts. */
    private final Content content;
    /** The path of this context's root section within the content. */
    private final String[] root;
    /** Asked for whatever this context lacks; may be null. */
    private final Context fallback;

    private Context(Content content, String[] root, Context fallback)
    {
        this.content = content;
        this.root = root;
        this.fallback = fallback;
    }

    /**
     * Returns a new, empty context.
     */
    public static Context create()
    {
        return new Context(new Content(), new String[0], null);
    }

    /**
     * Returns the context of a file, or of a server when the name is a URL
     * such as "pctx://host:port". A server context holds no entries; it
     * only names the server through getURL.
     *
     * @throws IOException if the file can't be read or the URL is malformed.
     * @throws SyntaxException if the file breaks the format.
     */
    public static Context create(String name)
        throws IOException, ContextException
    {
        Context ctx = create();
        if (name.indexOf("://") > 0)
        {
            ctx.content.url = new URL(name);
        }
        else
        {
            File file = new File(name);
            ctx.read(new FileInputStream(file), file);
        }
        return ctx;
    }

    /**
     * Returns a context that answers from b and falls back to a for what b
     * lacks, so b's values win. Changes go to b. Either may be null, then
     * the other is returned.
     */
    public static Context chain(Context a, Context b)
    {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return new Context(b.content, b.root, chain(a, b.fallback));
    }

    /**
     * Returns the value of the key in the section, or defaultValue if it
     * isn't set.
     */
    public String get(String[] section, String key, String defaultValue)
        throws ContextException
    {
        Entry entry = lookup(section, key);
        return (entry == null) ? defaultValue : entry.value;
    }

    /**
     * Returns the value of the key in the section as an int, or
     * defaultValue if it isn't set.
     *
     * @throws ParseException if the value is not an integer.
     */
    public int getInteger(String[] section, String key, int defaultValue)
        throws ContextException
    {
        Entry entry = lookup(section, key);
        if (entry == null)
            return defaultValue;
        try
        {
            return Integer.parseInt(entry.value.trim());
        }
        catch (NumberFormatException ex)
        {
            throw new ParseException("not an integer value: " + entry.key
                + "=" + entry.value, entry.location);
        }
    }

    /**
     * Returns the value of the key in the section as a boolean, or
     * defaultValue if it isn't set.
     *
     * @throws ParseException if the value is neither "true" nor "false"
     *         (in any case).
     */
    public boolean getBoolean(String[] section, String key,
        boolean defaultValue) throws ContextException
    {
        Entry entry = lookup(section, key);
        if (entry == null)
            return defaultValue;
        String value = entry.value.trim();
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        throw new ParseException("not a boolean value: " + entry.key + "="
            + entry.value, entry.location);
    }

    /**
     * Returns where the key of the section was read. With a null key it is
     * the section header; for a key that isn't set it is the line after
     * the header, where such an entry can be inserted. Returns null for
     * what was not read from a file.
     */
    public FileLocation getFileLocation(String[] section, String key)
        throws ContextException
    {
        Entry entry = (key == null) ? null : lookup(section, key);
        if (entry != null)
            return entry.location;
        Section found = findSection(section);
        if (found == null || found.location == null)
            return null;
        if (key == null)
            return found.location;
        return new LocalFileLocation(found.location.getFile(),
            found.location.getLineNumber() + 1, -1);
    }

    /**
     * Returns the entries of the section, keys as written. Each direct
     * subsection that is not also a key appears as its name with the value
     * "*". A missing section gives empty Properties.
     */
    public Properties getSection(String[] section) throws ContextException
    {
        Properties props = (fallback == null) ? new Properties()
            : fallback.getSection(section);
        String[] path = concat(root, section);
        for (Section s : content.sections.values())
        {
            if (s.path.length > path.length && startsWith(s.path, path)
                && !props.containsKey(s.path[path.length]))
                props.put(s.path[path.length], "*");
        }
        Section own = content.sections.get(name(path));
        if (own != null)
        {
            for (Entry e : own.entries.values())
            {
                String lower = e.key.toLowerCase(Locale.ENGLISH);
                for (Object k : props.keySet().toArray())
                {
                    if (((String)k).toLowerCase(Locale.ENGLISH).equals(lower))
                        props.remove(k);
                }
                props.put(e.key, e.value);
            }
        }
        return props;
    }

    /**
     * Returns the context rooted at the section, whether it exists or not.
     * It shares the content with this context, so a change to either shows
     * in both.
     */
    public Context getSubContext(String[] section)
    {
        return new Context(content, concat(root, section),
            (fallback == null) ? null : fallback.getSubContext(section));
    }

    /**
     * Sets the key of the section, creating the section if needed. A null
     * value removes the key.
     */
    public void set(String[] section, String key, String value)
        throws ContextException
    {
        set(section, key, value, null);
    }

    /**
     * Sets the key of the section and records where it is in the file.
     */
    public void set(String[] section, String key, String value,
        FileLocation location) throws ContextException
    {
        Section s = section(concat(root, section), null);
        if (value == null)
            s.entries.remove(key.toLowerCase(Locale.ENGLISH));
        else
            put(s, key, value, location);
    }

    /**
     * Reads a context file and adds its content, below the root of this
     * context. The stream is closed afterwards. Lines that can't be used
     * are skipped and reported by getParseWarnings.
     *
     * @param file the file the stream reads, used for file locations.
     * @throws SyntaxException if a section header lacks its ']'.
     */
    public void read(InputStream in, File file)
        throws IOException, ContextException
    {
        if (content.file == null)
            content.file = file;
        File source = (file != null) ? file : new File("");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try
        {
            Section current = section(root, null);
            int lineNumber = 0;
            for (String line; (line = reader.readLine()) != null; )
            {
                lineNumber++;
                String text = line.trim();
                if (text.length() == 0 || text.charAt(0) == ';')
                    continue;
                FileLocation location = new LocalFileLocation(source,
                    lineNumber, line.indexOf(text) + 1);
                if (text.charAt(0) == '[')
                {
                    int end = text.indexOf(']');
                    if (end < 0)
                        throw new SyntaxException("missing ']' in section "
                            + "header: " + text, location);
                    if (stripComment(text.substring(end + 1)).trim()
                        .length() > 0)
                        warning("ignoring text after section header: "
                            + text, location);
                    String[] path = StringHelper.stringToArray(
                        text.substring(1, end), new char[] { '\\', '/' });
                    current = section(concat(root, path), location);
                    continue;
                }
                text = stripComment(text).trim();
                int eq = text.indexOf('=');
                String key = (eq < 0) ? "" : text.substring(0, eq).trim();
                if (key.length() == 0)
                {
                    warning("ignoring line: " + text, location);
                    continue;
                }
                put(current, key, text.substring(eq + 1).trim(), location);
            }
        }
        finally
        {
            reader.close();
        }
    }

    /**
     * Writes this context in the file format, so that reading the output
     * gives the same sections and entries. Only this context's own content
     * is written, not what it falls back to.
     */
    public void print(PrintStream out) throws ContextException
    {
        boolean first = true;
        for (Section s : ownSections())
        {
            String[] path = relative(s.path);
            if (path.length == 0 && s.entries.isEmpty())
                continue;
            if (!first)
                out.println();
            first = false;
            if (path.length > 0)
                out.println("[" + StringHelper.arrayToString(path, '\\') + "]");
            for (Entry e : s.entries.values())
                out.println(e.key + "=" + e.value);
        }
        out.flush();
    }

    /**
     * Passes this context's own sections to the visitor in file order, the
     * root (global) section first, each with its entries in order. Paths
     * are relative to this context.
     */
    public void visit(ContextVisitor visitor) throws ContextException
    {
        for (Section s : ownSections())
        {
            String[] path = relative(s.path);
            visitor.beginSection(path, s.location);
            for (Entry e : s.entries.values())
                visitor.entry(e.key, e.value, e.location);
            visitor.endSection(path);
        }
    }

    /**
     * Returns a message for each line that read skipped.
     */
    public List<Message> getParseWarnings()
    {
        return content.warnings;
    }

    /**
     * Returns where this context comes from: the server URL it was created
     * with, or a "file" URL whose path is the file read first. For a sub
     * context "?section=" and the root path, each name after a '\', are
     * appended to the path.
     */
    public URL getURL()
    {
        URL base = content.url;
        if (base != null && root.length == 0)
            return base;
        StringBuffer path = new StringBuffer();
        if (base != null)
            path.append(base.getPath());
        else if (content.file != null)
            path.append(content.file.getPath());
        if (root.length > 0)
        {
            path.append("?section=");
            for (int i = 0; i < root.length; i++)
                path.append('\\').append(root[i]);
        }
        if (base != null)
            return new URL(base.getProtocol(), base.getHost(),
                path.toString(), (String)null, (String)null, base.getPort());
        return new URL("file", "", path.toString(), (String)null,
            (String)null, -1);
    }

    /**
     * Releases the context. Reading closes its stream and a server context
     * opens no connection of its own, so nothing is held.
     */
    public void close()
    {
    }

    private Entry lookup(String[] section, String key)
    {
        Section s = content.sections.get(name(concat(root, section)));
        if (s != null)
        {
            Entry entry = s.entries.get(key.toLowerCase(Locale.ENGLISH));
            if (entry != null)
                return entry;
        }
        return (fallback == null) ? null : fallback.lookup(section, key);
    }

    private Section findSection(String[] section)
    {
        Section s = content.sections.get(name(concat(root, section)));
        if (s != null || fallback == null)
            return s;
        return fallback.findSection(section);
    }

    /**
     * Returns the section with the full path, creating it if needed. A
     * section without a location gets the given one.
     */
    private Section section(String[] path, FileLocation location)
    {
        String name = name(path);
        Section s = content.sections.get(name);
        if (s == null)
        {
            s = new Section(path, location);
            content.sections.put(name, s);
        }
        else if (s.location == null)
            s.location = location;
        return s;
    }

    /** The sections at or below the root, in order. */
    private List<Section> ownSections()
    {
        List result = new ArrayList();
        for (Section s : content.sections.values())
        {
            if (startsWith(s.path, root))
            {
                if (s.path.length == root.length)
                    result.add(0, s);
                else
                    result.add(s);
            }
        }
        return result;
    }

    private String[] relative(String[] path)
    {
        String[] result = new String[path.length - root.length];
        System.arraycopy(path, root.length, result, 0, result.length);
        return result;
    }

    /** Sets the key, keeping the place of a key set before. */
    private static void put(Section s, String key, String value,
        FileLocation location)
    {
        String lower = key.toLowerCase(Locale.ENGLISH);
        Entry entry = s.entries.get(lower);
        if (entry == null)
            s.entries.put(lower, new Entry(key, value, location));
        else
        {
            entry.value = value;
            entry.location = location;
        }
    }

    private void warning(String text, FileLocation location)
    {
        content.warnings.add(new Message(text, location));
    }

    /** Cuts a ';' comment that starts the text or follows a blank. */
    private static String stripComment(String text)
    {
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ';'
                && (i == 0 || Character.isWhitespace(text.charAt(i - 1))))
                return text.substring(0, i);
        }
        return text;
    }

    private static String[] concat(String[] a, String[] b)
    {
        if (b == null || b.length == 0)
            return a;
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static boolean startsWith(String[] path, String[] prefix)
    {
        if (path.length < prefix.length)
            return false;
        for (int i = 0; i < prefix.length; i++)
        {
            if (!path[i].equals(prefix[i]))
                return false;
        }
        return true;
    }

    private static String name(String[] path)
    {
        return StringHelper.arrayToString(path, '\\');
    }

    /**
     * What a context and its sub contexts share.
     */
    private static class Content
    {
        /** Section name (path joined by '\') to Section, in file order. */
        final Map<String, Section> sections = new LinkedHashMap<>();
        final List warnings = new ArrayList();
        /** The file read first, if any. */
        File file;
        /** The server URL, if created from one. */
        URL url;

        Content()
        {
            sections.put("", new Section(new String[0], null));
        }
    }

    private static class Section
    {
        final String[] path;
        FileLocation location;
        /** Lower case key to Entry, in file order. */
        final Map<String, Entry> entries = new LinkedHashMap<>();

        Section(String[] path, FileLocation location)
        {
            this.path = path;
            this.location = location;
        }
    }

    private static class Entry
    {
        final String key;
        String value;
        FileLocation location;

        Entry(String key, String value, FileLocation location)
        {
            this.key = key;
            this.value = value;
            this.location = location;
        }
    }
}
