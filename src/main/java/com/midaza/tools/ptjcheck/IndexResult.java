/*
 * Describes one finding about an index and renders it as text or XML. The errorCode picks the
 * layout: some codes print only a scope name, some add val1 as the scope value, and others write
 * val1 to val3 or desc as named fields. The exception message is included only when the caller
 * passes hasExc as true. equals and hashCode use the code, the three values and desc, so findings
 * that differ only in index name or exception compare as equal.
 */
package com.midaza.tools.ptjcheck;

class IndexResult {
    String indexName;
    /**
     * Selects the layout in print; the recognized values are 1 to 27.
     */
    private int errorCode;
    /**
     * val1 to val3 take their meaning from the field names print writes for the given errorCode,
     * such as counts or type numbers.
     */
    private int val1;
    private int val2;
    private int val3;
    /**
     * Free text written by the sorting, uniqueness, out-of-date and index-description codes;
     * numeric findings set it to "" so equals and hashCode can use it.
     */
    private String desc;
    private Exception exc;

    IndexResult(String indexName, int errorCode, int val1, int val2, int val3, Exception exc) {
        this.indexName = indexName;
        this.errorCode = errorCode;
        this.val1 = val1;
        this.val2 = val2;
        this.val3 = val3;
        this.exc = exc;
        this.desc = "";
    }

    /**
     * For text-only findings the numeric values are zero and no exception is kept.
     */
    IndexResult(String indexName, int errorCode, String desc) {
        this.indexName = indexName;
        this.errorCode = errorCode;
        this.val1 = 0;
        this.val2 = 0;
        this.val3 = 0;
        this.exc = null;
        this.desc = desc;
    }

    /**
     * Writes a single scope with val as its value. Only when there is an exception and hasExc is
     * set does it open the scope, add the exception message inside and close it.
     */
    private void appendScope(String scopeName, int val, CheckResultBuffer out, boolean hasExc) {
        if ((exc == null) || (!hasExc))
            out.appendScope(scopeName, val);
        else {
            out.beginScope(scopeName, val);
            out.appendFScope("Exception", exc.getMessage());
            out.endScope(scopeName);
        }
    }

    /**
     * Same as the overload above, but the scope carries no value.
     */
    private void appendScope(String scopeName, CheckResultBuffer out, boolean hasExc) {
        if ((exc == null) || (!hasExc))
            out.appendScope(scopeName);
        else {
            out.beginScope(scopeName);
            out.appendFScope("Exception", exc.getMessage());
            out.endScope(scopeName);
        }
    }

    /**
     * indexName and exc are left out of the comparison.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof IndexResult))
            return false;
        IndexResult ir = (IndexResult) obj;
        return ((this.errorCode == ir.errorCode) &&
                (this.val1 == ir.val1) &&
                (this.val2 == ir.val2) &&
                (this.val3 == ir.val3) &&
                (this.desc.equals(ir.desc)));
    }

    int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Sums the same fields that equals compares, so equal results get equal hash codes; int
     * overflow simply wraps.
     */
    public int hashCode() {
        return val1 + val2 + val3 + errorCode + desc.hashCode();
    }

    /**
     * Builds a fresh buffer at baseIndent and renders this finding into it. An errorCode outside
     * 1–27 matches no case and adds nothing to the buffer.
     */
    String print(boolean xml, int baseIndent, boolean hasExc) {
        final int IndexOpenError = 1;
        final int FatalIndexOpenError = 2;
        final int IndexScanError = 3;
        final int FatalIndexScanError = 4;
        final int IndexTreeError = 5;
        final int FatalIndexTreeError = 6;
        final int IndexIsMissing = 7;
        final int IndexIsObsoleteWarning = 8;
        final int BufferIsMissingInSystemIndex = 9;
        final int BufferIsMissing = 10;
        final int TypeIsMissing = 11;
        final int RecordReadError = 12;
        final int ClassReadError = 13;
        final int WrongSystemIndexCountError = 14;
        final int WrongSystemIndexListCountError = 15;
        final int WrongSystemIndexDupEntriesCountError = 16;
        final int WrongSystemIndexDupListsCountError = 17;
        final int IllegalBufferError = 18;
        final int TreeLinkingError = 19;
        final int BufferTypeError = 20;
        final int RecordTypeError = 21;
        final int TypeCountError = 22;
        final int SortingError = 23;
        final int UniquenessError = 24;
        final int WrongCountError = 25;
        final int OutOfDateWarning = 26;
        final int IndexDescriptionError = 27;

        CheckResultBuffer out = new CheckResultBuffer(xml, baseIndent);
        switch (errorCode) {
        // Codes 1 to 8 and 19 print only the scope name, plus the exception when requested.
        case IndexOpenError:
            appendScope("IndexOpenError", out, hasExc);
            break;
        case FatalIndexOpenError:
            appendScope("FatalIndexOpenError", out, hasExc);
            break;
        case IndexScanError:
            appendScope("IndexScanError", out, hasExc);
            break;
        case FatalIndexScanError:
            appendScope("FatalIndexScanError", out, hasExc);
            break;
        case IndexTreeError:
            appendScope("IndexTreeError", out, hasExc);
            break;
        case FatalIndexTreeError:
            appendScope("FatalIndexTreeError", out, hasExc);
            break;
        case IndexIsMissing:
            appendScope("IndexIsMissing", out, hasExc);
            break;
        case IndexIsObsoleteWarning:
            appendScope("IndexIsObsoleteWarning", out, hasExc);
            break;
        case BufferIsMissingInSystemIndex:
            // Codes 9 to 13 carry one number, val1, as the scope's value.
            appendScope("BufferIsMissingInSystemIndex", this.val1, out, hasExc);
            break;
        case BufferIsMissing:
            appendScope("BufferIsMissing", this.val1, out, hasExc);
            break;
        case TypeIsMissing:
            appendScope("TypeIsMissing", this.val1, out, hasExc);
            break;
        case RecordReadError:
            appendScope("RecordReadError", this.val1, out, hasExc);
            break;
        case ClassReadError:
            appendScope("ClassReadError", this.val1, out, hasExc);
            break;
        case WrongSystemIndexCountError:
            // Codes 14 to 17 all print under a WrongCountError scope and differ only in the names
            // of their two counts; code 25 uses the same scope name.
            out.beginScope("WrongCountError");
            out.appendFScope("MaxBufferId", this.val1);
            out.appendFScope("MaxBufferIdReported", this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("WrongCountError");
            break;
        case WrongSystemIndexListCountError:
            out.beginScope("WrongCountError");
            out.appendFScope("NumberOfEntries", this.val1);
            out.appendFScope("NumberOfEntriesReported", this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("WrongCountError");
            break;
        case WrongSystemIndexDupEntriesCountError:
            out.beginScope("WrongCountError");
            out.appendFScope("NumberOfDupEntries", this.val1);
            out.appendFScope("NumberOfDupEntriesReported", this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("WrongCountError");
            break;
        case WrongSystemIndexDupListsCountError:
            out.beginScope("WrongCountError");
            out.appendFScope("NumberOfDupLists", this.val1);
            out.appendFScope("NumberOfDupListsReported", this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("WrongCountError");
            break;
        case IllegalBufferError:
            // Both values go into the scope itself rather than into separate fields.
            out.beginScope("IllegalBufferError", this.val1, this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("IllegalBufferError");
            break;
        case TreeLinkingError:
            appendScope("TreeLinkingError", out, hasExc);
            break;
        case BufferTypeError:
            // For codes 20 to 22, val1 is the scope value, while val2 and val3 are written as
            // separate named fields.
            out.beginScope("BufferTypeError", this.val1);
            out.appendFScope("Type", this.val2);
            out.appendFScope("TypeExpected", this.val3);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("BufferTypeError");
            break;
        case RecordTypeError:
            out.beginScope("RecordTypeError", this.val1);
            out.appendFScope("Type", this.val2);
            out.appendFScope("TypeExpected", this.val3);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("RecordTypeError");
            break;
        case TypeCountError:
            out.beginScope("TypeCountError", this.val1);
            out.appendFScope("Count", this.val2);
            out.appendFScope("SystemIndexCount", this.val3);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("TypeCountError");
            break;
        case SortingError:
            // Codes 23, 24, 26 and 27 write desc under a field name that depends on the code.
            out.beginScope("SortingError");
            out.appendFScope("Key", desc);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("SortingError");
            break;
        case UniquenessError:
            out.beginScope("UniquenessError");
            out.appendFScope("Key", desc);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("UniquenessError");
            break;
        case WrongCountError:
            out.beginScope("WrongCountError");
            out.appendFScope("NumberOfEntries", this.val1);
            out.appendFScope("NumberOfSystemIndexEntries", this.val2);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("WrongCountError");
            break;
        case OutOfDateWarning:
            out.beginScope("OutOfDateWarning");
            out.appendFScope("Mark", desc);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("OutOfDateWarning");
            break;
        case IndexDescriptionError:
            out.beginScope("IndexDescriptionError");
            out.appendFScope("Classes", desc);
            if ((exc != null) && (hasExc))
                out.appendFScope("Exception", exc.getMessage());
            out.endScope("IndexDescriptionError");
            break;
        }
        return out.toString();
    }
}
