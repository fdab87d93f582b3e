package com.midaza.tools.ptjcheck;

import com.midaza.rt.util.container.MapOfIntToObject;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * result details for errors/defects related to individual records
 * (such as extents and free block lists)
 */
class ResultDetailRecord extends CheckResultDetail
{

	/* ERRORS */
	private int illegalBlockId = -1;
	/**
	 * -1 means not recorded. hasLengthError and hasLastBlockError test numBlocks and lastBlockId
	 * for >= 0.
	 */
	private int numBlocks = -1;
	private int numBlocksReported = -1;
	private int lengthReported = -1;
	private int lastBlockId = -1;
	private int lastBlockIdReported = -1;

	/**
	 * The maps are created on first use. Null and empty both mean none.
	 */
	private MapOfIntToObject conflictingBlocks = null;
	private MapOfIntToObject illegalBlockTypes = null;
	private MapOfIntToObject illegalBlockUses = null;

	/* ERROR FLAGS */
	static final int RECORD_CHECKSUM_ERROR = 0x0040;
	static final int RECORD_LEAK = 0x0080;
	static final int RECORD_LEAK_POTENTIAL = 0x0100;
	static final int RECORD_CYCLE = 0x0200;

	/**
	 * builds a result detail object
	 *
	 * @param id - id of the record for which this detail object stores infos
	 * @param type - type of the record for which this detail objects stores
	 * 	infos
	 */
	ResultDetailRecord(int id, int type)
	{
		super(id, type);
	}

	/**
	 * adds a checksum error for this record to the result detail object
	 */
	void addChecksumError()
	{
		setFlag(RECORD_CHECKSUM_ERROR);
	}

	/**
	 * adds a conflict between an extent/record to the result detail object
	 * added as conflicting record because the record that causes the conflict
	 * has a lower id (ie it was calculated before this record) and thereby it
	 * seems to be the legal owner of the block which is claimed by this record
	 * too.
	 *
	 * @param conflicting_block - a result detail object storing the block
	 * 	which is claimed by this extent/record too
	 */
	void addConflict(ResultDetailBlock conflicting_block)
	{
		if (conflictingBlocks == null)
			conflictingBlocks = new MapOfIntToObject();
		// Keyed by block id, so a second block with the same id replaces the first.
		conflictingBlocks.put(conflicting_block.getId(), conflicting_block);
	}

	/**
	 * sets the cycle flag for this record
	 */
	void addCycle()
	{
		setFlag(RECORD_CYCLE);
	}

	/**
	 * adds an illegal block (block id not part of this db file)
	 *
	 * @param block - id of the block thats invalid
	 */
	void addIllegalBlock(int block)
	{
		// Only one illegal block is kept, and a later call overwrites it.
		this.illegalBlockId = block;
	}

	/**
	 * adds an illegal block type error to the record
	 *
	 * @param block - a result detail object storing the block
	 */
	void addIllegalBlockType(ResultDetailBlock block)
	{
		if (illegalBlockTypes == null)
			illegalBlockTypes = new MapOfIntToObject();
		illegalBlockTypes.put(block.getId(), block);
	}

	/**
	 * adds an illegal block use error to the record
	 *
	 * @param block - a result detail object storing the block
	 */
	void addIllegalBlockUse(ResultDetailBlock block)
	{
		if (illegalBlockUses == null)
			illegalBlockUses = new MapOfIntToObject();
		illegalBlockUses.put(block.getId(), block);
	}

	/**
	 * adds an error concerning the last block of an extent
	 *
	 * @param actual_last_block - the last block calculated
	 * @param reported_last_block - the last block reported by the record
	 */
	void addLastBlockError(int actual_last_block, int reported_last_block)
	{
		this.lastBlockId = actual_last_block;
		this.lastBlockIdReported = reported_last_block;
	}

	/**
	 * marks a leak in a extent/record
	 *
	 * @param is_potential - if true this block seems to be pointed to by a
	 *	cycle and not by a previousblock
	 */
	void addLeak(boolean is_potential)
	{
		setFlag(RECORD_LEAK);
		// A potential leak sets both flags. print() then shows only PotentialLeak.
		if (is_potential)
			setFlag(RECORD_LEAK_POTENTIAL);
	}

	/**
	 * adds an error for the length of an extent. This error is only concequent
	 * - length errors are either due to checkum errors, illegal blocks (cant be
	 * reached from the last block of the extent), leak(s) or cycle(s)
	 *
	 * @param actual - number of blocks that could be reached from the last
	 * 	block of the extent
	 * @param reported - the number of blocks reported by the extent itself
	 * @param containing_length - the length behind the extent length field 
	 * 	supposed to contain all information concerning this record. This
	 * 	information is interesting because it may point to problems while
	 * 	writing a record. (not available for free block lists)
	 */
	void addLengthError(int actual, int reported, int containing_length)
	{
		this.numBlocks = actual;
		this.numBlocksReported = reported;
		this.lengthReported = containing_length;
	}

	/**
	 * clears stored objects
	 */
	void clearConflicts()
	{
		// Only the conflict map is dropped. The illegal type and use maps are kept.
		conflictingBlocks = null;
	}

	/**
	 * returns a map (block id to ResultDetailBlock) of conflicts with this
	 * record - if information is stored in the map you must NOT change
	 * it - this is really ugly..  - TODO: perform a clean solution
	 *
	 * @return a map (block id to ResultDetailBlock) of conflicts with
	 *	this record
	 */
	MapOfIntToObject getConflictingBlocks()
	{
		// This returns the live field, not a copy, and it is null when no conflict was added.
		return conflictingBlocks;
	}

	/**
	 * returns the id of an illegal block
	 *
	 * @return the id of an illegal block
	 */
	int getIllegalBlockId()
	{
		return illegalBlockId;
	}

	/**
	 * returns a map (block id to ResultDetailBlock) of blocks with invalid
	 * types - if information is stored in the map you must NOT change
	 * it - this is really ugly..  - TODO: perform a clean solution
	 *
	 * @return a map of blocks with illegal block types
	 */
	MapOfIntToObject getIllegalBlockTypes()
	{
		return illegalBlockTypes;
	}

	/**
	 * returns a map (block id to ResultDetailBlock) of blocks with illegal
	 * uses - if information is stored in the map you must NOT change
	 * it - this is really ugly..  - TODO: perform a clean solution
	 *
	 * @return a map of blocks with illegal use
	 */
	MapOfIntToObject getIllegalBlockUses()
	{
		return illegalBlockUses;
	}

	/**
	 * returns whether an error for the last block of the extent exists
	 *
	 * @return whether an error for the last block of the extent exists
	 */
	boolean hasLastBlockError()
	{
		return lastBlockId >= 0;
	}

	/**
	 * returns whether the is a length error for an extent. This informs
	 * about any errors in an extent (checksum,leak,cycle,illegal blocks)
	 * - its the concequent outcome of such errors
	 *
	 * @return whether the is a length error for an extent
	 */
	boolean hasLengthError()
	{
		return numBlocks >= 0;
	}

	/**
	 * returns whether a record can be merged with another one (for compressing
	 * purposes)
	 *
	 * @param input a result detail record object
	 * @return whetther this record can be merged with another one
	 */
	boolean mergable(CheckResultDetail input)
	{
		if (input == null || !(input instanceof ResultDetailRecord))
			return false;

		// The maps are not compared, so a record that holds any map, even an empty one, never
		// merges. The ids must be consecutive, for example this id 5 with input 4.
		return (getId() == input.getId()+1 && getType() == input.getType()
			&& getFlags() == input.getFlags()
			&& ((ResultDetailRecord) input).conflictingBlocks == null
			&& conflictingBlocks == null
			&& ((ResultDetailRecord) input).illegalBlockTypes == null
			&& (illegalBlockTypes == null)
			&& ((ResultDetailRecord) input).illegalBlockUses == null
			&& (illegalBlockUses == null)
			&& (illegalBlockId == ((ResultDetailRecord) input).illegalBlockId)
			&& (numBlocks == ((ResultDetailRecord) input).numBlocks)
			&& (numBlocksReported ==
				((ResultDetailRecord) input).numBlocksReported)
			&& (lengthReported ==
                ((ResultDetailRecord) input).lengthReported)
			&& (lastBlockId == ((ResultDetailRecord) input).lastBlockId)
			&& (lastBlockIdReported ==
				((ResultDetailRecord) input).lastBlockIdReported));
	}

	/**
	 * returns a pretty printed represenation of a result detail object
	 *
	 * @param last_id id of the last record for which the result detail objects
	 * 	of the same category was generated
	 * @param newLine if true inserts newlines and indents
	 * @param iNdent current indent level
	 * @return a pretty printed represenation of a result detail object
	 */
	String print(boolean newLine, int last_id, int iNdent)
	{
		String tag = "Record";
		CheckResultBuffer res = new CheckResultBuffer(newLine, iNdent);

		// A negative id marks a free block list, printed with the sign flipped. For example, id -5
		// with last_id -3 prints the range 5 to 3, because -3 > -5.
		if (getId() >= 0 && last_id > getId())
			res.beginScope(tag, getId(), last_id, getType());
		else if (getId() >= 0)
			res.beginScope(tag, getId(), getType());
		else if (last_id > getId())
			res.beginScope("FreeBlockList",
				-getId(), -last_id, getType());
		else
			res.beginScope("FreeBlockList",
				-getId(), getType());

		if (getFlag(RECORD_CHECKSUM_ERROR))
			res.appendScope("ChecksumError");

		// PotentialLeak takes the place of Leak, since addLeak(true) sets both flags.
		if (getFlag(RECORD_LEAK_POTENTIAL))
			res.appendScope("PotentialLeak");
		else if (getFlag(RECORD_LEAK))
			res.appendScope("Leak");
		if (getFlag(RECORD_CYCLE))
			res.appendScope("Cycle");
		if (illegalBlockId >= 0)
			res.appendScope("IllegalBlock", illegalBlockId);
		if (lastBlockId >= 0)
		{
			res.beginScope("LastBlockError");
			res.appendScope("Block", lastBlockId);
			res.appendScope("BlockReported", lastBlockIdReported);
			res.endScope("LastBlockError");
		}
		if (numBlocks >= 0)
		{
			res.beginScope("LengthError");
			res.appendFScope("NumberOfBlocks", numBlocks);
			res.appendFScope("NumberOfBlocksReported",
				numBlocksReported);
			res.appendFScope("RecordLengthReported",
				lengthReported);
			res.endScope("LengthError");
		}

		printConflictingBlocks(res);

		if (illegalBlockTypes != null && illegalBlockTypes.size() > 0)
			res.appendMap(illegalBlockTypes, "IllegalBlockTypes",
				"Block", false);

		if (illegalBlockUses != null && illegalBlockUses.size() > 0)
			res.appendMap(illegalBlockUses, "IllegalBlockUses",
				"Block", false);

		// The closing tag depends only on the sign of the id, which keeps it matched to the
		// opening tag above.
		if (getId() >= 0)
			res.endScope("Record");
		else
			res.endScope("FreeBlockList");

		return res.toString();
	}

	/**
	 * prints info about conflicting blocks
	 *
	 * @param res the buffer to append data to
	 */
	private void printConflictingBlocks(CheckResultBuffer res)
	{
		/* if there is no map print nothing */
		if (conflictingBlocks == null || conflictingBlocks.size() == 0)
			return;

		// This maps a conflicting record id (Integer) to a map of block id to block. The name
		// aside, its order is the Hashtable's, not id order.
		Hashtable sorted = new Hashtable();

		/* 1 pass: group blocks by the record they conflict with */
		for(Iterator it = conflictingBlocks.iterator(); it.hasNext();)
		{
			ResultDetailBlock block = (ResultDetailBlock) it.next();

			for(Iterator it2 = block.getConflictingRecords(); it2.hasNext();)
			{
				Integer rec = (Integer) it2.next();

				/* skip conflicts with this record itself */
				if (rec.intValue() == this.getId())
					continue;

				MapOfIntToObject m
					= (MapOfIntToObject) sorted.get(rec);

				if (m == null)
				{
					m = new MapOfIntToObject();
					sorted.put(rec, m);
				}

				// A block claimed by several other records is listed under each of them.
				m.put(block.getId(), block);
			}
		}

		/* actually append those maps into the buffer */

		Enumeration conflicting_records = sorted.elements();
		// The keys and elements are walked in parallel. This relies on the Hashtable yielding both
		// in the same order while it is unchanged.
		Enumeration keys = sorted.keys();

		while(conflicting_records.hasMoreElements())
		{
			MapOfIntToObject map
				= (MapOfIntToObject) conflicting_records.nextElement();

			Integer current_record = (Integer) keys.nextElement();

			// A negative record id again means a free block list, shown with its sign flipped.
			if (current_record.intValue() >= 0)
				res.beginScope("ConflictingRecord",
					current_record.intValue());
			else
				res.beginScope("ConflictingFreeBlockList",
					-current_record.intValue());

			res.appendMap(map, "BlockConflicts", "Block",
				false);

			if (current_record.intValue() >= 0)
				res.endScope("ConflictingRecord");
			else
				res.endScope("ConflictingFreeBlockList");
		}
	}

	/**
	 * returns a pretty printed repr of a result detail object
	 *
	 * @see #print(boolean, int, int)
	 * @return a pretty printed repr of a result detail object
	 */
	public String toString()
	{
		// Integer.MIN_VALUE never exceeds any id, so the single-id form is always chosen, for
		// records and free block lists alike.
		return print(false, Integer.MIN_VALUE, 0);
	}
}
