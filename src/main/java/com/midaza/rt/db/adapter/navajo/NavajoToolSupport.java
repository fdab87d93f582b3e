package com.midaza.rt.db.adapter.navajo;

import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.db.DatabaseClass;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.metadata.ClassMetaData;

import java.io.IOException;
import java.util.Iterator;

public class NavajoToolSupport {
	private NavajoTransaction txn;
	private LocalPersistenceManager persman;

	public NavajoToolSupport(LocalPersistenceManager lpm) {
		persman = lpm;
		txn = (NavajoTransaction)persman.getTransaction();
		tmp = new LookupReference();
	}

//----------------------------------------------------------------------------

	private final int _readInt() throws IOException {
		return input.readInt();
	}

	/**
	 * A first byte of 255 means null and consumes only that byte. Otherwise the reference is a
	 * 4-byte big-endian offset and then a 4-byte class id. The shared tmp is returned, so each
	 * call overwrites the previous result.
	 */
	private final LookupReference __readReference() throws IOException {
		byte b1 = input.readByte();
		if ( (b1 & 0xff) == 255 )
			return null;

		byte b2 = input.readByte();
		byte b3 = input.readByte();
		// For example, bytes 00 01 02 03 give 0x00010203, which is 66051.
		int voff = ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8) + (input.readByte() & 0xff);
		int clid = input.readInt();

		tmp._pt_assign(0, voff, (short)0);
		tmp._pt_setClassId(clid);
		return tmp;
	}

	/**
	 * A length of -1 marks an absent blob and counts as success without skipping anything.
	 */
	private final boolean _scanBlob() throws IOException {
		int count = _readInt();
		if ( count == -1 ) return true;
		return (input.skipBytes(count) == count);
	}

	/**
	 * In simple mode this reads bare class ids and scans their values inline. Otherwise it reads
	 * references and hands each ordinary one to scannedReference. Null references and class id 0
	 * are skipped, and the loop stops at the first short read.
	 */
	private final boolean _scanObject(boolean simple, int count) throws IOException {
		boolean more	 = true;
		int		classID;
		Referencable thisObject = current;
		LookupReference slot = null;

		if ( simple ) {
			while (more && count-- > 0) {
				classID = _readInt();
				if ( classID == 0 ) continue;
				if ( NavajoClassManager.isSpecialId(classID) )
					more = _scanSpecial(classID);
				else
					more = _scanSlots(classID, true);
			}
		} else {
			while (more && count-- > 0) {
				slot = __readReference();
				if ( slot == null ) continue;
				classID = slot._pt_getClassId();
				if ( classID == 0 ) continue;
				if ( NavajoClassManager.isSpecialId(classID) )
					more = _scanSpecial(classID);
				else
					scannedReference(thisObject, slot);
			}
		}
		return more;
	}

	/**
	 * An embedded collection (or map), as NavajoCollectionHelper writes it: an int count, -1 for
	 * null, then each element (for a map each key, then its value) as a reference or a special
	 * value. perElement is 1 for a collection and 2 for a map.
	 */
	private final boolean _scanEmbedded(int perElement) throws IOException {
		int count = _readInt();
		if ( count <= 0 ) return count >= -1;
		return _scanObject(false, perElement * count);
	}

	/**
	 * A serialized value is a blob followed by exactly one reference.
	 */
	private final boolean _scanSerialized() throws IOException {
		if ( _scanBlob() )
			return _scanObject(false,1);
		return false;
	}

	private final boolean _scanSlot(int type, int count, boolean ser, boolean fromArray) throws IOException {
		boolean more = true;

		if ( ser ) {
			while (more && count-- > 0)
				more = _scanSerialized();
			return more;
		}

		// Variable-length types are walked element by element, while fixed-width types reach the
		// single skip below.
		switch (type) {
		case 1:
			return _scanObject(false, count);
		case 17:
			return _scanEmbedded(1);
		case 22:
			return _scanEmbedded(2);
		case 7:
		case 19:
		case 20:
		case 21:
			while (more && count-- > 0)
				more = _scanUTF();
			return more;
		case 12:
			while (more && count-- > 0)
				more = _scanBlob();
			return more;
		}

		// Turns the element count into a byte count: shift 1 gives 2 bytes each, shift 2 gives 4,
		// and shift 3 gives 8. For example, 5 elements of type 4 skip 20 bytes. Unlisted types
		// throw.
		switch (type) {
			case 10: case 138:	count		>>= 0; break;
			case 2:  case 130:	count 		>>= 0; break;
			case 3:  case 131:	count 		<<= 1; break;
			case 5:  case 133:	count 		<<= 1; break;
			case 4:  case 132:	count 		<<= 2; break;
			case 8:  case 136:	count 		<<= 2; break;
			case 6:  case 134:	count 		<<= 3; break;
			case 9:  case 137:	count 		<<= 3; break;
			case 11:			count 		<<= 3; break;
		default:
			throw new IOException("Unknown slot type " + type);
		}
		return (input.skipBytes(count) == count);
	}

	/**
	 * Fixed-size primitives skip their width, and strings and blobs are walked. Id 910 cannot be
	 * scanned and throws.
	 */
	private final boolean _scanSpecial(int classID) throws IOException {
		boolean more = true;
		switch (classID) {
		case 900: more = (input.skipBytes(1) == 1);		break;	// boolean
		case 901: more = (input.skipBytes(2) == 2);		break;	// char
		case 902: more = (input.skipBytes(4) == 4);		break;	// integer
		case 903: more = (input.skipBytes(8) == 8);		break;	// long
		case 904: more = (input.skipBytes(1) == 1);		break;	// byte
		case 905: more = (input.skipBytes(2) == 2);		break;	// short
		case 906: more = (input.skipBytes(8) == 8);		break;	// double
		case 907: more = (input.skipBytes(4) == 4);		break;	// float
		case 909: more = (input.skipBytes(8) == 8);		break;	// date
		case 908: more = _scanUTF();					break;	// string
		case 911: more = _scanBlob();					break;	// blob
		case 912: more = _scanUTF();					break;

		case 913:
		case 914: more = _scanUTF();					break;

		case 910: throw new IOException("Unable to de-serialize object network.");
		default:  throw new IOException("Unknown special type " + classID);
		}
		return more;
	}

	/**
	 * A first byte of 255 or 254 has no payload. Otherwise three bytes form a big-endian length,
	 * so 00 01 00 skips 256 bytes.
	 */
	private final boolean _scanUTF() throws IOException {
		short s = input.readByte();
		if ( (s & 0xff) == 255 ) return true;
		if ( (s & 0xff) == 254 ) return true;

		int	length = s << 16;
			length += (input.readByte() & 0xff) << 8;
			length += (input.readByte() & 0xff);

		return (input.skipBytes(length) == length);
	}

	/**
	 * This runs from finally in scan, so IOException from close is swallowed.
	 */
	private final void _close() {
		try {
			if ( input != null ) input.close();
			input	= null;
			current	= null;
		} catch (IOException ioe) {}
	}

	/**
	 * Sets current so the callbacks know the source object. The returned type is used as the class
	 * id for _scanSlots.
	 */
	private final int _open(Referencable ref) throws IOException {
		input = txn.readBuffer(ref);
		if ( input == null )
			throw persman.exception().noSuchObject(ref);
		current = ref;
		return type(input);
	}

	/**
	 * The 0x0100 array flag is stripped from the type. For element types 1 and 17, one extra int
	 * is read and discarded. A slot count of -1 means a null array, and other negative counts
	 * return false.
	 */
	private final boolean _scanArray(int type, boolean ser) throws IOException {
		int slots = _readInt();
		if ( slots == -1 ) return true;

		int cid = type & ~0x0100;
		if ( cid == 1 || cid == 17 )
			_readInt();

		if ( slots > 0 ) return _scanSlot(cid, slots, ser, true);
		if ( slots == 0 ) return true;

		return false;
	}

	/**
	 * Slots are read in getSlotNums order, which must match the stored layout. scannedObject fires
	 * only when fromObject is false, so embedded objects are not reported.
	 */
	private final boolean _scanSlots(int classId, boolean fromObject) throws IOException {
		int version = _readInt();
		DatabaseClass cls = getClassDescription(classId, version);
		ClassMetaData clms = cls.getClassMetaData();

		int[] slots = persman.getClassManager().getSlotNums(clms);
		boolean more = true;

		for ( int i = 0; i < slots.length && more; ++i ) {
			int slotType	= clms.getSlotTypeId(slots[i]);
			boolean ser		= clms.getFieldMetaData(slots[i]).getSerialized();

			if ( (slotType & 0x0100) != 0 )
				more = _scanArray(slotType, ser);
			else
				more = _scanSlot(slotType, 1, ser, false);
		}
		if ( !fromObject ) scannedObject(current, size(input), more, classId, version, cls);
		return more;
	}

//----------------------------------------------------------------------------

	public DatabaseClass getClassDescription(int classid, int version) {
		return ((NavajoClassManager)persman.getClassManager()).getDatabaseClass(classid, version);
	}

//----------------------------------------------------------------------------

	public final LookupReference lookup(String name) {
		return txn.lookupName(name);
	}

//----------------------------------------------------------------------------

	public final Iterator makeExtentIterator(String className) {
		// Returns null when the class has no stored extent. An IOException from the check becomes
		// a runtime exception.
		try {
			if ( !((NavajoClassManager)persman.getClassManager()).classIsStored(className) )
				return null;
		} catch (IOException ioe) {
			throw persman.exception().runtime("class " + className + " is not registered in database");
		}
		NavajoExtent ext = new NavajoExtent(persman, className, true);
		// A new extent stands on its first entry and getNext moves on from there: step before the
		// first entry, so that the first getNext returns it.
		ext.previous(1);
		return new ExtentIter(ext);
	}

	/**
	 * next delegates to getNext, hashCode reports the extent size, and remove does nothing.
	 */
	private static final class ExtentIter implements Iterator {
		private NavajoExtent	extent;
	
		private ExtentIter(NavajoExtent ext) {
			extent = ext;
		}
	
		public boolean hasNext() {
			return true;
		}
	
		public int hashCode() {
			return extent.size();
		}
	
		public Object next() {
			return extent.getNext();
		}
	
		public void remove() {
			;
		}
	}

//----------------------------------------------------------------------------

	public final String[] names() {
		return txn.allNames();
	}

//----------------------------------------------------------------------------

	public final int scan(Referencable ref) throws IOException {
		// The stream is closed and current is cleared even when scanning throws.
		int type = -1;
		try {
			type = _open(ref);
			if ( !_scanSlots(type, false) ) throw new IOException("Object buffer to short.");
		} finally {
			_close();
		}
		return type;
	}

	// override this when extending
	protected void scannedReference(Referencable source, LookupReference ref) {
		// ref is the shared instance reused by the next read, so copy it to keep it.
		;
	}

	// override this when extending
	protected void scannedObject(Referencable object, int size, boolean success, int classId, int version, DatabaseClass dbc) {
		// A false success means the buffer ended before all slots were read.
		;
	}

//----------------------------------------------------------------------------

	private static final int size(DataInputStream d) {
		try {
			return (int)d.skip(-42);
		} catch (IOException ioe) {
			return -1;
		}
	}

	private static final int type(DataInputStream d) {
		try {
			return (int)d.skip(-43);
		} catch (IOException ioe) {
			return -1;
		}
	}

//----------------------------------------------------------------------------

	private	DataInputStream input;
	private Referencable current;
	private LookupReference tmp;
}
