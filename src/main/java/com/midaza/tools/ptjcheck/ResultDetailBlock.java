/*
 * Holds the check result for one block: usage and status bits kept through the inherited flags,
 * plus the records this block conflicts with. Conflicting records are shared with a
 * caller-supplied map keyed by record id, so a record claimed by several blocks is one object that
 * knows all of them. mergable tells whether this block directly follows another with identical
 * findings and no conflicts, and print accepts an end id so such a run can be written as one
 * range.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.util.container.MapOfIntToObject;

import java.util.Iterator;

class ResultDetailBlock extends CheckResultDetail {

    private MapOfIntToObject conflictingRecords = null;

    static final int BLOCK_UNUSED  = 1<<0;
    static final int BLOCK_FSM     = 1<<1;
    static final int BLOCK_USER    = 1<<2;
    static final int BLOCK_LEAK    = 1<<3;

    private static final int BLOCK_ILLEGAL_TYPE = 1<<4;
    private static final int BLOCK_READ_ERROR   = 1<<5;

/*
 * Constructors
 */
    ResultDetailBlock(final int id, final int type, final int flags) {
        super(id, type);
        setFlag(flags);
    }


    /**
     * Returns false and counts a cycle when this block already lists the record; otherwise it
     * reuses or creates the shared record in records, links it to this block, and returns true.
     */
    boolean addConflict(final int id, final int type, final MapOfIntToObject records) {

        if (conflictingRecords == null) {
            conflictingRecords = new MapOfIntToObject();
        }

        ResultDetailRecord record;

        // check for repeated reference within same block
        if ((record = (ResultDetailRecord) conflictingRecords.get(id)) != null) {
            record.addCycle();
            return false;
        }

        // check for already occurred conflicts of same record
        if ((record = (ResultDetailRecord) records.get(id)) != null) {
            conflictingRecords.put(id, record);
            record.addConflict(this);
        }
        else { // add new conflicting record
            record = new ResultDetailRecord(id, type);
            conflictingRecords.put(id, record);
            records.put(id, record);
            record.addConflict(this);
        }

        return true;
    }


    /**
     * The record is created in the shared map if needed; on a block flagged unused, the finding
     * counts as an illegal use rather than an illegal type.
     */
    void addIllegalType(final int id, final int type, final MapOfIntToObject records) {

        setFlag(BLOCK_ILLEGAL_TYPE);
        ResultDetailRecord desc = (ResultDetailRecord) records.get(id);

        if (desc == null) {
            desc = new ResultDetailRecord(id, type);
            records.put(id, desc);
        }

        if (!getFlag(BLOCK_UNUSED)) {
            desc.addIllegalBlockType(this);
        }
        else {
            desc.addIllegalBlockUse(this);
        }
    }


    void addLeak () {
        setFlag(BLOCK_LEAK);
    }


    void addReadError() {
        setFlag(BLOCK_READ_ERROR);
    }


    void clearConflicts() {
        conflictingRecords = null;
    }


    Iterator getConflictingRecords() {

        if (conflictingRecords == null) {
            return null;
        }

        return conflictingRecords.keys();
    }


    boolean hasConflicts() {

        return conflictingRecords != null && conflictingRecords.size() > 0;
    }


    /**
     * True only when this block's id is exactly one above detail's, type and flags are equal, and
     * neither block has conflicts.
     */
    boolean mergable(final CheckResultDetail detail) {

        return (
            detail != null &&
            detail instanceof ResultDetailBlock &&
            this.getId() == detail.getId()+1 &&
            this.getType() == detail.getType() &&
            !this.hasConflicts() &&
            !((ResultDetailBlock) detail).hasConflicts() &&
            this.getFlags()  == detail.getFlags());
    }


    /**
     * A _to greater than this id prints the range from this id to _to. Usage names are
     * concatenated, e.g. "UserFsm". IllegalUse replaces IllegalType when the block is also unused.
     */
    String print(final boolean asXML, final int _to, final int nrOfTabs) {

        final CheckResultBuffer buffer = new CheckResultBuffer(asXML, nrOfTabs);

        if (_to > this.getId()) {
            buffer.beginScope("Block", this.getId(), _to, this.getType());
        }
        else {
            buffer.beginScope("Block", this.getId(), this.getType());
        }

        StringBuffer flagStr = new StringBuffer();
        if (getFlag(BLOCK_USER)) {
            flagStr.append("User");
        }

        if (getFlag(BLOCK_FSM)) {
            flagStr.append("Fsm");
        }

        if (getFlag(BLOCK_UNUSED)) {
            flagStr.append("Unused");
        }

        if (flagStr.length() > 0) {
            buffer.appendFScope("Used", flagStr.toString());
        }

        if (getFlag(BLOCK_LEAK)) {
            buffer.appendScope("Leak");
        }

        if (getFlag(BLOCK_READ_ERROR)) {
            buffer.appendScope("ReadError");
        }

        if (getFlag(BLOCK_ILLEGAL_TYPE) && getFlag(BLOCK_UNUSED)) {
            buffer.appendScope("IllegalUse");
        }
        else if (getFlag(BLOCK_ILLEGAL_TYPE)) {
            buffer.appendScope("IllegalType");
        }

        // list conflicting records whenever at least one is involved
        if (this.conflictingRecords != null && this.conflictingRecords.size() > 0) {

            buffer.appendMap(this.conflictingRecords, "BlockConflicts", "Record", false);
        }

        buffer.endScope("Block");

        return buffer.toString();
    }


    /**
     * A _to of -1 always prints this block alone, as text.
     */
    public String toString() {
        return print(false, -1, 0);
    }
}
