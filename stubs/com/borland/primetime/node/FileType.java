/*
 * Stand-in for the JBuilder host class of the same name (OpenTools API), which
 * no registry serves: the kind of a file, by extension, with its icon. A type
 * comes with each registered file-node class.
 */
package com.borland.primetime.node;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class FileType
{
    private static final Map<String, FileType> types = new HashMap<String, FileType>();

    private final Icon icon;

    private FileType(Icon icon)
    {
        this.icon = icon;
    }

    static void register(String extension, Icon icon)
    {
        types.put(extension, new FileType(icon));
    }

    public static FileType getFileType(String extension)
    {
        return types.get(extension);
    }

    public Icon getIcon()
    {
        return icon;
    }
}
