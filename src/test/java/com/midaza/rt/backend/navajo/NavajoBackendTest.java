/*
 * Drives the embedded storage engine end to end: files are created and reopened through
 * NavajoBackend, data goes through its buffer, name and tree index services, and one test reaches
 * into the page cache and file directly. store and write put a length-prefixed byte pattern into a
 * new buffer inside a transaction, and load finds it by name and reads it with transaction id 0,
 * so tests can compare bytes after a reopen. Every test uses its own files in a per-test temporary
 * folder, and env builds settings from key and value pairs.
 */
package com.midaza.rt.backend.navajo;

import com.midaza.rt.backend.navajo.backend.Buffer;
import com.midaza.rt.backend.navajo.backend.DataInputStream;
import com.midaza.rt.backend.navajo.backend.DataOutputStream;
import com.midaza.rt.backend.navajo.index.BTEntryLeaf;
import com.midaza.rt.backend.navajo.index.BTKeyInt;
import com.midaza.rt.backend.navajo.index.BTKeyString;
import com.midaza.rt.backend.navajo.index.BTree;
import com.midaza.rt.backend.navajo.index.IterData;
import com.midaza.rt.backend.navajo.storage.DiskPage;
import com.midaza.rt.backend.navajo.storage.DiskPageCache;
import com.midaza.rt.backend.navajo.storage.NavajoFile;
import com.midaza.rt.backend.navajo.storage.Slice;
import com.midaza.rt.util.context.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The embedded storage engine, driven through NavajoBackend and its services.
 */
public class NavajoBackendTest {
    /**
     * The buffer type given to every buffer created here; load never checks it.
     */
    private static final int TYPE = 1001;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Context env(String... keysAndValues) throws Exception {
        Context ctx = Context.create();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            ctx.set(null, keysAndValues[i], keysAndValues[i + 1]);
        return ctx;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static byte[] pattern(int length, int seed) {
        byte[] data = new byte[length];
        // Each byte is i*31+seed cut to a byte, so seeds give different contents of equal length;
        // for seed 7 the bytes start 7, 38, 69.
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * 31 + seed);
        return data;
    }

    /** Writes data to a new buffer and binds name to it, in one committed transaction. */
    private static int store(NavajoBackend db, String name, byte[] data) throws Exception {
        long xid = db.transactionBegin();
        int id = write(db, xid, data);
        db.getNameService().bind(xid, name, id);
        db.transactionCommit(xid);
        return id;
    }

    private static int write(NavajoBackend db, long xid, byte[] data) throws Exception {
        Buffer buffer = db.getBufferService().createNewBuffer(xid, TYPE);
        DataOutputStream out = buffer.getOutputStream(xid, data.length);
        // The length goes first because load sizes its array from that int.
        out.writeInt(data.length);
        out.write(data);
        out.close();
        return buffer.getBufferId();
    }

    /** Looks the name up and reads the buffer bound to it; null if the name isn't bound. */
    private static byte[] load(NavajoBackend db, String name) throws Exception {
        // lookup gives -1 for an unbound name, which load turns into null.
        int id = db.getNameService().lookup(0, name);
        if (id == -1)
            return null;
        // Reads with id 0 rather than a transaction the test began, as the lookup above does.
        DataInputStream in = db.getBufferService().getBuffer(0, id, false).getInputStream(0);
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        in.close();
        return data;
    }

    private NavajoBackend create(String file, Context env, Properties config) throws Exception {
        NavajoBackend db = new NavajoBackend();
        db.create(null, file, env, config);
        return db;
    }

    private NavajoBackend open(String file, Context env) throws Exception {
        NavajoBackend db = new NavajoBackend();
        db.open(null, file, false, env);
        return db;
    }

    @Test
    public void recordSpanningBlocksIsFoundByNameAfterReopen() throws Exception {
        String file = path("a.ndb");
        byte[] data = pattern(1000, 7); // the default block is 128 bytes
        NavajoBackend db = create(file, env(), null);
        // Committed before close, so the reopened database must find the buffer through the name
        // service.
        store(db, "root", data);
        db.close();

        db = open(file, env());
        assertArrayEquals(data, load(db, "root"));
        assertEquals(-1, db.getNameService().lookup(0, "nothing"));
        db.close();
    }

    @Test
    public void indexWithStringAndIntKeys() throws Exception {
        String file = path("i.ndb");
        int n = 3000;
        NavajoBackend db = create(file, env(), null);
        long xid = db.transactionBegin();
        BTree tree = db.getTreeIndexService().createTree(xid, "byName", new int[] {11}, 7, 0, 32, 32);
        BTree byNumber = db.getTreeIndexService().createTree(xid, "byNumber", new int[] {7}, 11, 0, 32, 32);
        // Each i goes into both trees: byName maps key(i) to i, byNumber maps n-i to key(i), so
        // byNumber receives keys 3000 down to 1.
        for (int i = 0; i < n; i++) {
            tree.insert(new BTEntryLeaf(new BTKeyString(key(i)), new BTKeyInt(i)));
            byNumber.insert(new BTEntryLeaf(new BTKeyInt(n - i), new BTKeyString(key(i))));
        }
        db.transactionCommit(xid);
        db.close();

        db = open(file, env());
        tree = db.getTreeIndexService().openTree(0, "byName");
        // The entry count must survive close and reopen.
        assertEquals(n, tree.getNumEntries());
        IterData iter = tree.createIter();
        assertTrue(tree.lookup(0, iter, new BTKeyString(key(1234))));
        assertEquals(1234, ((BTKeyInt) iter.getUserData()).getValue());
        assertFalse(tree.lookup(0, iter, new BTKeyString("absent")));

        // scan: keys come in order, and each carries its int
        iter = tree.createIter();
        tree.first(0, iter);
        for (int i = 0; i < n; i++) {
            assertEquals(key(i), iter.getKey().toString());
            assertEquals(i, ((BTKeyInt) iter.getUserData()).getValue());
            tree.next(0, iter, 0);
        }

        // int keys, inserted in falling order, come in rising order
        byNumber = db.getTreeIndexService().openTree(0, "byNumber");
        iter = byNumber.createIter();
        byNumber.first(0, iter);
        // Worked case: i=1 is the smallest key, inserted when the loop counter was 2999, so its
        // data is key(2999), name12999.
        for (int i = 1; i <= n; i++) {
            assertEquals(String.valueOf(i), iter.getKey().toString());
            assertEquals(key(n - i), iter.getUserData().toString());
            byNumber.next(0, iter, 0);
        }

        xid = db.transactionBegin();
        // Deletes the even i, key(0), key(2) and so on, each given with its full entry and data.
        for (int i = 0; i < n; i += 2)
            tree.delete(new BTEntryLeaf(new BTKeyString(key(i)), new BTKeyInt(i)));
        db.transactionCommit(xid);
        // 1500 odd entries remain, so key(10) is gone and key(11) is still found.
        assertEquals(n / 2, tree.getNumEntries());
        assertFalse(tree.lookup(0, tree.createIter(), new BTKeyString(key(10))));
        assertTrue(tree.lookup(0, tree.createIter(), new BTKeyString(key(11))));
        db.close();
    }

    private static String key(int i) {
        // Adding 10000 gives five digits for every i below 90000, so string order matches number
        // order; key(5) is name10005 and sorts before key(12), name10012.
        return "name" + (10000 + i);
    }

    @Test
    public void databaseCreatedInTheOldFormatReopens() throws Exception {
        String file = path("v.ndb");
        // The same environment, with createDatabaseVersion set, serves both create and open.
        Context env = env("createDatabaseVersion", "1.0.5.0");
        NavajoBackend db = create(file, env, null);
        store(db, "root", pattern(400, 8));
        db.close();

        db = open(file, env);
        assertArrayEquals(pattern(400, 8), load(db, "root"));
        db.close();
    }

    @Test
    public void rollbackUndoesTheTransaction() throws Exception {
        String file = path("r.ndb");
        NavajoBackend db = create(file, env(), null);
        store(db, "kept", pattern(300, 1));
        // kept is committed first; the rolled-back transaction both binds dropped and unbinds
        // kept, so rollback must undo a bind and an unbind.
        long xid = db.transactionBegin();
        db.getNameService().bind(xid, "dropped", write(db, xid, pattern(300, 2)));
        db.getNameService().unbind(xid, "kept");
        db.transactionRollback(xid);
        assertNull(load(db, "dropped"));
        assertArrayEquals(pattern(300, 1), load(db, "kept"));
        db.close();
    }

    @Test
    public void crashInTransactionIsDirtyAndRecoverUndoesIt() throws Exception {
        String file = path("c.ndb");
        // a small cache, so that the transaction's pages reach the file before it ends
        Context env = env("pageSize", "1024", "cacheSize", "4");
        NavajoBackend db = create(file, env, null);
        store(db, "before", pattern(500, 3));
        long xid = db.transactionBegin();
        // 50 buffers of 2000 bytes, about 100000 bytes, written inside one open transaction.
        for (int i = 0; i < 50; i++)
            db.getNameService().bind(xid, "during" + i, write(db, xid, pattern(2000, i)));
        // Flushed before the copy, so the copied files hold what the open transaction has written
        // so far.
        db.flushServices(xid);

        // the crash: the files as they stand on disk now, without commit or close
        String crashed = path("crashed.ndb");
        Files.copy(new File(file).toPath(), new File(crashed).toPath());
        // The .nlg file beside the database is copied with it, so the crashed pair stays together.
        Files.copy(new File(file + ".nlg").toPath(),
            new File(crashed + ".nlg").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Only the copies stay crashed; the original is rolled back and closed normally.
        db.transactionRollback(xid);
        db.close();

        try {
            // Opening the crashed copy must throw NavajoFileDirtyException until recover has run.
            open(crashed, env);
            fail("a crashed database must be reported dirty");
        } catch (NavajoFileDirtyException expected) {
        }
        NavajoBackend recovering = new NavajoBackend();
        // recover returns null here since no transaction had been prepared.
        assertNull("no transaction was prepared", recovering.recover(null, crashed, env));
        recovering.close();

        db = open(crashed, env);
        assertArrayEquals(pattern(500, 3), load(db, "before"));
        assertNull(load(db, "during0"));
        // Only before is left, so recovery removed all 50 binds.
        assertEquals(1, db.getNameService().getNumberOfNames());
        db.close();
    }

    @Test
    public void backupRestoresIntoANewDatabase() throws Exception {
        String file = path("b.ndb");
        NavajoBackend db = create(file, env(), null);
        store(db, "root", pattern(700, 4));
        File backup = tmp.newFile("backup.bin");
        // The database is read as a stream and copied into a backup file.
        InputStream in = db.getInputStream(true);
        OutputStream out = new FileOutputStream(backup);
        in.transferTo(out);
        out.close();
        in.close();
        db.close();

        Properties config = new Properties();
        // initDbFromFile in the create config makes the new database start from the backup file.
        config.setProperty("initDbFromFile", backup.getPath());
        String restored = path("restored.ndb");
        db = create(restored, env(), config);
        db.close();
        db = open(restored, env());
        assertArrayEquals(pattern(700, 4), load(db, "root"));
        db.close();

        // a stream of the named class that reports nothing available is still copied whole
        config.setProperty("inputStreamClassName", QuietStream.class.getName());
        restored = path("quiet.ndb");
        // The same config, now with the stream class set, so the copy goes through QuietStream.
        db = create(restored, env(), config);
        db.close();
        db = open(restored, env());
        assertArrayEquals(pattern(700, 4), load(db, "root"));
        db.close();
    }

    /** A file stream that, as many streams do, doesn't say how much it holds. */
    public static class QuietStream extends FileInputStream {
        public QuietStream(String name) throws IOException {
            super(name);
        }

        public int available() {
            // Always 0, whatever is left in the file.
            return 0;
        }
    }

    @Test
    public void aPageNewPastTheEndIsEmptyWhenItsPooledObjectHeldAnother() throws Exception {
        NavajoFile file = NavajoFile.create(null, path("pages.bin"), false, null, env());
        file.open();
        DiskPageCache cache = new DiskPageCache(file, 64, 300, 1);
        // Page 1 gets a nonzero int in its first slice, so leftover bytes would show later.
        DiskPage first = cache.getPage(1, true);
        Slice slice = first.getSlice(0, 0, 64, true);
        slice.writeInt(0, 0x5A5A5A5A);
        first.ungetSlice(slice);
        // swapOut is private, so it is called by reflection; the (Object) cast keeps invoke from
        // spreading the array as its varargs.
        Method swapOut = DiskPageCache.class.getDeclaredMethod("swapOut", Object[].class);
        swapOut.setAccessible(true);
        swapOut.invoke(cache, (Object) new Object[] {first});

        // Page 3 lies past the end of the file; the cache is expected to reuse the pooled object
        // that held page 1, hence assertSame.
        DiskPage second = cache.getPage(3, true);
        assertSame(first, second);
        // The slice of the new page must read 0, not the value written to page 1.
        assertEquals(0, second.getSlice(128, 0, 64, false).readInt(0));
        file.close();
    }

    @Test
    public void ramFileAndEveryChecksumType() throws Exception {
        // Checksum types 0 to 2, each with its own file and seed.
        for (int type = 0; type <= 2; type++) {
            Context env = env("checksumType", String.valueOf(type));
            String file = path("k" + type + ".ndb");
            NavajoBackend db = create(file, env, null);
            store(db, "root", pattern(900, type));
            db.close();
            db = open(file, env);
            assertArrayEquals(pattern(900, type), load(db, "root"));
            db.close();
        }

        NavajoBackend ram = new NavajoBackend();
        // With RAM as the first argument no file named memory.ndb appears in the working
        // directory, yet reopening by that name finds the data.
        ram.create("RAM", "memory.ndb", env(), null);
        store(ram, "root", pattern(900, 9));
        ram.close();
        assertFalse(new File("memory.ndb").exists());
        ram = new NavajoBackend();
        ram.open("RAM", "memory.ndb", false, env());
        assertArrayEquals(pattern(900, 9), load(ram, "root"));
        ram.close();
    }

    @Test
    public void failedOpenLeavesTheBackendClosedAndTheDatabaseClean() throws Exception {
        String file = path("o.ndb");
        NavajoBackend db = create(file, env(), null);
        store(db, "root", pattern(200, 6));
        db.close();

        try {
            // An index cache size of 1 must be refused; the same object is then opened with a
            // plain environment, showing a failed open leaves it usable and the data intact.
            db.open(null, file, false, env("indexCacheSize", "1"));
            fail("an index cache of 1 must be refused");
        } catch (NavajoException expected) {
        }
        db.open(null, file, false, env());
        assertArrayEquals(pattern(200, 6), load(db, "root"));
        db.close();
    }

    @Test
    public void fileThatIsNotADatabaseIsRefused() throws Exception {
        File junk = tmp.newFile("junk.ndb");
        // 4096 pattern bytes the engine never wrote, which open must refuse with
        // NavajoFileInvalidException.
        Files.write(junk.toPath(), pattern(4096, 5));
        NavajoBackend db = new NavajoBackend();
        try {
            db.open(null, junk.getPath(), false, env());
            fail("junk must not open");
        } catch (NavajoFileInvalidException expected) {
        }
    }
}
