/*
 * Walks the object graph of a persistent store from its named objects and from any strong extents
 * given in the parameters. For each object it reached, it checks that the object can be read, that
 * its stored class id matches the reference, and that every reference points at an existing
 * object, and it writes the findings as a scoped report into a CheckResultBuffer. The supertype's
 * callbacks scannedReference and scannedObject feed the walk: references found while scanning one
 * object collect in subRefs, and _checkObject moves them onto an explicit stack, so deep graphs
 * need no recursion. ObjectTable records which ids were reached; objects of the full extent that
 * are not marked are then reported as unreferenced. runCheck wraps one check in a transaction that
 * it always rolls back.
 */
package com.midaza.tools.ptjcheck;

import com.midaza.rt.backend.navajo.NavajoFatalErrorException;
import com.midaza.rt.db.DatabaseClass;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupObjectId;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.Referencable;
import com.midaza.rt.db.adapter.navajo.NavajoToolSupport;
import com.midaza.tools.util.app.Console;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.jdo.PersistenceManager;

public class ReferenceCheckTool
        extends NavajoToolSupport {

   private static final boolean debug = false;

   /**
    * ClassStats per DatabaseClass, filled by scannedObject and written out by printStatistics.
    */
   private HashMap statistics = new HashMap();
   /**
    * Pool of LookupReference copies reused by makeRef; _checkObject returns each popped reference
    * here once it is done with it.
    */
   private ObjectStack emptyRefs = new ObjectStack();
   /**
    * Pool of ObjectStack instances; when it is empty, pop yields null and scannedReference
    * allocates a new stack.
    */
   private ObjectStack stackOfStacks = new ObjectStack();

   /**
    * Bitmap of reached object ids, created in check and cleared before the report is printed.
    */
   private ObjectTable reachable;

   /**
    * References collected during the current scan; null means nothing is queued, which lets
    * _checkObject skip a root that was already reached.
    */
   private ObjectStack subRefs;

   /**
    * Maps a copied reference to the message or IOException that made the object unreadable;
    * created on the first such error.
    */
   private HashMap corrupted;
   /**
    * Objects scanned without a read or runtime error; check compares this count with the total to
    * decide whether to search for leaks.
    */
   private int checked;

   private LocalPersistenceManager pm;
   private PrintStream xmlOutput;
   private Console console;
   /**
    * Stops _check after the current root once foundError is set; only read errors and runtime
    * errors set foundError, invalid references do not.
    */
   private boolean breakOnError;
   private boolean foundError;
   private boolean noProgress;

   private CheckResultBuffer buf;

   private RefCheckListener listener;

   private int invalidReferences;
   private boolean odmg = false;
   private int danglingNames;

   public static final String key_numIllegalReferences = "numberOfIllegalReferences";
   public static final String key_numUnreferencedObjects = "numberOfUnreferencedObjects";
   public static final String key_numCorruptedObjects = "numberOfCorruptedObjects";
   public static final String key_numDanglingNames = "numberOfDanglingNames";

   ReferenceCheckTool(final LocalPersistenceManager pm, final PrintStream xmlOutput, final Console console) {
      super(pm);
      this.xmlOutput = xmlOutput;
      this.console = console;
      breakOnError = false;

      this.pm = pm;
      foundError = false;
   }

   /**
    * Drains subRefs onto the given stack and tags each entry with the low id value and class id of
    * referencable, so that a missing target can later be reported together with its source.
    */
   private final void _addSubRefs(final Referencable referencable, final ObjectStack stack) {

      LookupReference ref;
      while ((ref = (LookupReference) subRefs.pop()) != null) {

         stack.push(new MyReference(ref, referencable._pt_getLVal(), referencable._pt_getClassId()));
      }
   }

   /**
    * Strong extents are walked first, from the last array slot to the first; because check filled
    * the array from its end, this follows the comma order of the strongExtent parameter. An extent
    * iterator ends when next() returns null. After that, every object name is looked up and
    * walked.
    */
   private void _check(final Iterator extents, final Iterator[] strongExtents) {

      for (int n = strongExtents.length - 1; n >= 0; --n) {

         if (strongExtents[n] != null) {

            final Iterator it = strongExtents[n];
            for (LookupReference h = (LookupReference) it.next(); h != null; h = (LookupReference) it.next()) {
               // A null parent queues the root itself unless it was already reached, in which case
               // subRefs stays null and _checkObject returns at once.
               scannedReference(null, h);

               _checkObject(h);

               if (foundError && breakOnError) return;
            }
         }
      }

      while (extents != null && extents.hasNext()) {
         final String name = (String) extents.next();
         try {

            final LookupReference h = lookup(name);
            scannedReference(null, h);

            _checkObject(h);
         }
         catch (final RuntimeException e) {

            // A name whose object no longer exists is reported and counted as a dangling name; any
            // other runtime error ends the whole check.
            if (pm.bindingSupport().isNoSuchObject(e)) {
               ++danglingNames;
               buf.beginScope("DanglingName");
               buf.appendFScope("name", name);
               buf.endScope("DanglingName");
            }
            else {
               throw e;
            }
         }

         if (foundError && breakOnError) return;
      }
   }

   /**
    * Depth-first walk from one root. The root's source is recorded as the root itself. Each popped
    * reference is marked in reachable before it is scanned, and references that are already marked
    * are skipped, so an object is scanned at most once per run even when several paths lead to it.
    * During scan, the object's unvisited references arrive through scannedReference and are pushed
    * onto the same local stack, with the scanned object as their source.
    */
   private final void _checkObject(Referencable elem) {

      if (subRefs == null) return;

      final ObjectStack stack = new ObjectStack();
      _addSubRefs(elem, stack);
      // Returns the drained subRefs to the pool and clears the field, so the next scan starts with
      // an empty queue.
      removeSubRefs();
      stackOfStacks.push(subRefs);
      subRefs = null;

      for (MyReference myRef; (myRef = (MyReference) stack.pop()) != null;) {

         final LookupReference h = myRef.ref;

         if (!reachable.testAndMarkChecked(h)) {

            int clid = 0;

            try {
               // scan returns the class id stored with the object; a mismatch with the class id
               // carried by the reference is reported with an "extent/names" origin, because no
               // parent is passed.
               clid = scan(h);

               if (clid != h._pt_getClassId()) {
                  _wrongClassId(h, null, clid);
               }

               ++checked;
               // Masking with 0x7FF prints progress each time checked reaches a multiple of 2048,
               // for example at 2048 and 4096.
               if ((checked & 0x7FF) == 0)
                  progress(checked);

               if (subRefs != null)
                  _addSubRefs(h, stack);
            }
            catch (final NavajoFatalErrorException e) {
               _inputError(makeRef(h), e.getMessage());
            }
            catch (final IOException e) {
               _inputError(makeRef(h), e);
            }
            catch (final RuntimeException e) {
               if (pm.bindingSupport().isNoSuchObject(e)) {
                  // The missing target is reported against its source, and its mark is cleared so
                  // that it is not treated as reached in the leak search and a later reference to
                  // it is reported again.
                  _invalidReference(h, myRef.fromId, myRef.fromClassId);
                  reachable.reset(h);
               }
               else {
                  _runtimeError(makeRef(h), e);
               }
            }
            finally {
               // References queued by a scan that failed part way are discarded here and their
               // copies pooled, so they never carry over into the next object.
               removeSubRefs();
               stackOfStacks.push(subRefs);
               subRefs = null;
            }
         }

         // The popped copy is recycled whether or not it was scanned; error records keep their own
         // copies made by makeRef.
         emptyRefs.push(h);
      }

      stackOfStacks.push(stack);
   }

   /**
    * Marks the run as failed and stores the reason per object for printCorrupted; an equal key
    * replaces the earlier reason.
    */
   private final void _inputError(final Referencable h, final Object exception) {
      foundError = true;
      if (corrupted == null) {
         corrupted = new HashMap();
      }
      corrupted.put(h, exception);
   }

   private final void _invalidReference(final Referencable elem, final int fromId, final int fromClassId) {

      // The source is rebuilt as a reference with a zero high value and the recorded low value and
      // class id, only for printing it and for the listener's id.
      final LookupReference h = new LookupReference(0, fromId, (short) 0, fromClassId);

      buf.beginScope("InvalidReference");
      buf.appendFScope("Reason", "non-existing");
      buf.appendFScope("From-id", h.toString());
      buf.appendFScope("To-id", elem.toString());
      buf.endScope("InvalidReference");

      invalidReferences++;
      if (listener != null) {
         listener.invalidReference(makeId(elem), makeId(h));
      }
   }

   private final void _runtimeError(final Referencable h, final Exception e) {

      foundError = true;
      buf.beginScope("RuntimeError");
      buf.appendFScope("Object", h.toString());
      buf.appendFScope("Reason", e.getMessage());
      buf.appendFScope("Type", e.getClass().toString());
      buf.endScope("RuntimeError");
   }

   private final void _wrongClassId(final Referencable h, final Referencable parent, final int clid) {

      buf.beginScope("WrongClassId");
      buf.appendFScope("From-id", parent != null ? parent.toString() : "extent/names");
      buf.appendFScope("To-id", h.toString());
      buf.appendFScope("Correct", clid);
      buf.endScope("WrongClassId");
   }

   /**
    * Reads the parameters, walks the graph, then writes corrupted objects, unreferenced objects
    * and class statistics into the report. It stores the four counts back into params as strings
    * under the key_ constants and returns the number of unreferenced objects.
    */
   private int check(final Properties params, final RefCheckListener partlistener) {

      final Iterator extents = makeExtentIterator("java.lang.Object");
      int objects = 0;

      odmg = "true".equals(params.get("odmg"));
      // The total reported and used to size the reachable table is the value of the extent
      // iterator's hashCode(); it stays 0 when there is no java.lang.Object extent.
      if (extents != null)
         objects = extents.hashCode();
      reachable = new ObjectTable(objects);

      listener = partlistener;

      output(new StringBuffer("Checking ").append(objects).append(" objects").toString());
      output("Following named objects");

      final String extentNames = params.getProperty("strongExtent");
      final Iterator[] strongExtents;
      if (extentNames != null) {
         final StringTokenizer tk = new StringTokenizer(extentNames, ",");
         int n = tk.countTokens();
         strongExtents = new Iterator[n];

         while (tk.hasMoreTokens()) {
            final String extentName = tk.nextToken();
            // Pre-decrementing n stores the first token in the last slot; an extent that does not
            // exist leaves a null slot, which _check skips.
            strongExtents[--n] = makeExtentIterator(extentName);
            if (strongExtents[n] != null) {
               output(new StringBuffer("Following all ").append(strongExtents[n].hashCode()).append(" ").append(
                  extentName).append(" objects").toString());
            }
            else {
               output(new StringBuffer("Warning: Extent ").append(extentName).append(
                  " does not exist and is ignored.").toString());
            }
         }
      }
      else {
         strongExtents = new Iterator[0];
      }

      final String url = pm.getPersistenceManagerFactory().getConnectionURL();
      final String checkDate = new Date().toString();

      // The report is XML unless the output parameter names another format, and it is printed only
      // when output is set at all.
      buf = new CheckResultBuffer(params.getProperty("output", "xml").equals("xml"), 0);
      // breakOnError is enabled only by the exact value "true", whereas noProgress is enabled by
      // any value.
      if (params.get("breakOnError") != null && params.getProperty("breakOnError").equals("true")) {
         breakOnError = true;
      }

      if (params.get("noProgress") != null) {
         noProgress = true;
      }

      buf.beginScope("DatabaseReferenceCheckResults");
      buf.appendFScope("Database", url);
      buf.appendFScope("CheckDate", checkDate);
      buf.appendFScope("NumberOfObjects", objects);

      final long startTime = System.currentTimeMillis();

      _check(pm.getTransaction().getObjectNames(), strongExtents);

      final long time = System.currentTimeMillis() - startTime;
      final int num_corrupted = printCorrupted();
      int leaks = 0;
      if (extents != null) {
         // The leak search runs only when checked plus corrupted objects differ from the total;
         // otherwise an empty UnreferencedObjects scope is written. The extent iterator has not
         // been advanced before this point, so the search sees every object.
         leaks = printLeaks(extents, (checked + num_corrupted) != objects);
      }
      printStatistics();
      reachable.clear();

      buf.endScope("DatabaseReferenceCheckResults");

      if (params.getProperty("output") != null) {
         xmlOutput.println(buf.toString());
      }

      // With an elapsed time of 0 the double division gives infinity or NaN, which the int cast
      // turns into Integer.MAX_VALUE or 0.
      output(new StringBuffer("\rChecked ").append(checked).append(" objects in ").append(time).append("ms (")
         .append((int) (((double) checked) / time * 1000.0)).append(" obj/sec)").toString());

      params.put(key_numIllegalReferences, String.valueOf(invalidReferences));
      params.put(key_numUnreferencedObjects, String.valueOf(leaks));
      params.put(key_numCorruptedObjects, String.valueOf(num_corrupted));
      params.put(key_numDanglingNames, String.valueOf(this.danglingNames));

      return leaks;
   }

   /**
    * Entries are keyed by the DatabaseClass object; when the caller passes no description, it is
    * looked up from clid and version.
    */
   private final ClassStats getClassStats(final int clid, final int version, DatabaseClass desc) {

      if (desc == null)
         desc = getClassDescription(clid, version);
      final Object key = desc;
      ClassStats ret;

      if ((ret = (ClassStats) statistics.get(key)) == null) {

         ret = new ClassStats(desc, clid, version);
         statistics.put(desc, ret);
      }

      return ret;
   }

   private Object makeId(Referencable ref) {
      return pm.bindingSupport().makeObjectId(ref);
   }

   /**
    * Copies the high value, low value and class id of h into a pooled reference, or into a new one
    * when the pool is empty, so the copy stays valid after h is reused.
    */
   private final LookupReference makeRef(final Referencable h) {

      LookupReference ref = (LookupReference) emptyRefs.pop();
      if (ref != null) {
         ref._pt_assign(h._pt_getHVal(), h._pt_getLVal(), (short) 0);
         ref._pt_setClassId(h._pt_getClassId());
      }
      else {
         ref = new LookupReference(h);
      }

      return ref;
   }

   private void output(final String s) {
      console.println(s);
   }

   private int printCorrupted() {

      int ret = 0;
      if (corrupted != null) {

         buf.beginScope("CorruptedObjects");
         for (final Iterator it = corrupted.keySet().iterator(); it.hasNext();) {
            final Identifiable h = (Identifiable) it.next();
            buf.beginScope("Object", h.toString());
            buf.appendFScope("Reason", corrupted.get(h).toString());
            buf.endScope("Object");
            ++ret;
         }
         buf.endScope("CorruptedObjects");
      }

      return ret;
   }

   /**
    * Reports every object of the full extent whose id was not marked as reached; the listener
    * receives an id made from a fresh copy of each reference.
    */
   private int printLeaks(final Iterator allRefs, final boolean doIt) {

      int ret = 0;
      buf.beginScope("UnreferencedObjects");

      if (doIt) {

         LookupReference h;
         for (h = (LookupReference) allRefs.next(); h != null; h = (LookupReference) allRefs.next()) {

            if (!reachable.testChecked(h)) {
               ++ret;
               buf.appendScope("Object", h.toString());

               if (listener != null) {
                  listener.unreferenced(makeId(new LookupReference(h)));
               }
            }
         }
      }

      buf.endScope("UnreferencedObjects");
      return ret;
   }

   /**
    * Avg uses integer division; numberOfObjects is at least 1, because scannedObject increments it
    * right after creating each entry.
    */
   private void printStatistics() {

      buf.beginScope("ClassStatistics");

      for (final Iterator it = statistics.values().iterator(); it.hasNext();) {

         final ClassStats stats = (ClassStats) it.next();

         buf.beginScope("Class", stats.clid, "version", stats.version);
         buf.appendFScope("Name", stats.desc.getClassMetaData().getName());
         buf.appendFScope("NumberOfObjects", stats.numberOfObjects);
         if (stats.broken > 0)
            buf.appendFScope("NumberOfCorruptedObjects", stats.broken);

         buf.beginScope("UsedSpace");
         buf.appendFScope("Bytes", stats.entireSize);
         buf.appendFScope("Min", stats.min);
         buf.appendFScope("Avg", stats.entireSize / stats.numberOfObjects);
         buf.appendFScope("Max", stats.max);
         buf.endScope("UsedSpace");
         buf.endScope("Class");
      }

      buf.endScope("ClassStatistics");
   }

   private void progress(final int checked) {

      if (!noProgress) {
         console.print(new StringBuffer("\r").append(checked).append("\r").toString());
      }
   }

   /**
    * Drops any queued references into the emptyRefs pool and returns the stack itself to
    * stackOfStacks.
    */
   private final void removeSubRefs() {

      if (subRefs != null) {

         Object ref;
         while ((ref = subRefs.pop()) != null) {

            emptyRefs.push(ref);
         }

         stackOfStacks.push(subRefs);
         subRefs = null;
      }
   }

   public static int runCheck(final PersistenceManager pm, final Properties params, final PrintStream xmloutput,
                              final RefCheckListener listener) {

      return runCheck(pm, params, xmloutput, null, listener);
   }

   /**
    * The transaction is rolled back in finally, so nothing the check touches is committed, even
    * when it throws. Without outputStream, progress and messages go to the default console.
    */
   public static int runCheck(final PersistenceManager pm, final Properties params, final PrintStream xmloutput,
                              final PrintStream outputStream, final RefCheckListener listener) {

      pm.currentTransaction().begin();

      try {
         return new ReferenceCheckTool((LocalPersistenceManager) pm, xmloutput,
            outputStream != null ? Console.get(outputStream) : Console.get()).check(params, listener);
      }
      finally {
         pm.currentTransaction().rollback();
      }
   }

   /**
    * Updates size statistics for every scanned object; for an invalid object it also drops the
    * queued references, so they are not followed.
    */
   protected void scannedObject(final Referencable h, final int length, final boolean valid, final int clid,
                                 final int version, final DatabaseClass desc) {

      final ClassStats stats = getClassStats(clid, version, desc);

      ++stats.numberOfObjects;
      stats.entireSize += length;
      if (stats.min > length)
         stats.min = length;
      if (stats.max < length)
         stats.max = length;

      if (!valid) {
         ++stats.broken;
         removeSubRefs(); // attempt to stop further processing
      }
   }

   /**
    * Queues a copy of every outgoing reference whose target is not yet marked, taking a pooled
    * stack for subRefs on the first one.
    */
   protected void scannedReference(final Referencable h, final LookupReference ref) {

      if (!reachable.testChecked(ref)) {
         // not really a very safe test, but ...
         if (subRefs == null) {
            subRefs = (ObjectStack) stackOfStacks.pop();
            if (subRefs == null) {
               subRefs = new ObjectStack();
            }
         }
         subRefs.push(makeRef(ref));
      }
   }

   /**
    * A reference queued for the walk, together with the low id value and class id of the object it
    * was found in.
    */
   private final class MyReference {

      private LookupReference ref;

      private int fromId;
      private int fromClassId;

      MyReference(final LookupReference ref, final int fromId, final int fromClassId) {

         this.ref = ref;
         this.fromId = fromId;
         this.fromClassId = fromClassId;
      }
   }

   /**
    * Stack made of linked segments of 100 slots each; the outer instance tracks the top segment in
    * tos, and each segment links to the one below it through prev. A null returned from pop or
    * peek means the stack is empty.
    */
   private final class ObjectStack {

      private final Object[] objs = new Object[SIZE];
      private static final int SIZE = 100;

      private int pos;
      private ObjectStack prev;
      /**
       * Set only on the outer instance; segments created by the private constructor leave it null.
       */
      private ObjectStack tos;

      ObjectStack() {

         pos = 0;
         tos = this;
         prev = null;
      }

      private ObjectStack(final ObjectStack prev) {

         pos = 0;
         this.prev = prev;
      }

      private final Object _peek() {

         if (pos > 0)
            return objs[pos - 1];
         return prev != null ? prev._peek() : null;
      }

      private final Object _pop() {

         if (pos > 0) {
            final Object ret = objs[--pos];
            objs[pos] = null;
            return ret;
         }

         return null;
      }

      private final boolean _push(final Object ref) {

         if (pos < SIZE) {
            objs[pos++] = ref;
            return true;
         }
         return false;
      }

      boolean empty() {

         return tos.pos == 0 && tos.prev == null;
      }

      Object peek() {

         return tos._peek();
      }

      /**
       * When the top segment is empty, pop steps down one segment and discards the empty one;
       * lower segments are always full, because new ones are only added when the top is full.
       */
      Object pop() {

         Object ret = tos._pop();
         if (ret == null) {

            final ObjectStack t = tos.prev;
            if (t != null) {
               tos.prev = null;
               tos = t;
               ret = tos._pop();
            }
         }
         return ret;
      }

      /**
       * A full top segment gets a new segment stacked on it, and push retries there.
       */
      void push(final Object ref) {

         while (!tos._push(ref))
            tos = new ObjectStack(tos);
      }
   }

   /**
    * Sparse bitmap over object ids: each Entry covers 1024 consecutive ids, keyed by id >> 10,
    * with one bit per id. For example, id 5000 falls in region 4 at offset 904, which is byte 113,
    * bit 0.
    */
   private final static class ObjectTable {

      private HashMap map;
      private Entry lookupEntry;

      private static final int SHIFT = 10;

      ObjectTable(final int regions) {

         // Addition binds before the shift, so the capacity is (regions + 1) >> 10, e.g. 97 for
         // 100000 objects.
         this.map = new HashMap(regions + 1 >> SHIFT);
         this.lookupEntry = new Entry();
      }

      void clear() {

         map.clear();
      }

      void reset(final Identifiable h) {

         final long id = LookupObjectId.toLong(h);
         lookupEntry.setAddress(id);
         final Entry e = (Entry) map.get(lookupEntry);
         if (e != null)
            e.reset(id);
      }

      /**
       * Reuses lookupEntry as a search key; on a miss, the key itself becomes the new region and a
       * fresh probe replaces it. Returns whether the bit was already set before this call.
       */
      boolean testAndMarkChecked(final Identifiable h) {

         final long id = LookupObjectId.toLong(h);

         lookupEntry.setAddress(id);
         Entry entry = (Entry) map.get(lookupEntry);

         if (entry == null) {
            entry = lookupEntry;
            lookupEntry = new Entry();
            map.put(entry, entry);
         }

         return entry.testAndSet(id);
      }

      boolean testChecked(final Identifiable h) {

         final long id = LookupObjectId.toLong(h);
         lookupEntry.setAddress(id);
         final Entry e = (Entry) map.get(lookupEntry);
         return e == null ? false : e.test(id);
      }

      private final static class Entry {

         long addr = 0;
         /**
          * The subtraction binds before the shift: 1 << 7 gives 128 bytes, that is 1024 bits.
          */
         final byte[] field = new byte[1 << SHIFT - 3];

         /**
          * -0x80 is the byte with only the high bit set.
          */
         private static final byte[] bitmask = new byte[] {
            0x01,
            0x02,
            0x04,
            0x08,
            0x10,
            0x20,
            0x40,
           -0x80};

         public boolean equals(final Object o) {

            return ((Entry) o).addr == addr;
         }

         public int hashCode() {

            return (int) addr;
         }

         void reset(final long id) {

            final int addr = (int) id & (1 << SHIFT) - 1;
            final byte b = field[addr >> 3];

            field[addr >> 3] &= ~bitmask[addr & 0x07];
         }

         void setAddress(final long address) {

            addr = address >> SHIFT;
         }

         boolean test(final long id) {

            final int addr = (int) id & (1 << SHIFT) - 1;
            return (field[addr >> 3] & bitmask[addr & 0x07]) != 0;
         }

         /**
          * Sets the bit and returns whether it was set beforehand.
          */
         boolean testAndSet(final long id) {

            final int addr = (int) id & (1 << SHIFT) - 1;
            byte b = field[addr >> 3];

            field[addr >> 3] = (byte) (b | bitmask[addr & 0x07]);
            b &= bitmask[addr & 0x07];

            return b != 0;
         }
      }
   }

   private static final class ClassStats {

      DatabaseClass desc;
      long entireSize = 0;
      /**
       * min starts at Integer.MAX_VALUE, so the first object's length always replaces it.
       */
      int min = Integer.MAX_VALUE, max = 0;
      int broken = 0;
      int numberOfObjects = 0;

      int version, clid;

      ClassStats(final DatabaseClass desc, final int clid, final int version) {

         this.desc = desc;
         this.clid = clid;
         this.version = version;
      }
   }
}
