package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.NavajoBackend;
import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.Block;
import com.midaza.rt.backend.navajo.backend.Checksum;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;
import com.midaza.rt.db.LocalDatabase;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.adapter.navajo.NavajoDatabase;
import com.midaza.rt.util.mt.RWMutex;
import com.midaza.tools.util.app.Console;

import java.io.PrintStream;
import java.util.BitSet;
import java.util.Properties;

import javax.jdo.PersistenceManager;

public class RecordCheckTool {

    //switch on/off debug output
    private static final boolean DEBUG = false;
    private static final boolean TRACE = false;
    /* Allowed values of the 'recordCheck' property - defines what checks
     * will be executed. Note that each lower stage includes all checks
     * which are performed by a higher stage.
     */
    /**
     * constants for RecordCheck outputs
     */
    public static final String key_recordLevel = "recordCheck",
            value_freeSpace = "freeSpace",
            value_leaks = "leaks",
            value_conflicts = "conflicts",
            value_checksum = "checksum",
            key_numErrors = "numberOfRecordCheckErrors",
            key_numWarnings = "numberOfRecordCheckWarnings";
    private PrintStream output;
    private Console console; //never null
    private CheckResult results_ = null;
    private RecordManager recordMgr_;
    private NavajoBackend backend_;
    private LocalPersistenceManager pm_;
    private long xid_ = 0L; // only needed for getBlock() Backend Call
    private RWMutex mutex_ = null;
    private int indexStatus = 0;
    /**
     * transient stats for record leak detection
     */
    private transient int pageSize_;
    private transient int blockSize_;
    transient int blocksPerPage_; //package scope
    /**
     * stats for the FSM page detection
     */
    private transient int FSMType_ = 0; //0-legacy mode, unknown FSM, 1-global bitsets, 2-page-wise paging
    private transient int blocksPerFSMRange_ = 0; //Block address delta between FSM pages
    private transient int pagesPerFSMPage_ = 0; //for each range in the FSM system

    private RecordCheckTool(LocalPersistenceManager pm,
            PrintStream output, Console console) {
        this.console = console;
        this.output = output;
        this.pm_ = pm;
        LocalDatabase database = pm.getDatabase();
        if (database instanceof NavajoDatabase) {
            recordMgr_ = ((NavajoDatabase) database).getBackend().getRecordManager();
            backend_ = ((NavajoDatabase) database).getBackend();
            mutex_ = ((NavajoDatabase) database).getSynchronizationObject();
            pageSize_ = recordMgr_.getPageSize();
            blockSize_ = recordMgr_.getBlockSize();
            // Integer division; for example, 4096 / 512 gives 8 blocks per page.
            blocksPerPage_ = pageSize_ / blockSize_;
            // The FSM mode is chosen by name; any other name leaves legacy mode 0 and the FSM
            // range fields at 0.
            if (recordMgr_.getFreeSpaceManager().getName().equals("pgws")) {
                FSMType_ = 2;
                // For example, a 4096-byte page with 8 blocks per page gives 1024 pages per FSM
                // range and 8192 blocks per range.
                blocksPerFSMRange_ = (pageSize_ / 4) * blocksPerPage_;
                pagesPerFSMPage_ = pageSize_ / 4;
            } else if (recordMgr_.getFreeSpaceManager().getName().equals("glbs")) {
                FSMType_ = 1;
            }
        } else {
            // Only Navajo databases are supported; any other type fails at construction.
            throw pm.bindingSupport().runtime("Unsupported database type");
        }
    }

    private int check(Properties props) {
        //Start
        results_ = new CheckResult(this, recordMgr_.getNumberOfBlocks(),
                props.containsKey("breakOnError")
                && props.getProperty("breakOnError").equals("true"));
        try {
            // The read lock covers every check. Results are printed only after the lock is
            // released.
            mutex_.beginRead();
            informationCheck(null);
            String recordCheck = null;
            if (props.containsKey(key_recordLevel)) {
                recordCheck = props.getProperty(key_recordLevel);
            }
            // With no level given, the full check runs, including leaks and conflicts. An unknown
            // value runs only the information check.
            if (recordCheck == null) {
                conflictsCheck(true);
            } else if (recordCheck.equals(value_conflicts)) {
                conflictsCheck(false);
            } else if (recordCheck.equals(value_leaks)) {
                recordCheck(true);
            } else if (recordCheck.equals(value_checksum)) {
                recordCheck(false);
            } else if (recordCheck.equals(value_freeSpace)) {
                fsmCheck();
            }
        } catch (BreakOnErrorException ex) {
            //just leave the check method
        } catch (NavajoException ex) {
            throw pm_.bindingSupport().runtime(ex.getMessage(), ex);
        } catch (NavajoFatalErrorException ex) {
            throw pm_.bindingSupport().runtime(ex.getMessage(), ex);
        } finally {
            mutex_.endRead();
        }

        //try to move conflicts (if possible)
        if (!results_.isCheckedConflicts()) {
            results_.moveConflicts(false);
        }
        //Write Results
        if (props.containsKey("output")) {
            boolean showXML = props.getProperty("output").equals("xml"); //show xml if wished
            output.println(results_.print(pm_.getPersistenceManagerFactory().getConnectionURL(), showXML));
        }
        //Summary
        props.put(key_numErrors, String.valueOf(results_.getNumErrors()));
        props.put(key_numWarnings, String.valueOf(results_.getNumWarnings()));
        return results_.getNumErrors();
    }
    //-- Record Check --------------------------------------------------------

    /**
     * Checks the correctness of the block chain. Parts to examine are managed
     * by block-ID and called by recordCheck
     *
     * Found errors are managed by the checkState
     */
    private void checkBlockChain(Block block, boolean checkLinks)
            throws NavajoException {

        //init
        int blockID = block.getBlockId();
        int masterBlockType = block.getType();
        Block current = block;
        int broken = 0; //0-clean, 1-broken (stopped check on no valid prevID/next)
        Checksum checksum = null;
        Record record = null;
        if (checkLinks) {
            checksum = recordMgr_.giveChecksumObject();
            record = new Record(block, false);
        }
        int maxProcessedBlocks = recordMgr_.getNumberOfBlocks();

        //Iterate through block chain and check types and links
        int processedBlocks = 0;
        int currentID;
        while (true) {
            processedBlocks++;
            //Check current Block-Link
            currentID = current.getBlockId();
            int nextBlockID = current.getNextBlockId();
            //check duplicates
            if (!results_.setCheckedBlock(currentID)) {
                // A block already marked was reached by an earlier chain. When the conflict is not
                // accepted, the walk stops and broken suppresses the last-block and length checks
                // below.
                if (!results_.addBlockConflict(currentID, current.getType(), 4, blockID, masterBlockType)) {
                    unget(current);
                    broken = 1;
                    break;
                }
            }
            //check block-type
            if (checkLinks) {
                // Type 1 may never appear in a chain, and every block after the first must be type
                // 0.
                if (current.getType() == 1
                        || (current.getType() != 0 && currentID != blockID)) {
                    results_.addBlockIllegalType(currentID, current.getType(), 4, blockID, masterBlockType);
                }
            }
            //check blockID (range)
            if (checkLinks) {
                if (currentID > maxProcessedBlocks) {
                    results_.addBlockIllegalType(currentID, current.getType(), 1, blockID, masterBlockType);
                }
            }
            if (checksum != null) {
                if (currentID == blockID) {
                    checksum.reset(); //reset Checksum to begin calculation again
                    // The first block is checksummed from after the record header; later blocks
                    // are checksummed in full.
                    block.checksumData(checksum, record.getRecordHeaderSize(), -1);
                } else {
                    current.checksumData(checksum);
                }
            }

            //next round
            unget(current);
            try {
                current = recordMgr_.getBlock(xid_, nextBlockID, false);
            } catch (NavajoException e) {
                // An unreadable next block ends the chain; it is reported only when links are
                // being checked.
                if (checkLinks) {
                    results_.addRecordIllegalBlock(blockID, masterBlockType, nextBlockID);
                }
                current = null;
            }
            if (current == null) {
                //leave analyzing current block chain
                break;
            }
        }
        if (checksum != null) {
            int numberOfBlocks = record.getNumberOfBlocks();
            int actualRecordLength = record.getLength();
            if (record.getLastBlockId() != currentID && broken == 0) {
                //compare the last visited block with the record's last block ID
                results_.addRecordLastBlockError(blockID, masterBlockType, currentID, record.getLastBlockId());
            }
            //validate block count and length
            if ((processedBlocks != numberOfBlocks 
                    || processedBlocks * recordMgr_.getUsableBlockSize() < actualRecordLength) 
                    && broken == 0) {
                results_.addRecordLengthError(blockID, masterBlockType, processedBlocks, numberOfBlocks, actualRecordLength);
            }
            //Checksum
            if ((int) checksum.getValue() != record.getChecksum()) {
                results_.addRecordChecksumError(blockID, masterBlockType);
            }
        }
    }
    //-- Tests ---------------------------------------------------------------

    private void conflictsCheck(boolean fullReference)
            throws NavajoException, NavajoFatalErrorException {

        if (results_.isCheckedConflicts()) {
            return;
        }
        // The records check runs first unless it has already run at the level needed. The conflict
        // count is read before moveConflicts(true) changes it.
        if (!results_.isCheckedChecksum() || (fullReference && !results_.isCheckedLeaks())) {
            recordCheck(fullReference);  //includes fsmCheck()
        }
        int numConflicts = results_.getNumConflicts();
        results_.moveConflicts(true);
        if (numConflicts > 0) {
            console.println("FSM Conflicts Check");
            new FSMCheck(recordMgr_, this).check(results_);
            console.println("Record Conflicts Check");
            scanBlocks(false, null); //without conflict status
        }
        results_.setCheckedConflicts();
    }

    private final void fsmCheck()
            throws NavajoException {

        if (results_.isCheckedFSM()) {
            return;
        }
        console.println("FSM Check");
        new FSMCheck(recordMgr_, this).check(results_);
    }

    private BitSet getIndexedRecords() throws NavajoFatalErrorException {

        BitSet indexedRecords = new BitSet(recordMgr_.getNumberOfBlocks());
        try {
            // The index check writes to System.out and the default console, not to this tool's
            // streams.
            indexStatus = new IndexCheckTool(pm_, System.out, Console.get()).getUsed(indexedRecords);
        } catch (NavajoException e) {
            // This marker makes every record leak report its index as possibly corrupted.
            indexStatus = Integer.MAX_VALUE; //special case to identify meta data mismatch
        }
        return indexedRecords;
    }

    private void informationCheck(String name)
            throws NavajoException {

        results_.addInformation("page size   : " + pageSize_);
        results_.addInformation("block size  : " + blockSize_);
        results_.addInformation("used blocks : " + recordMgr_.getNumberOfBlocks()
                + " (reported)");
        results_.addInformation("FSM system  : "
                + (FSMType_ == 2 ? "page-wise (pgws)" : (FSMType_ == 1 ? "global (glbs)" : "unknown")));
        //filesize/page-size
        int ptjPageCount = (int) (backend_.getFileLength() / pageSize_);
        if (backend_.getFileLength() % pageSize_ != 0) {
            results_.addFileSizeWarning(backend_.getFileLength(), pageSize_);
            ptjPageCount++;
        }
        // Rounded up, plus two blocks. For example, 100 blocks at 8 per page gives 102 / 8 = 12,
        // remainder 6, so 13 pages.
        int calculatedPageCount = (recordMgr_.getNumberOfBlocks() + 2) / blocksPerPage_; //PageRange
        if ((recordMgr_.getNumberOfBlocks() + 2) % blocksPerPage_ != 0) {
            calculatedPageCount++; //more blocks available than range size
        }
        //is the page used for FSM space management?
        if (pagesPerFSMPage_ > 0 && calculatedPageCount % pagesPerFSMPage_ == 1) {
            calculatedPageCount++; //last Page of last range - one more for FSM Page
        }
        // Only a file that is too short is reported. A longer file passes.
        if (calculatedPageCount > ptjPageCount) {
            //check file page-count vs recalculated (blocks/block per page (rounded up))
            results_.addPageCountError(ptjPageCount, calculatedPageCount, recordMgr_.getNumberOfBlocks());
        }
    }
    //-- FSM functions and options -------------------------------------------

    private boolean isFSMPageBlock(int blockID) {
        boolean result = false;
        if (FSMType_ != 2) {
            //normally no FSM Page
            return result;
        }
        blockID++; //block 0 not exists
        //is Block really a FSM system page - we mod the blockID by range size and compare the result
        int modBlockId = blockID % blocksPerFSMRange_;
        if (modBlockId >= blocksPerPage_ && modBlockId < blocksPerPage_ * 2) {
            result = true;
        }
        return result;
    }

    private boolean isMasterRecord(int blockID) {
        for (int i = 0, n = recordMgr_.getNumberOfMasterRecords(); i < n; i++) {
            if (blockID == recordMgr_.getMasterRecordId(i)) {
                return true;
            }
        }
        return false;
    }

    private void recordCheck(boolean fullCheck)
            throws NavajoException, NavajoFatalErrorException {

        // Skip if the checksum pass is done and either leaks are not required or they have been
        // checked as well.
        if (results_.isCheckedChecksum() && (fullCheck || results_.isCheckedLeaks())) {
            return;
        }
        if (!results_.isCheckedFSM()) {
            fsmCheck();
        }

        console.println("Records Check");
        BitSet indexedRecords = null;

        if (fullCheck) {
            indexedRecords = getIndexedRecords();
        }
        scanBlocks(true, indexedRecords); //includes differential result and conflict check
        // results
        if (fullCheck) {
            results_.setCheckedLeaks();
        }
        results_.setCheckedChecksum();
        //hybrid-check FSM and record-block reading
        int numBlocksChecked = results_.getNumBlocksChecked();
        // The bound is inclusive because scanBlocks stores the last readable block ID. Any block
        // no pass has marked is reported as a leak.
        for (int i = 0; i <= numBlocksChecked; i++) {
            if (!results_.getCheckedBlock(i)) {
                //Block leak - get BlockType for meaningful output:        
                Block b = recordMgr_.getBlock(xid_, i, false); //not modifiable
                results_.addBlockLeak(i, b.getType(), 0);
                unget(b); //release buffer space for next block
            } else {
                // Clear the mark so a later scanBlocks pass, such as the one in conflictsCheck,
                // can use setCheckedBlock again to spot blocks reached twice.
                results_.clearCheckedBlock(i);
            }
        }
    }

    static CheckResult runCheck(PersistenceManager pm, Properties output) {
        //perform Check
        RecordCheckTool delegate = new RecordCheckTool((LocalPersistenceManager) pm,
                System.out, Console.get());
        delegate.check(output);
        return delegate.results_;
    }

    public static int runCheck(PersistenceManager pm, Properties props,
            PrintStream out) {
        return runCheck(pm, props, out, null);
    }

    public static int runCheck(PersistenceManager pm, Properties props,
            PrintStream out, PrintStream consoleOut) {

        return new RecordCheckTool((LocalPersistenceManager) pm,
                out,
                consoleOut != null ? Console.get(consoleOut) : Console.get()).check(props);
    }
    //-- Check Implementations -----------------------------------------------

    private void scanBlocks(boolean fullCheck, BitSet indexedRecords)
            throws NavajoException {

        int maxBlocksParsed = recordMgr_.getNumberOfBlocks();
        int progressPercent = 0;
        // Block 0 is marked by hand because the scan starts at 1.
        results_.setCheckedBlock(0);
        for (int i = 1; ; i++) {
            //progress-output
            if ((int) Math.round(((double) i / (double) maxBlocksParsed) * 100) > (progressPercent + 1)) {
                progressPercent += 2;
                console.print("\r" + progressPercent + "%\r");
            }
            //get next block
            Block b;
            try {
                b = recordMgr_.getBlock(xid_, i, false); //false = not modifiable
            } catch (NavajoException e) {
                // The scan loop has no upper bound and ends only here, when reading past the end
                // of the file fails with this message. The last readable block is i - 1.
                if (e.getMessage().indexOf("cannot grow file") >= 0) {
                    //end of file reached
                    results_.setNumBlocksChecked(i - 1);
                    return;
                }
                if (fullCheck) {
                    results_.addBlockReadError(i);
                }
                // No block was obtained, so there is nothing to release.
                results_.setCheckedBlock(i);
                continue;
            }
            if (b == null) {
                //unacceptable failure getting the block
                if (fullCheck) {
                    results_.addBlockReadError(i);
                }
                results_.setCheckedBlock(i);
                continue;
            }
            //valid block
            if (isFSMPageBlock(i)) {
                results_.setCheckedBlock(i);
                unget(b);
                continue; //we have FSM pages of a known position
            }
            // Blocks beyond the reported count are marked so they are not also reported as leaks.
            if (i > maxBlocksParsed) {
                //unused (reserved Space)?
                if (fullCheck) {
                    results_.addBlockUnused(i);
                }
                results_.setCheckedBlock(i);
                unget(b);
                continue;
            }
            // A free block is skipped here unless it is a master record.
            if (b.getType() == 0 && !isMasterRecord(i)) {
                //unused - checked by FSM routines
                unget(b);
                continue;
            }
            if (b.getType() == 1) {
                //checked already by FSM routines
                unget(b);
                continue;
            }
            if (fullCheck && indexedRecords != null
                    && !indexedRecords.get(b.getBlockId())
                    && b.getType() != 70 //types 70 and 71 are not expected in the index
                    && b.getType() != 71
                    && b.getType() != 0) { //simple handling of "half killed" records
                //File leak (NOT stored in Index)
                boolean ixRecorrupted = indexStatus == Integer.MAX_VALUE
                        || (indexStatus > 0 //index check reported problems
                        && b.getType() == 72);
                results_.addRecordLeak(b.getBlockId(), b.getType(), ixRecorrupted);
            }
            //at this point a block with content is located
            checkBlockChain(b, fullCheck);
        }
    }

    void unget(Block b) {
        try {
            b.unget();
        } catch (NavajoException ex) {
            throw pm_.bindingSupport().runtime(ex.getMessage());
        }
    }

    void unget(Record r) {
        try {
            r.unget();
        } catch (NavajoException ex) {
            //silent handling of already released Record
            if (ex.getMessage().indexOf("Unget without slice") < 0) {
                throw pm_.bindingSupport().runtime(ex.getMessage());
            }
        }
    }
}
