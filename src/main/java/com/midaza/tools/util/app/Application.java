package com.midaza.tools.util.app;

/**
 * Base of the small command-line programs.
 * <p>
 * The constructor keeps the arguments and calls {@link #checkOptions()}, where the subclass reads
 * them with {@link #hasOption}, {@link #getOption} and {@link #getParameter}. If checkOptions()
 * returns false, the title and {@link #usage()} are printed and the process exits with code 2.
 * A switch is written "-name"; its value is the next argument, even if that starts with "-".
 * Every argument read is marked as used, so {@link #hasUnusedArgs()} tells whether any was left.
 */
public abstract class Application implements Runnable {

    private static final int UNUSED = 0;
    private static final int SWITCH = 1;
    private static final int VALUE = 2;

    private final String[] args;
    /** UNUSED, SWITCH or VALUE for each argument. */
    private final int[] state;

    protected Application(String[] args) {
        this.args = args != null ? args : new String[0];
        this.state = new int[this.args.length];
        if (!checkOptions()) {
            String version = getVersion();
            Console.get().println(getTitle() + (version != null ? ", Version " + version : ""), 0);
            usage();
            System.exit(2);
        }
    }

    /**
     * Reads the arguments; returns false if they are not valid.
     */
    protected abstract boolean checkOptions();

    /**
     * Prints how the program is called.
     */
    protected abstract void usage();

    public abstract String getTitle();

    /**
     * The version shown with the title, or null for none.
     */
    public String getVersion() {
        return null;
    }

    public abstract void run();

    /**
     * Whether the switch "-name" is given.
     */
    protected boolean hasOption(String name) {
        return findSwitch(name) >= 0;
    }

    /**
     * The value that follows the switch "-name", or def if the switch or its value is missing.
     */
    protected String getOption(String name, String def) {
        int i = findSwitch(name);
        if (i < 0)
            return def;
        if (i + 1 >= args.length || state[i + 1] == SWITCH) {
            // a switch without its value stays unused, so the caller sees it as left over
            state[i] = UNUSED;
            return def;
        }
        state[i + 1] = VALUE;
        return args[i + 1];
    }

    /**
     * The next argument that is no switch and was not read yet, or null if there is none.
     */
    protected String getParameter() {
        for (int i = 0; i < args.length; i++) {
            if (state[i] == UNUSED && !isSwitch(args[i])) {
                state[i] = VALUE;
                return args[i];
            }
        }
        return null;
    }

    /**
     * Whether any argument was not read.
     */
    protected boolean hasUnusedArgs() {
        for (int i = 0; i < state.length; i++)
            if (state[i] == UNUSED)
                return true;
        return false;
    }

    private int findSwitch(String name) {
        String s = "-" + name;
        for (int i = 0; i < args.length; i++) {
            if (state[i] != VALUE && args[i].equals(s)) {
                state[i] = SWITCH;
                return i;
            }
        }
        return -1;
    }

    private static boolean isSwitch(String arg) {
        return arg.length() > 1 && arg.charAt(0) == '-';
    }
}
