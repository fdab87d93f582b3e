package com.midaza.tools.util.bytecode;

/**
 * Pairs a match value with the label reference given for it.
 */
public class LookupMatch {
    int match;

    LabelRef ref;

    /**
     * Create a new match value with its label target.
     */
    public LookupMatch(int match, LabelRef ref) {
        this.match = match;
        this.ref = ref;
    }

    public LabelRef getLabel() {
        return ref;
    }

    public int getMatch() {
        return match;
    }
}
