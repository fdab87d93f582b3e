/*
 * Translates an IndexDescription into a native index description handle. The constructor creates
 * the native description from the index and class names and sets a service name for full text
 * indexes. It then builds one native entry per IndexEntry and attaches either that single entry or
 * a compound entry holding all of them, together with the uniqueness flag. Complex entries are
 * built recursively, and full text entries carry parameters taken from the extractor and service
 * settings. The fulltext flag, set once in the constructor, decides which entry kinds and settings
 * are allowed.
 */
package com.midaza.tools.schema.adapter.poet;

import com.midaza.tools.schema.BaseTypeIndexEntry;
import com.midaza.tools.schema.ComplexIndexEntry;
import com.midaza.tools.schema.FulltextIndexDescription;
import com.midaza.tools.schema.FulltextIndexEntry;
import com.midaza.tools.schema.FulltextIndexExtractorDescription;
import com.midaza.tools.schema.IndexDescription;
import com.midaza.tools.schema.IndexEntry;
import com.midaza.tools.schema.IndexServiceDescription;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.lib.IndexMethods;

import java.util.Enumeration;
import java.util.Vector;

final class PtIndexDescription {

	private IndexDescription indexDescription;
	private boolean fulltext = false;
	/**
	 * Native description handle; 0 until the constructor stores what createIndexDescription
	 * returns.
	 */
	private int ptIdxDesc;

	PtIndexDescription(IndexDescription indexDescription) throws SchemaException {
		this.indexDescription = indexDescription;
		if (indexDescription instanceof FulltextIndexDescription) {
			this.fulltext = true;
		}

		// The handle must exist before setFulltextServiceName and createIndexEntries run, because
		// both attach to it.
		this.THIS(IndexMethods.createIndexDescription(indexDescription.getIndexName(), indexDescription.getClassName()));

		if (this.fulltext)
			setFulltextServiceName();

		createIndexEntries(indexDescription, indexDescription.isUnique());
	}

	int THIS() {
		return ptIdxDesc;
	}

	void THIS(int ptIdxDesc) {
		this.ptIdxDesc = ptIdxDesc;
	}

	/**
	 * Builds one native entry by kind. Base type entries become member entries, and full text
	 * entries require a full text description. Complex entries become class entries with their sub
	 * entry built first by recursion, and any other kind becomes a plain class entry. Member name
	 * and significance are set on every kind.
	 */
	private int buildIndexEntry(IndexEntry indexEntry) throws SchemaException {
		int ptIdxEntry = 0;

		String memberName = indexEntry.getMemberName();
		short sgf = indexEntry.getSignificance();
		boolean descending = indexEntry.isDescending();

		if (indexEntry instanceof BaseTypeIndexEntry) {
			ptIdxEntry = IndexMethods.createIndexMemberEntry();
		} else if (indexEntry instanceof FulltextIndexEntry) {
			if (this.fulltext) {
				ptIdxEntry = IndexMethods.createFulltextIndexEntry();
				setFulltextSettings(ptIdxEntry);
			} else {
				throw new SchemaException("Could not add a full text entry");
			}
		} else if (indexEntry instanceof ComplexIndexEntry) {
			ComplexIndexEntry complexIndexEntry = (ComplexIndexEntry) indexEntry;
			ptIdxEntry = IndexMethods.createClassIndexEntry();
			// Recursion ends at the first sub entry that is not complex; that sub entry's own name
			// and significance are set before it is linked.
			IndexMethods.setSubIndexEntry(ptIdxEntry, buildIndexEntry(complexIndexEntry.getSubEntry()));
		} else {
			ptIdxEntry = IndexMethods.createClassIndexEntry();
		}

		IndexMethods.setIndexMemberName(ptIdxEntry, memberName);
		IndexMethods.setIndexMemberSignificance(ptIdxEntry, sgf);
		// Descending is not applied in a full text description, even to its non full text entries.
		if (!this.fulltext)
			IndexMethods.setDescending(ptIdxEntry, descending);

		if (indexEntry instanceof BaseTypeIndexEntry) {
			IndexMethods.setIndexMemberUseI18N(ptIdxEntry,
				((BaseTypeIndexEntry) indexEntry).isInternationalization());
		}

		return ptIdxEntry;
	}

	private void createIndexEntries(IndexDescription indexDescription, boolean unique) throws SchemaException {

		Enumeration entries = indexDescription.getIndexEntries();

		// The entries vector contains all atomar entries of a compound index entry
		Vector entries_v = new Vector(5, 5);

		int ptIdxEntry = 0;
		while (entries.hasMoreElements()) {
			IndexEntry indexEntry = (IndexEntry) entries.nextElement();
			ptIdxEntry = buildIndexEntry(indexEntry);
			// Handles are collected in enumeration order, which is the order in which they later
			// join a compound entry.
			entries_v.addElement(new Integer(ptIdxEntry));
		}

		int ptIdxCompoundEntry = 0;
		switch (entries_v.size()) {
			case 0 :
				// no contents
				break;
			case 1 :
				// Single entries are put in the description entry directly
				IndexEntry firstEntry = (IndexEntry) indexDescription.getIndexEntries().nextElement();
				// Example: a single entry on field f with descending set raises a SchemaException
				// naming the index, class and field, while two descending entries pass to the
				// compound branch unchecked.
				if (firstEntry.isDescending()) {
					String class_ = indexDescription.getClassName();
					String index = indexDescription.getIndexName();
					String field = firstEntry.getMemberName();
					throw new SchemaException(index + ": Descending=true is not allowed for index on single field " + field,
						class_, index, field);
				}
				IndexMethods.setIndexEntry(THIS(),
					((Integer) entries_v.firstElement()).intValue(), unique);
				break;
			default :
				// Compound entry must be generated
				ptIdxCompoundEntry = IndexMethods.createCompoundIndexEntry();
				for (Enumeration subEntries_e = entries_v.elements(); subEntries_e.hasMoreElements();) {
					int ptIdxAtomarEntry = ((Integer) subEntries_e.nextElement()).intValue();
					IndexMethods.addIndexEntryToCompoundIndexEntry(ptIdxCompoundEntry, ptIdxAtomarEntry);
				}
				IndexMethods.setIndexEntry(THIS(), ptIdxCompoundEntry, unique);
		}
	}

	/**
	 * Uses the description's service name when one is given, otherwise the default verity.
	 */
	private void setFulltextServiceName() {
		if (this.indexDescription instanceof FulltextIndexDescription) {
			FulltextIndexDescription fulltextIndexDescription = (FulltextIndexDescription) this.indexDescription;
			IndexServiceDescription indexServiceDescription = fulltextIndexDescription.getFulltextIndexServiceDescription();
			if (indexServiceDescription != null && indexServiceDescription.getIndexServiceName() != null) {
				IndexMethods.setIndexServiceName(this.ptIdxDesc, indexServiceDescription.getIndexServiceName());
			} else {
				IndexMethods.setIndexServiceName(this.ptIdxDesc, "verity");				
			}
		}

	}

	/**
	 * Only fulltext index descriptions supply settings that go in here.
	 */
	private void setFulltextSettings(int ftEntry) throws SchemaException {

		String paramName;
		String paramValue;

		// Parameters are added with a flag that is true only for extractor parameter values, where
		// one name can carry several values; the explicit, extractor and service parameters use
		// false.
		if (this.indexDescription instanceof FulltextIndexDescription) {
			FulltextIndexDescription fulltextIndexDescription = (FulltextIndexDescription) this.indexDescription;
			IndexServiceDescription indexServiceDescription = fulltextIndexDescription.getFulltextIndexServiceDescription();
			FulltextIndexExtractorDescription extractorDescription = fulltextIndexDescription.getFulltextIndexExtractorDescription();

			if (fulltextIndexDescription.getExplicit()) {
				paramName = "explicit";
				paramValue = "true";
			} else {
				paramName = "explicit";
				paramValue = "false";
			}
			IndexMethods.addParamToFulltextIndexEntry(ftEntry, paramName, paramValue, false);

			// Without an extractor description, the extractor parameter is still set, to generic.
			if (extractorDescription != null) {
				IndexMethods.addParamToFulltextIndexEntry(ftEntry, "extractor", extractorDescription.getExtractorName(), false);
				// Set all extractor parameters
				for (Enumeration pNames_e = extractorDescription.getParameterNames(); pNames_e.hasMoreElements();) {
					paramName = (String) pNames_e.nextElement();
					String[] pValues = extractorDescription.getParameterValues(paramName);
					for (int i = 0; i < pValues.length; i++) { // all property values
						paramValue = pValues[i];
						IndexMethods.addParamToFulltextIndexEntry(ftEntry, paramName, paramValue, true);
					}
				}
			} else {
				// Set generic extractor nevertheless
				IndexMethods.addParamToFulltextIndexEntry(ftEntry, "extractor", "generic", false);
			}

			// Set all service parameters
			if (indexServiceDescription != null) {
				for (Enumeration pNames_e = indexServiceDescription.getParameterNames(); pNames_e.hasMoreElements();) {
					paramName = (String) pNames_e.nextElement();
					paramValue = indexServiceDescription.getParameterValue(paramName);
					IndexMethods.addParamToFulltextIndexEntry(ftEntry, paramName, paramValue, false);
				}
			}

		} else {
			// buildIndexEntry calls this only when fulltext is set, which the constructor sets
			// only for a FulltextIndexDescription.
			throw new SchemaException("Could not set full text settings, because it is no full text index");
		}
	}

}
