package com.midaza.tools.ptjcheck;

import com.midaza.rt.util.container.MapOfIntToObject;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Builds the indented check report as XML or as plain text. Each indent level is two spaces. Every
 * begin*Scope raises the indent by one, so each must be matched by one endScope or later lines
 * shift.
 */
class CheckResultBuffer {
	private boolean xml;
	private int indent;
	private StringBuffer b;
	private String openTag = "<";
	private String closeTag = ">";
	private String endTagStart = "</";
	private String selfCloseTag = "/>";
	private String quote = "\"";

	CheckResultBuffer(boolean isXml, int startIndent) {
		xml = isXml;
		indent = startIndent;
		b = new StringBuffer();
		// In plain mode every markup string is empty, so the same calls yield lines like "Key 5"
		// instead of "<Key> 5</Key>".
		if (!xml) {
			quote = "";
			openTag = closeTag = endTagStart = selfCloseTag = "";
		}
	}

	void append(String str) {
		b.append(str);
	}

	/**
	 * found scope
	 **/
	void appendFScope(String key, long n) {
		doIndent();
		// The space before the value is written in both modes, so XML values carry a leading
		// space.
		b.append(new StringBuffer().append(openTag).append(key).append(closeTag).append(" ").append(n).toString());
		if (xml) {
			b.append(new StringBuffer().append(endTagStart).append(key).append(closeTag).toString());
		}
		b.append("\n");
	}

	/**
	 * found scope
	 **/
	void appendFScope(String key, String value) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(closeTag).append(" ").append(value).toString());
		if (xml) {
			b.append(new StringBuffer().append(endTagStart).append(key).append(closeTag).toString());
		}
		b.append("\n");
	}

	/**
	 * Format the results of the MapOfIntToObject m
	 * 
	 * @param sKey
	 *            is the scope markup tag to start a new group in the XML
	 * @param iKey
	 *            is the item markup tag each item gets
	 * @param printDuplicates
	 *            is true if runs of mergable details are printed by the details
	 *            themselves, otherwise runs of consecutive ids are printed as
	 *            start-end ranges
	 **/
	void appendMap(MapOfIntToObject m, String sKey, String iKey, boolean printDuplicates) {
		if (m.size() == 0)
			return;

		// Sorted ascending by id, so runs can be found by comparing each element with the one
		// before it.
		CheckResultDetail[] array = sortedArray(m);
		CheckResultDetail last = null;

		beginListScope(sKey, array.length);
		for (int i = 0; i < array.length; i++) {
			// A run starts at the first element, or at a detail that is not mergable with its
			// predecessor, or at an id that is not exactly one more than the previous id. Example:
			// ids 3,4,5,9 give runs 3-5 and 9.
			if (i == 0 || (printDuplicates && !array[i].mergable(array[i - 1]))
					|| (!printDuplicates && array[i].getId() - 1 != array[i - 1].getId())) {
				// The run that began at last ends at array[i-1] and is written before a new run
				// begins.
				if (last != null) {
					if (printDuplicates) {
						append(last.print(xml, array[i - 1].getId(), indent));
					} else {
						String realKey = iKey;
						// Negative ids are written under "FreeBlockList" as their absolute value.
						if (last.getId() < 0)
							realKey = "FreeBlockList";

						if (last.getId() != array[i - 1].getId())
							appendScope(realKey, Math.abs(last.getId()), Math.abs(array[i - 1].getId()));
						else
							appendScope(realKey, Math.abs(last.getId()));
					}
				}
				last = array[i];
			}
		}
		// The map was non-empty, so last is set here and the final run still has to be written.
		if (last != null) {
			if (printDuplicates) {
				append(last.print(xml, array[array.length - 1].getId(), indent));
			} else {
				// Reassigns the parameter; it is not read again after this point.
				if (last.getId() < 0)
					iKey = "FreeBlockList";

				if (last.getId() != array[array.length - 1].getId())
					appendScope(iKey, Math.abs(last.getId()), Math.abs(array[array.length - 1].getId()));
				else
					appendScope(iKey, Math.abs(last.getId()));
			}
		}
		endScope(sKey);
	}

	/**
	 * found scope with empty value
	 **/
	void appendScope(String key) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(selfCloseTag).append("\n").toString());
	}

	/**
	 * found scope with id
	 **/
	void appendScope(String key, int id) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(selfCloseTag).append("\n").toString());
	}

	/**
	 * found scope with startid and endid
	 **/
	void appendScope(String key, int sid, int eid) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" startId=").append(quote).append(sid)
				.append(quote).append(" endId=").append(quote).append(eid).append(quote).append(selfCloseTag)
				.append("\n").toString());
	}

	/**
	 * found scope with id as String
	 **/
	void appendScope(String key, String id) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(selfCloseTag).append("\n").toString());
	}

	/**
	 * Start a new scope for a list of n items
	 **/
	void beginListScope(String key, int n) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" num=").append(quote).append(n).append(quote)
				.append(closeTag).append("\n").toString());
		// Raises the indent for the list items; endScope lowers it again.
		indent++;
	}

	/**
	 * Start a new scope for a list of n items
	 **/
	void beginListScope(String key, String id, int n) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(" num=").append(quote).append(n).append(quote).append(closeTag).append("\n").toString());
		indent++;
	}

	/**
	 * start a new plain scope
	 **/
	void beginScope(String key) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(closeTag).append("\n").toString());
		indent++;
	}

	/**
	 * start a new scope with an id
	 **/
	void beginScope(String key, int id) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(closeTag).append("\n").toString());
		indent++;
	}

	/**
	 * start a new scope with an id and an attribute
	 **/
	void beginScope(String key, int id, int type) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(" type=").append(quote).append(type).append(quote).append(closeTag).append("\n").toString());
		indent++;
	}

	/**
	 * start a new scope with start id, an end id and an attribute
	 **/
	void beginScope(String key, int sid, int eid, int type) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" startId=").append(quote).append(sid)
				.append(quote).append(" endId=").append(quote).append(eid).append(quote).append(" type=")
				.append(quote).append(type).append(quote).append(closeTag).append("\n").toString());
		indent++;
	}

	/**
	 * start a new scope with an id and an attribute
	 **/
	void beginScope(String key, int id, String attrkey, int attr) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(" ").append(attrkey).append("=").append(quote).append(attr).append(quote).append(closeTag)
				.append("\n").toString());
		indent++;
	}

	/**
	 * start a new scope with an id as String
	 **/
	void beginScope(String key, String id) {
		doIndent();
		b.append(new StringBuffer().append(openTag).append(key).append(" id=").append(quote).append(id).append(quote)
				.append(closeTag).append("\n").toString());
		indent++;
	}

	private void doIndent() {
		// Two spaces per level, so level 2 gives four spaces.
		for (int i = 0; i < 2 * indent; i++)
			b.append(' ');
	}

	/**
	 * finish a scope
	 **/
	void endScope(String key) {
		// Lowers the indent in plain mode too, even though no closing line is written there.
		indent--;
		if (xml) {
			doIndent();
			b.append(new StringBuffer().append(endTagStart).append(key).append(closeTag).append("\n").toString());
		}
	}

	private static CheckResultDetail[] sortedArray(MapOfIntToObject m) {
		CheckResultDetail[] array = new CheckResultDetail[m.size()];
		Iterator<?> it = m.iterator();
		int i = 0;
		while (it.hasNext()) {
			array[i] = (CheckResultDetail) it.next();
			i++;
		}
		// Sorts by CheckResultDetail.compareTo, which orders by id.
		Arrays.sort(array);
		return array;
	}

	public String toString() {
		return b.toString();
	}
}
