/*
 * Declares storage for per-page allocation records, read or written as PageDescription objects or
 * packed ints, plus growing the map for new pages, finding a page with free blocks, and stream
 * serialization under a transaction.
 */
package com.midaza.rt.backend.navajo.fsp.pgws;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;

import java.io.IOException;

/**
 * Interface for objects that store information about page allocations.
 */
public interface PageMap {

	public void expand(int pageId, long transactionId) throws NavajoException;
	public int expandAddressSpace(int newBlockId);

	public PageDescription getPageDescription(int pageId, long transactionId) throws NavajoException;
	public int getFreeBlockPageID(long transactionId) throws NavajoException;
	/**
	 * Returns the packed int whose bits hold the next-page pointer, free-block flag and
	 * page-relative first free block.
	 */
	public int getRawPageDescription(int pageId, long transactionId) throws NavajoException;

	public void readObject(DataInputStream dis, long transactionId) throws IOException;

	public void setPageDescription(int pageId, PageDescription desc, long transactionId) throws NavajoException;
	public void setRawPageDescription(int pageId, int desc, long transactionId) throws NavajoException;

	public void writeObject(DataOutputStream dos, long transactionId) throws IOException;


}
