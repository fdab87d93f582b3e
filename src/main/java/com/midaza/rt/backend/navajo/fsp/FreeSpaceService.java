package com.midaza.rt.backend.navajo.fsp;

import com.midaza.rt.backend.navajo.NavajoException;
import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.backend.Record;
import com.midaza.rt.backend.navajo.backend.RecordManager;

import java.io.IOException;

/**
 * Loads the free space manager named by a four-letter identifier and keeps it in master record 2.
 * The record holds the int VERSION_ID, then the four lower-case name bytes, then the manager's own
 * writeObject data.
 */
public class FreeSpaceService {

	private transient RecordManager recordMgr = null;

	private transient FreeSpaceManager freeSpaceMgr = null;

	/**
	 * readMasterRecord rejects any other value, so changing it makes existing master records
	 * unreadable.
	 */
	public static final int VERSION_ID = 3;

	public static final String FSP_CLASSPATH = "com.midaza.rt.backend.navajo.fsp.";

	public static final String DEFAULT_FSP = "pgws";

	private static final String PGWS_CP = FSP_CLASSPATH + "pgws.FreeSpaceManager";

	private static final String GLBS_CP = FSP_CLASSPATH + "glbs.FreeSpaceManager";

	/**
	 * start up the Free Space Provider, either as new or old.
	 * A new provider creates the free space manager and writes the master record,
	 * an old one is restored from the master record.
	 * @param aTransId the current transaction id
	 * @param recordMgr the record manager that owns this provider.
	 * @param creating true if this is a new file system provider, false if restoring from a database file
	 * @param freeSpaceMgr the four letter short name of the free space manager
	 *
	 * @exception NavajoException on error
	 *
	 * @see com.midaza.rt.backend.navajo.backend.RecordManager
	 */
	public FreeSpaceService(final long aTransId, final RecordManager recordMgr, final boolean creating, final String freeSpaceMgr) throws NavajoException,
			NavajoFatalErrorException {
		this.recordMgr = recordMgr;
		init(aTransId, creating, freeSpaceMgr);
	}

	/**
	 * Only drops the record manager. A later flush or getFreeSpaceManagerName throws
	 * NullPointerException.
	 */
	public synchronized void close() {
		recordMgr = null;
	}

	/**
	 * "pgws" and "glbs" map to fixed class names. Any other identifier becomes FSP_CLASSPATH + id
	 * + ".FreeSpaceManager", so "abcd" loads com.midaza.rt.backend.navajo.fsp.abcd.FreeSpaceManager.
	 */
	private String expandShortName(final byte c0, final byte c1, final byte c2, final byte c3) {
		final String name;
		if (c0 == 'p' && c1 == 'g' && c2 == 'w' && c3 == 's') {
			name = PGWS_CP;
		}
		else if (c0 == 'g' && c1 == 'l' && c2 == 'b' && c3 == 's') {
			name = GLBS_CP;
		}
		else {
			final byte[] bytes = new byte[4];
			bytes[0] = c0;
			bytes[1] = c1;
			bytes[2] = c2;
			bytes[3] = c3;
			final String tmp = new String(bytes);

			name = FSP_CLASSPATH + tmp + ".FreeSpaceManager";
		}
		return name;
	}

	/**
	 * Write the master record.
	 * Each free space manager should call this method whenever significant state
	 * information has changed that it wants to persist across instantiations.
	 * The master record is saved to file on completion of the transaction.
	 * @param transId the current transaction id
	 *
	 * @exception NavajoException on problem writing the master record
	 */
	public final void flush(final long transId) throws NavajoException {
		writeMasterRecord(transId, false);
	}

	/**
	 * Return the name of the current free space manager.
	 * @return the name of the free space manager.
	 */
	public String getFreeSpaceManagerName() {
		final FreeSpaceManager fspmgr = recordMgr.getFreeSpaceManager();
		return fspmgr.getName();
	}

	private void init(final long transId, final boolean creating, final String freeSpaceMgr) throws NavajoException,
			NavajoFatalErrorException {

		String fspMgr = null;
		if (creating) {
			// Checked first so the loop below can read exactly four characters. A null identifier
			// throws NullPointerException here.
			if (freeSpaceMgr.length() != 4) {
				throw new NavajoException("Free space manager identifier must be of length 4: " + freeSpaceMgr);
			}
			try {
				final byte[] bytes = new byte[4];

				final String lowerCase = freeSpaceMgr.toLowerCase();
				for (int i = 0; i < 4; i += 1) {
					bytes[i] = (byte) lowerCase.charAt(i);
				}

				fspMgr = expandShortName(bytes[0], bytes[1], bytes[2], bytes[3]);

				// The class needs a public no-argument constructor. Any failure, including a class
				// that does not implement FreeSpaceManager, is rethrown as NavajoException.
				this.freeSpaceMgr = (FreeSpaceManager) Class.forName(fspMgr).newInstance();
				this.freeSpaceMgr.init(recordMgr);
				// Must be registered before writeMasterRecord, which fetches the manager back from
				// the record manager.
				recordMgr.setFreeSpaceManager(this.freeSpaceMgr);
			}
			catch (final ClassNotFoundException e) {
				throw new NavajoException("Can't create FreeSpaceManager. " + " Can't find " + fspMgr, e);
			}
			catch (final Exception e) {
				throw new NavajoException("Can't create FreeSpaceManager", e);
			}
			writeMasterRecord(transId, true);
		}
		else {
			readMasterRecord(transId);
		}
	}

	/**
	 * Read the master record from the database file
	 * @param transId the current transaction id
	 *
	 * @exception NavajoException on error
	 */
	private void readMasterRecord(final long transId) throws NavajoException, NavajoFatalErrorException {
		final Record rec = recordMgr.getMasterRecord(transId, 2, false);

		DataInputStream dis = null;
		String fspMgr = null;
		try {
			dis = rec.getDataInput(transId);

			// What type of record is this?
			final int vid = dis.readInt();

			if (vid != VERSION_ID) {
				throw new NavajoException("Unrecognized master record!");
			}

			fspMgr = expandShortName(dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte());

			try {
				// On restart an existing instance is reused and re-initialized. The class name
				// read from the record is only used when no instance exists yet.
				if (freeSpaceMgr == null) {
					freeSpaceMgr = (FreeSpaceManager) Class.forName(fspMgr).newInstance();
				}
				freeSpaceMgr.init(recordMgr);
				freeSpaceMgr.readObject(dis, transId);
				recordMgr.setFreeSpaceManager(freeSpaceMgr);
			}
			catch (final ClassNotFoundException e) {
				throw new NavajoException("Can't read FreeSpaceManager. " + " Can't find " + fspMgr + ".", e);
			}
			catch (final Exception e) {
				throw new NavajoException("Can't read FreeSpaceManager", e);
			}
		}
		catch (final IOException e) {
			throw NavajoException.from(e);
		}
		finally {
			// Close failures are ignored so they cannot replace the exception already being
			// thrown.
			try {
				if (dis != null) {
					dis.close();
				}
			}
			catch (final Exception ignore) {
			}
		}
	}

	/**
	 * Restart the FreeSpaceProvider by reading the master record
	 * @param transId the current transaction id
	 * @exception NavajoException on error
	 */
	public final void restart(final long transId) throws NavajoException, NavajoFatalErrorException {
		readMasterRecord(transId);
	}

	/**
	 * Write the master record to the database file
	 * @param transId the current transaction id
	 * @param creating flag indicating if the master record should be created
	 *
	 * @exception NavajoException on error writing the master record
	 */
	private void writeMasterRecord(final long transId, final boolean creating) throws NavajoException {
		final Record rec;
		if (creating) {
			rec = recordMgr.createMasterRecord(transId, 2);
		}
		else {
			rec = recordMgr.getMasterRecord(transId, 2, true);
		}

		DataOutputStream dos = null;
		try {
			dos = rec.getDataOutput(transId, 0);

			// Write the version id
			dos.writeInt(VERSION_ID);

			final FreeSpaceManager fspMgr = recordMgr.getFreeSpaceManager();
			final String name = fspMgr.getName();

			final byte[] bytes = new byte[4];
			// Only the first four characters are stored, each cast to its low byte. A name shorter
			// than four throws StringIndexOutOfBoundsException, and a longer one is cut to four.
			final String lowerCase = name.toLowerCase();
			for (int i = 0; i < 4; i += 1) {
				bytes[i] = (byte) lowerCase.charAt(i);
			}

			dos.write(bytes);

			fspMgr.writeObject(dos, transId);

		}
		catch (final IOException e) {
			throw NavajoException.from(e);
		}
		finally {
			try {
				if (dos != null) {
					dos.close();
				}
			}
			catch (final Exception ignore) {
			}
		}
	}
}
