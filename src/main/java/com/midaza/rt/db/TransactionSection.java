package com.midaza.rt.db;

/**
 * One nesting level of a transaction, from its begin to its commit or abort. A snapshot belongs
 * to the section in which it was taken; a snapshot whose section has ended is obsolete.
 */
public final class TransactionSection {

    private final int level;
    private boolean ongoing = true;

    /**
     * @param level the nesting level, 1 for the outermost one.
     */
    TransactionSection(int level) {
        this.level = level;
    }

    /**
     * Marks the section as ended.
     */
    void end() {
        ongoing = false;
    }

    /**
     * The nesting level of this section, 1 for the outermost one.
     */
    public int getLevel() {
        return level;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    public String toString() {
        return "section " + level + (ongoing ? "" : " (ended)");
    }
}
