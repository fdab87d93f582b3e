/*
 * Calls the main methods of RegistryFinder and WindowsExec on a host that isn't Windows. Each must
 * throw a RuntimeException whose message names the os.name value instead of returning normally.
 */
package com.midaza.tools.customization.winnt;

import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The mains of RegistryFinder and WindowsExec run Windows programs; on any other system they
 * stop before starting one.
 */
public class WindowsMainsTest {

    @Test
    public void registryFinderAndWindowsExecRefuseOffWindows() throws Exception {
        // On Windows the test is skipped, because there the programs would really run.
        Assume.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        String[][] runs = {{"RegistryFinder", "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft", "Home"},
            {"WindowsExec", "dir"}};
        for (String[] run : runs) {
            try {
                if (run[0].equals("RegistryFinder"))
                    RegistryFinder.main(new String[] {run[1], run[2]});
                else
                    WindowsExec.main(new String[] {run[1]});
                // fail throws an AssertionError, which isn't a RuntimeException, so the catch
                // below never swallows it.
                fail(run[0] + " ran");
            } catch (RuntimeException e) {
                assertEquals("Cannot execute commands on this system: "
                    + System.getProperty("os.name") + ".", e.getMessage());
            }
        }
    }
}
