package com.midaza.tools.util.app;

import java.io.PrintStream;

/**
 * The shared progress and message output of the command-line tools.
 * <p>
 * There is one console per process. {@link #get(PrintStream)} routes it to another stream, so
 * every later {@link #get()} writes there too. A line is printed only if its level is not above
 * the verbose mode; {@link #println(String)} uses level 1, and level 0 is always printed.
 */
public class Console {

    private static final int DEFAULT_LEVEL = 1;

    private static Console console;

    private PrintStream out;
    private int verboseMode = DEFAULT_LEVEL;
    /** Whether something was written since the last separate(). */
    private boolean written;

    private Console(PrintStream out) {
        this.out = out;
    }

    /**
     * Returns the shared console, which writes to System.out until it is routed elsewhere.
     */
    public static synchronized Console get() {
        if (console == null)
            console = new Console(System.out);
        return console;
    }

    /**
     * Routes the shared console to the given stream and returns it.
     */
    public static synchronized Console get(PrintStream out) {
        Console c = get();
        c.out = out;
        return c;
    }

    /**
     * Lines up to this level are printed from now on.
     */
    public void setVerboseMode(int level) {
        verboseMode = level;
    }

    /**
     * Writes the text as it is, without a line end; used for progress shown with "\r".
     */
    public void print(String s) {
        out.print(s);
        out.flush();
        written = true;
    }

    public void println(String s) {
        println(s, DEFAULT_LEVEL);
    }

    public void println(String s, int level) {
        if (level > verboseMode)
            return;
        out.println(s);
        out.flush();
        written = true;
    }

    /**
     * Writes an empty line if anything was written since the last separation, so sections are
     * set apart without a blank line at the very start.
     */
    public void separate() {
        if (written) {
            out.println();
            out.flush();
            written = false;
        }
    }
}
