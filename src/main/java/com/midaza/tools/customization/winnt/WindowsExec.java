package com.midaza.tools.customization.winnt;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Executes a command ont the local windows system.
 */
public class WindowsExec
{
    /**
     * The name of the shell executable used.
     */
    private String shCmd;
    /**
     * The stream to print client side stout/sdterror to.
     */
    private PrintStream outStream = System.out;

    /**
     * Constructor.
     */
    public WindowsExec()
    {
        // The command processor is chosen once, from the os.name system property.
        String osName = System.getProperty("os.name");

        // "Windows 9" must be tested before the plain "Windows" prefix, or 95/98 would get
        // cmd.exe. Non-Windows systems fail here with a RuntimeException.
        if (osName.startsWith("Windows 9"))
        {
            // Windows 95 or 98 (32 bit)
            shCmd = "command.com";
        }
        else if (osName.startsWith("Windows"))
        {
            // Windows NT or XP, (32 & 64 bit)
            shCmd = "cmd.exe";
        }
        else
        {
            // OOPS.
            throw new RuntimeException("Cannot execute commands on this system: " +
                                       osName + ".");
        }
    }

    /**
     * Expects a command to execute as args[0], might contain spaces and brackets.
     * Prints stdout and stderr lines to stdout.
     */
    public static void main(String[] args)
        throws IOException, InterruptedException
    {
        if (args.length < 1)
        {
            System.out.println("USAGE: java WindowsExec <cmd>");
            System.exit(1);
        }
        // All arguments are passed through and run through the command processor. args[0] is the
        // command and the rest are its arguments.
        new WindowsExec().run(args, true);
    }

    /**
     * Executes the given command and waits for its completion.
     * @param command The command and its arguments.
     * @param shell If true, the command will be executed by command processor (like
     * NT "CMD /C") of the operatong system.
     * @return The exit code.
     */
    public int run(String[] command, boolean shell)
        throws IOException, InterruptedException
    {
        String[] cmd;
        if (shell)
        {
            // For example, {"dir", "C:\\"} becomes {"cmd.exe", "/C", "dir", "C:\\"}.
            cmd = new String[command.length+2];
            cmd[0] = shCmd;
            cmd[1] = "/C";
            System.arraycopy(command, 0, cmd, 2, command.length);
        }
        else
        {
            // Without the shell the array runs as given, so shell built-ins are not available.
            cmd = command;
        }

        Runtime rt = Runtime.getRuntime();
        Process proc = rt.exec(cmd);

        // any error message?
        StreamGobbler errorGobbler = new
            StreamGobbler(proc.getErrorStream(), "ERROR");
        // Both gobblers are started before waitFor. Draining stdout and stderr keeps the child
        // from blocking on full pipe buffers.
        errorGobbler.setPrintStream(outStream);

        // any output?
        StreamGobbler outputGobbler = new
            StreamGobbler(proc.getInputStream(), "OUTPUT");
        outputGobbler.setPrintStream(outStream);

        // kick them off
        errorGobbler.start();
        outputGobbler.start();

        // Returns when the process exits. The gobbler threads are not joined, so the last lines
        // may still be printed after run returns.
        int exitVal = proc.waitFor();
        return exitVal;
    }

    /**
     * sets the PrintStream to write client side stdout/stderr
     */
    public void setPrintStream(PrintStream out)
    {
      outStream = out;
    }


}
