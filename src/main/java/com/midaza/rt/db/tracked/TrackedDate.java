package com.midaza.rt.db.tracked;

import java.util.Date;

import javax.jdo.spi.StateManager;

/**
 * The tracked form of java.util.Date, the value of date fields of persistent objects. It gets
 * the state manager of its owner through {@link #jdoReplaceStateManager(StateManager)} and marks
 * the owner dirty before each change, so that the owner is written at commit.
 */
public class TrackedDate extends Date {

    /**
     * The state manager of the owner, or null.
     */
    private transient StateManager jdoStateManager;

    public TrackedDate(long time) {
        super(time);
    }

    /**
     * A date parsed as by Date(String).
     */
    public TrackedDate(String s) {
        super(s);
    }

    /**
     * Makes the date belong to the object of the given state manager; null detaches it.
     */
    public void jdoReplaceStateManager(StateManager sm) {
        jdoStateManager = sm;
    }

    private void dirty() {
        Tracking.makeDirty(jdoStateManager);
    }

    /**
     * The copy has the same time and no owner.
     */
    public Object clone() {
        TrackedDate copy = (TrackedDate) super.clone();
        copy.jdoStateManager = null;
        return copy;
    }

    public void setTime(long time) {
        dirty();
        super.setTime(time);
    }

    public void setYear(int year) {
        dirty();
        super.setYear(year);
    }

    public void setMonth(int month) {
        dirty();
        super.setMonth(month);
    }

    public void setDate(int date) {
        dirty();
        super.setDate(date);
    }

    public void setHours(int hours) {
        dirty();
        super.setHours(hours);
    }

    public void setMinutes(int minutes) {
        dirty();
        super.setMinutes(minutes);
    }

    public void setSeconds(int seconds) {
        dirty();
        super.setSeconds(seconds);
    }
}
