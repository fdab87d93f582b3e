/*
 * ScanCallback that counts index entries during a scan and marks each visited node's disk id in an
 * optional shared BitSet.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.index.BTEntry;
import com.midaza.rt.backend.navajo.index.BTObject;
import com.midaza.rt.backend.navajo.index.ScanCallback;

import java.util.BitSet;

class IndexCounter implements ScanCallback {
	int numEntries = 0; // number of entries.
	int numDupEntries = 0; // number of dupentries.
	int numDupLists = 0; // number of duplicate keys.
	BitSet used = null;

	public IndexCounter(BitSet used) {
		this.used = used;
	}

	public ScanCallback duplistCallback() {
		return new IndexCounter(used);
	}

	public void joinDuplist(ScanCallback duplist) {
		numDupLists++;
		numEntries += ((IndexCounter) duplist).numEntries;
		// Each duplicate list adds to both totals. For example, a list of 3 adds 3 to numEntries,
		// 3 to numDupEntries and 1 to numDupLists.
		numDupEntries += ((IndexCounter) duplist).numEntries;
	}

	public void scanLeafEntry(BTEntry entry) {
		numEntries++;
	}

	public void scanNode(BTObject node) {
		if (used != null) {
			used.set(node.getDiskId());
		}
	}
}
