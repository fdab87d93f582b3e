package com.midaza.tools.customization.winnt;

import com.midaza.rt.util.context.ContextException;
import com.midaza.tools.customization.PatchableAsciiFile;
import com.midaza.tools.customization.PatchableFile;

import java.io.File;
import java.io.IOException;

/**
 * Uses regedit /e to find values of the NT registry.
 */
public class RegistryFinder
{
    static final boolean DEBUG = false;

    /**
     * Singleton.
     */
    private static RegistryFinder theInstance;
    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static RegistryFinder get() {
        if (theInstance == null)
            theInstance = new RegistryFinder();
        return theInstance;
    }

    private Runtime runtime;

    /**
     * Constructor.
     */
    private RegistryFinder()
    {
        runtime = Runtime.getRuntime();
    }

    /**
     * Finds the registry value stored in keyName/valueName.
     * @param keyName the string partially identifying the key.
     * @param valueName the value for which the value is searched.
     * @return String if the value exists, otherwise null.
     * @throws IOException if registry dump throws up.
     * @throws InterruptedException if registry dump throws up
     */
    public String find(String keyName, String valueName)
        throws IOException, InterruptedException
    {
        // regedit /e writes the key named keyName and everything below it to this file. It runs
        // without the shell, so each array element reaches regedit as one argument.
        File tmp = PatchableFile.getNewTempFile("_pt_temp_regdump.reg");
        new WindowsExec().run(new String[]{
            "regedit", "/e", tmp.getAbsolutePath(), keyName}, false);
        // When regedit wrote no export file, there is no value to read.
        if (!tmp.exists())
        {
            return null;
        }
        PatchableAsciiFile paf = new PatchableAsciiFile(tmp);
        // Matches the line that starts with the quoted value name. For example, the line
        // "Ver"="4.0" leaves the tail "4.0" still in its quotes.
        String tail = paf.getSuffixOfPrefixLine('\"'+valueName+"\"=");
        paf.close();
        tmp.delete();
        if (tail == null)
            return null;
        // Only non-empty quoted string values are returned. dword: or hex: data, and the empty
        // string "" (length 2), give null.
        if (tail.startsWith("\"") &&
            tail.endsWith("\"") &&
            tail.length() > 2)
        {
            return tail.substring(1,tail.length()-1).replaceAll("\\\\(.)", "$1");
        }
        return null;
    }

    public static void main(String[] args)
        throws IOException, InterruptedException, ContextException
    {
        String found = RegistryFinder.get().find(args[0],args[1]);
        System.out.println("found: " + found);
    }
}
