package com.midaza.rt.util.time;

import java.io.PrintStream;

/**
 * Class Clock provides simple elapsed time measurements in milliseconds
 * via its instance methods <code>reset</code> and <code>tick</code>.
 * Resetting a Clock stores the current time for later comparison, and <code>tick</code>'s
 * String argument identifies the measurement which gets output (in the
 * form:  "<String>: <elapsed time in msec>").
 *
 * @see System#currentTimeMillis()
 */
public class Clock
{

    private long lastTick;
    private PrintStream ps;

    public Clock(PrintStream printstream)
    {
        lastTick = System.currentTimeMillis();
        ps = System.out;
        ps = printstream;
    }

    public void reset()
    {
        lastTick = System.currentTimeMillis();
    }

    public void tick(String s)
    {
        // The old lastTick is read before it is overwritten with the current time, so each tick
        // reports the time since the previous tick or reset.
        ps.println((new StringBuffer(String.valueOf(s))).append(": ").append(-lastTick + (lastTick = System.currentTimeMillis())).append(" ms").toString());
    }
}
