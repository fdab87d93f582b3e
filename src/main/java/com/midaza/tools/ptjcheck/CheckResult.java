package com.midaza.tools.ptjcheck;

import com.midaza.rt.util.container.MapOfIntToObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

//
// PJavaCheckLib - Database record check library
//
/**
 *  Encapsulates a result of checking a database.
 */

class CheckResult {

    // number of errors of each kind
    private int numGlobalErrors = 0;

    /**
     * Global counters only count; the details go to the global defect object.
     */
    private int numGlobalWarnings = 0;
    private int numBlockConflicts = 0;
    private int numBlockLeaks = 0;
    private int numBlockReadErrors = 0;
    private int numBlockIllegalTypes = 0;

    private int numRecordCycles = 0;
    private int numRecordLeaks = 0;
    private int numRecordChecksumErrors = 0;
    private int numRecordIllegalBlockErrors = 0;
    private int numRecordLengthErrors = 0;
    private int numRecordLastBlockErrors = 0;

    private int numPageCycleErrors = 0;
    private int numPageIllegalEntryErrors = 0;
    private int numPageFreeBlockErrors = 0;

    // The set of checked blocks.
    private BitSet checked_;

    // number of Blocks checked by all phases
    private int numBlocksChecked_ = 0;

    private List info; // Formatted informational text
    private MapOfIntToObject blockTable;
    private MapOfIntToObject recordTable;
    private MapOfIntToObject pageTable;
    private ResultDetailGlobal global;

    private boolean breakOnError;

    /**
     * Bit set of completed phases; each flag is a distinct power of two so they combine with OR,
     * e.g. FSM plus leaks gives 2 | 4 = 6.
     */
    private int status_ = 0;
    private static final int STATE_INFORMATION_COMPLETE = 1;
    private static final int STATE_FSM_CHECK_COMPLETE = 2;
    private static final int STATE_LEAK_CHECK_COMPLETE = 4;
    private static final int STATE_CONFLICT_CHECK_COMPLETE = 8;
    private static final int STATE_CHECKSUM_CHECK_COMPLETE = 16;

    //*** Constructor ***

    CheckResult( RecordCheckTool tool, int numBlocks, boolean breakOnErrors ) {

        // The initial size allows two pages' worth of blocks beyond numBlocks, e.g. 1000 blocks at
        // 64 per page gives 1128 bits. BitSet still grows on a higher set, and get beyond the end
        // returns false.
        checked_ = new BitSet(numBlocks + 2*tool.blocksPerPage_);
        blockTable = new MapOfIntToObject();
        recordTable = new MapOfIntToObject();
        pageTable = new MapOfIntToObject();
        info = new ArrayList();
        global = new ResultDetailGlobal();
        this.breakOnError = breakOnErrors ;

    }

    //*** Methods ***

    /**
     *  Add block conflict or unconnected block.
     */
    boolean addBlockConflict( int id, int offset, int status, int recordId, int blockOffset ) {
        ResultDetailBlock block = getBlock(id, offset, status);
        // A false result is counted as a record cycle, true as a block conflict; the two counters
        // never both rise in one call.
        boolean result = block.addConflict( recordId, blockOffset, recordTable );

        if ( ! result ) {
            ++numRecordCycles;
        }
        else {
            ++numBlockConflicts;
        }

        // The break check comes after counting, so the counters include the defect that stopped
        // the check.
        checkBreakOnError("BlockConflict");
        return result;
    }

    /**
     *  Add illegal type to block connected to the record with blockOffset.
     */
    void addBlockIllegalType( int id, int offset, int status, int recordId, int blockOffset ) {
        // Illegal types, block leaks, record leaks and illegal record blocks are counted but never
        // stop the check.
        ResultDetailBlock block = getBlock(id, offset, status);
        block.addIllegalType( recordId, blockOffset, recordTable );
        ++numBlockIllegalTypes;
    }

    void addBlockLeak( int id, int offset, int status ) {
        ResultDetailBlock block = getBlock(id, offset, status);
        block.addLeak();
        ++numBlockLeaks;
    }

    void addBlockReadError( int id ) {
        // A block first seen through a read error is created with offset -1 and status 0.
        getBlock( id, -1, 0 ).addReadError();
        ++numBlockReadErrors;
        checkBreakOnError("BlockReadError");
    }

    void addBlockUnused( int id ) {
        global.addUnused();
    }

    void addFSMCountError( int ntot, int nfree ) {
        global.addFSMCountError( ntot, nfree );
        numGlobalErrors++;
        checkBreakOnError("FSMCountError");
    }

    void addFileSizeWarning( long bytes, int ndatabase) {
        global.addFileSizeWarning( bytes, ndatabase );
        numGlobalWarnings++;
    }

    void addInformation(String text) {
        info.add( text );
    }

    void addPageCountError( int count, int ntot, int nfree ) {
        global.addPageCountError( count, ntot, nfree );
        numGlobalErrors++;
        checkBreakOnError("PageCountError");
    }

    void addPageCycle( int pageId, int blockId ) {
        // 1024 and 2048 apply only if the page has no defect object yet; an existing page keeps
        // the type it was created with.
        ResultDetailPage pg = getPage( pageId, 1024 );
        pg.addCycle( blockId );
        ++numPageCycleErrors;
        checkBreakOnError("PageCycle");
    }

    void addPageFreeBlockError( int pageId, int blockId ) {
        ResultDetailPage pg = getPage( pageId, 2048 );
        pg.addFreeBlockError( blockId );
        ++numPageFreeBlockErrors;
        checkBreakOnError("PageFreeBlockError");
    }

    void addPageIllegalEntry( int pageId, int pageType, int blockId ) {
        ResultDetailPage pg = getPage( pageId, pageType );
        pg.addIllegalEntry( blockId );
        ++numPageIllegalEntryErrors;
        checkBreakOnError("PageIllegalEntry");
    }

    void addRecordChecksumError( int id, int offset ) {
        ResultDetailRecord record = getRecord( id, offset );
        record.addChecksumError();
        ++numRecordChecksumErrors;
        checkBreakOnError("RecordChecksumError");
    }

    void addRecordIllegalBlock( int id, int offset, int blockId ) {
        ResultDetailRecord record = getRecord( id, offset );
        record.addIllegalBlock( blockId );
        ++numRecordIllegalBlockErrors;
    }

    void addRecordLastBlockError( int id, int offset, int blockId, int last ) {
        ResultDetailRecord record = getRecord( id, offset );
        record.addLastBlockError( blockId, last );
        ++numRecordLastBlockErrors;
        checkBreakOnError("RecordLastBlockError");
    }

    void addRecordLeak( int id, int offset, boolean blockleak ) {
        ResultDetailRecord record = getRecord( id, offset );
        record.addLeak( blockleak );
        ++numRecordLeaks;
    }

    void addRecordLengthError( int id, int offset, int len, int found, int pos ) {
        ResultDetailRecord record = getRecord( id, offset );
        record.addLengthError( len, found, pos );
        ++numRecordLengthErrors;
        checkBreakOnError("RecordLengthError");
    }

    private void checkBreakOnError(String defect) {
        // Throws only when break-on-error was requested at construction.
        if ( breakOnError) throw new BreakOnErrorException(defect);
    }

    /**
     *  If block id is marked as visited, mark it as unvisited and return true.
     *  If block id is not marked as visited, do nothing and return false.
     */
    boolean clearCheckedBlock( int id ) {
        // Mirror of setCheckedBlock: returns true only when a visited mark was actually removed.
        if ( ! checked_.get(id) ) return false;

        checked_.clear(id);
        return true;
    }

    /**
     *  Return block defect object for given block id, or null if none.
     */
    ResultDetailBlock getBlock( int id ) {
        return (ResultDetailBlock)blockTable.get(id);
    }

    /**
     *  Search block table for an existing defect object for given block id,
     *  and create a new one if none is found.
     */
    private ResultDetailBlock getBlock( int id, int offset, int status ) {
        // Offset is taken only from the first call for a block id, but every call adds its status
        // flag.
        ResultDetailBlock block = (ResultDetailBlock)blockTable.get(id);
        if ( block == null ) {
            block = new ResultDetailBlock( id, offset, status );
            blockTable.put(id, block);
        }
        block.setFlag(status);
        return block;
    }

    /**
     *  Return iterator of ResultDetailBlock objects in this CheckResult.
     */
    Iterator getBlocks() {
        return blockTable.iterator();
    }

    /**
     *  Return true if block id is marked as visited.
     */
    boolean getCheckedBlock( int id ) {
        return checked_.get(id);
    }

    ResultDetailGlobal getGlobalDefects() {
        return global;
    }

    /**
     *  Return total number of blocks checked
     */
    int getNumBlocksChecked() {
        return numBlocksChecked_;
    }

    /**
     *  Return number of conflicts/unconnected blocks
     */
    int getNumConflicts() {
        return numBlockConflicts;
    }

    /**
     *  Return total number of errors
     */
    int getNumErrors() {
        // Leak counts are warnings and are left out here.
        return numGlobalErrors + numBlockConflicts +
            numBlockReadErrors + numRecordCycles +
            numRecordChecksumErrors + numRecordLengthErrors +
            numRecordIllegalBlockErrors + numRecordLastBlockErrors +
            numPageCycleErrors + numPageIllegalEntryErrors +
            numPageFreeBlockErrors + numBlockIllegalTypes;
    }

    /**
     *  Return total number of warnings
     */
    int getNumWarnings() {
        return numBlockLeaks + numRecordLeaks;
    }

    /**
     *  Return page defect object for given page id, or null if none.
     */
    ResultDetailPage getPage( int id ) {
        return (ResultDetailPage)pageTable.get(id);
    }

    /**
     *  Search page table for an existing defect object for given page id,
     *  and create a new one if none is found.
     */
    private ResultDetailPage getPage( int id, int type ) {
        // The page type is fixed by the first call for that page id.
        ResultDetailPage pg = (ResultDetailPage)pageTable.get(id);
        if ( pg == null ) {
            pg = new ResultDetailPage( id, type );
            pageTable.put(id, pg);
        }
        return pg;
    }

    /**
     *  Return iterator of ResultDetailPage objects in this CheckResult.
     */
    Iterator getPages() {
        return pageTable.iterator();
    }

    /**
     *  Return record defect object for given record id, or null if none.
     */
    ResultDetailRecord getRecord( int id ) {
        return (ResultDetailRecord)recordTable.get(id);
    }

    /**
     *  Search record table for an existing defect object for given record id,
     *  and create a new one if none is found.
     */
    private ResultDetailRecord getRecord( int id, int offset ) {
        // The record offset is fixed by the first call for that record id.
        ResultDetailRecord record = (ResultDetailRecord)recordTable.get(id);
        if ( record == null ) {
            record = new ResultDetailRecord( id, offset );
            recordTable.put(id, record);
        }
        return record;
    }

    /**
     *  Return iterator of ResultDetailRecord objects in this CheckResult.
     */
    Iterator getRecords() {
        return recordTable.iterator();
    }

    /**
     *  Return true if this CheckResult has already performed checksum phase.
     */
    boolean isCheckedChecksum() {
        return (status_ & STATE_CHECKSUM_CHECK_COMPLETE) != 0;
    }

    /**
     *  Return true if this CheckResult has already performed conflict phase.
     */
    boolean isCheckedConflicts() {
        return (status_ & STATE_CONFLICT_CHECK_COMPLETE) != 0;
    }

    /**
     *  Return true if this CheckResult has already checked FSM.
     */
    boolean isCheckedFSM() {
        return (status_ & STATE_FSM_CHECK_COMPLETE) != 0;
    }

    /**
     *  Return true if this CheckResult has already performed leak phase.
     */
    boolean isCheckedLeaks() {
        return (status_ & STATE_LEAK_CHECK_COMPLETE) != 0;
    }

    /*
     *  Clear the conflicts of all block ResultDetail objects with conflicts,
     *  and mark the associated blocks as visited.
     *  Clear the conflicts of all record ResultDetail objects.
     *  If clearRecords is true, also reset the record cycle count.
     */
    void moveConflicts( boolean clearRecords ) {
        // Blocks that had conflicts are marked as visited, so a later setCheckedBlock on them
        // returns false.
        Iterator blocks = blockTable.iterator();
        while ( blocks.hasNext() ) {
            ResultDetailBlock block = (ResultDetailBlock)blocks.next();
            if ( block.hasConflicts() ) {
                checked_.set( block.getId() );
                block.clearConflicts();
            }
        }
        Iterator records = recordTable.iterator();
        while ( records.hasNext() ) {
            ResultDetailRecord record = (ResultDetailRecord)records.next();
            record.clearConflicts();
        }
        // The block conflict count is always reset; record cycles only when clearRecords is true.
        numBlockConflicts = 0;
        if( clearRecords )
            numRecordCycles = 0;
    }

    /**
     *  Return the results of checking the database as formatted text.
     *  @param database database name
     *  @param verbose verbosity level
     */
    String print( String database, boolean verbose ) {
        // The check date is taken when printing, not when the checks ran.
        CheckResultBuffer str = new CheckResultBuffer( verbose, 0 );
        str.beginScope("DatabaseRecordCheckResults");
        str.appendFScope("Database", database);
        str.appendFScope("CheckDate", new Date(System.currentTimeMillis()).toString());
        str.beginScope("CheckedStatus");
        // Each phase is listed only if its bit is set in status_.
        if ( (status_ & STATE_INFORMATION_COMPLETE) != 0 ) str.appendScope("Information");
        if ( (status_ & STATE_FSM_CHECK_COMPLETE) != 0 ) str.appendScope("FreeSpaceManagement");
        if ( (status_ & STATE_LEAK_CHECK_COMPLETE) != 0 ) str.appendScope("Leaks");
        if ( (status_ & STATE_CONFLICT_CHECK_COMPLETE) != 0 ) str.appendScope("Conflicts");
        if ( (status_ & STATE_CHECKSUM_CHECK_COMPLETE) != 0 ) str.appendScope("Checksum");
        str.endScope("CheckedStatus");
        str.beginScope("ErrorCounters");
        str.appendFScope("NumberOfGlobalDefects", numGlobalErrors);
        str.appendFScope("NumberOfFSMPageListCycles", numPageCycleErrors);
        str.appendFScope("NumberOfPageIllegalEntries", numPageIllegalEntryErrors);
        str.appendFScope("NumberOfPageFreeBlocksErrors", numPageFreeBlockErrors);
        str.appendFScope("NumberOfBlockConflicts", numBlockConflicts);
        str.appendFScope("NumberOfBlockReadErrors", numBlockReadErrors);
        str.appendFScope("NumberOfBlockIllegalTypes", numBlockIllegalTypes);
        str.appendFScope("NumberOfRecordCycles", numRecordCycles);
        str.appendFScope("NumberOfRecordChecksumErrors", numRecordChecksumErrors);
        str.appendFScope("NumberOfRecordLengthErrors", numRecordLengthErrors);
        str.appendFScope("NumberOfRecordLastBlockErrors", numRecordLastBlockErrors);
        str.appendFScope("NumberOfRecordIllegalBlockErrors", numRecordIllegalBlockErrors);
        str.endScope("ErrorCounters");
        str.beginScope("WarningCounters");
        str.appendFScope("NumberOfGlobalWarnings", numGlobalWarnings);
        str.appendFScope("NumberOfBlockLeaks", numBlockLeaks);
        str.appendFScope("NumberOfRecordLeaks", numRecordLeaks);
        str.endScope("WarningCounters");
        str.append( global.print(verbose) );
        str.appendMap( pageTable, "PageDefects", "Page", true );
        str.appendMap( blockTable, "BlockDefects", "Block", true );
        str.appendMap( recordTable, "RecordDefects", "Record", true );
        str.endScope("DatabaseRecordCheckResults");
        return str.toString();
    }

    /**
     *  Return the results information phase as formatted text.
     *  @param verbose verbosity level
     */
    private String reportInfo( boolean verbose ) {

        CheckResultBuffer str = new CheckResultBuffer(verbose, 1);

        str.beginScope("DatabaseInformation");
        Iterator iter = info.iterator();
        while (iter.hasNext()) {
            String msg = (String)iter.next();
            str.appendFScope("Info", msg);
        }
        str.endScope("DatabaseInformation");
        return str.toString();
    }

    /**
     *  If block id is not marked as visited, mark it as visited and return true.
     *  If block id is already marked, do nothing and return false.
     */
    boolean setCheckedBlock( int id ) {
        // Returns true only on the first visit, so callers can use it to detect blocks reached
        // twice.
        if ( checked_.get(id) ) return false;

        checked_.set(id);
        return true;
    }

    void setCheckedChecksum() {
        status_ |= STATE_CHECKSUM_CHECK_COMPLETE;
    }

    void setCheckedConflicts() {
        status_ |= STATE_CONFLICT_CHECK_COMPLETE;
    }

    void setCheckedFSM() {
        status_ |= STATE_FSM_CHECK_COMPLETE;
    }

    void setCheckedLeaks() {
        status_ |= STATE_LEAK_CHECK_COMPLETE;
    }

    /**
     *  Set the number of blocks checked
     *  @param n number of blocks checked
     */
    void setNumBlocksChecked( int n ) {
        this.numBlocksChecked_ = n;
    }

    /**
     *  Return the results of checking the database as formatted text.
     *  The database name is empty.
     */
    public String toString() {
        // Non-verbose output with an empty database name.
        return print( "", false );
    }

}
