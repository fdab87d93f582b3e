package com.midaza.rt.backend.navajo.fsp;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.Block;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.RecordManager;

import java.io.IOException;

/**
 * A free space manager manages the persistent free space. It also deals with allocation
 * availability. A free space manager must maintain a persistent representation of the
 * number of free blocks, and provide project specific finds (first fit, best fit).
 **/
public interface FreeSpaceManager {

	/**
	 * Return a page to the free space. The block's storage space is released.
	 *
	 * @param block the storage block to be released
	 * @param transId Transaction ID for this operation
	 *
	 * @exception NavajoException on error
	 */
	public void freeBlock(Block block, long transId) throws NavajoException;

	/**
	 * Frees a list of blocks, including those blocks pointed to indirectly.
	 *
	 * @param blockId the start of the block to free
	 * @param sizeTypeId data type for size long-double = 1, int = 2
	 * @param size the size of the block.
	 * @param transId Transaction ID for this operation
	 *
	 * @exception NavajoException on error
	 */
	public void freeBlockList(int blockId, int sizeTypeId, int size, long transId) throws NavajoException;

	/**
	 * Free a list of blocks
	 *
	 * @param block the block to start freeing from.
	 * @param lastBlock the end of the list
	 * @param size the size of the data stored at <code>address</code>
	 * @param transId Transaction ID for this operation
	 *
	 * @exception NavajoException on error
	 */
	public void freeBlockList(Block block, Block lastBlock, int size, long transId) throws NavajoException;

	/**
	 * Get the address of a free page.
	 *
	 * @param transId Transaction ID for this operation
	 *
	 * @return the selected address.
	 * @exception NavajoException on error
	 */
	public Block getBlock(long transId) throws NavajoException;

	/**
	 * Get the address of a free page near the address of other whenever possible.
	 *
	 * @param hint used by the Free Space Manager to decide which addresses
	 * to return. For example, the Free Space Manager might use the hint to select
	 * the nearest free page, which in turn will decrease the seek time (average, not guaranteed).
	 * @param transId Transaction ID for this operation
	 *
	 * @return the selected address.
	 * @exception NavajoException on error
	 */
	public Block getBlock(long transId, FreeSpaceManagementHint[] hint) throws NavajoException;

	/**
	 * Return the addresses of some number of available pages.
	 *
	 * @param hint used by the Free Space Manager to decide which addresses
	 * to return. For example, the Free Space Manager might use the hint to select
	 * the nearest free pages, which in turn will decrease the seek time (average, not guaranteed).
	 * @param count the number of addresses to return. The Free Space Manager may return fewer, but never more.
	 * @param transId Transaction ID for this operation
	 *
	 * @return the selected address.
	 * @exception NavajoException on error
	 */
	public Block[] getBlock(long transId, FreeSpaceManagementHint[] hint, int count) throws NavajoException;

	/**
	 * Get the first free page in the free space. Intended to be used
	 * by <code>scavenge</code> only.
	 *
	 * @param transId Transaction ID for this operation
	 *
	 * @return id of the first free page
	 * @exception NavajoException on error
	 */
	public int getFirstFreeBlockId(long transId) throws NavajoException;

	/**
	 * Return the identifier of this free space manager. The identifier must be a
	 * lower case 4-character string.
	 *
	 * @return a four letter manager identifier
	 **/
	String getName();

	int getNumberOfBlocks();

	int getNumberOfFreeBlocks();

	int incrementBlockId(int id);

	/**
	 * Initialize this free space manager.
	 * This method is never invoked directly, but always through RecordMgr
	 * @param rm the record manager instance
	 *
	 * @see RecordManager
	 */
	void init(RecordManager rm);

	/**
	 * FreeSpaceService calls this after init. The stream is positioned just past the version int
	 * and four name bytes of master record 2. It must read exactly what writeObject wrote, in the
	 * same order.
	 */
	void readObject(DataInputStream stream, long transId) throws IOException;

	/**
	 * Called on every master record write, at creation and on each flush. Whatever is written here
	 * is all the state readObject gets back on restart.
	 */
	void writeObject(DataOutputStream stream, long transId) throws IOException;

}
