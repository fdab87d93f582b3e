/*
 * Checks the kernel adapter's conversions without opening a database, calling TypeConverter,
 * Collection and ExceptionConverter directly and asserting on their results. Dates and times go
 * out and back through the kernel's int-array forms, so each assertion covers both directions
 * together with null. The nullable-pair test reads flat primitive arrays as value and flag pairs.
 * The last test feeds kernel exceptions with given error numbers through a JDOBindingSupport and
 * checks which binding exception comes back.
 */
package com.midaza.rt.db.adapter.poet;

import com.midaza.jdo.Time;
import com.midaza.rt.backend.poet.LibraryException;
import com.midaza.rt.backend.poet.LibraryRuntimeException;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.db.JDOBindingSupport;

import java.util.Arrays;
import java.util.Date;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUserException;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules of the native kernel adapter that the jobs rest on: the kernel's form of dates and
 * times, the pairs of nullable values, and the conversion of kernel errors.
 */
public class PoetRulesTest {
    @Test
    public void datesKeepTheirMillisecondsInUtcAndNullIsZeros() {
        // 1234567 ms is 20 minutes 34.567 seconds after the epoch, so the six ints are year, month
        // counted from 1, day, hour, minute, and seconds times a thousand plus milliseconds, with
        // the last field 34567 keeping the milliseconds and the UTC hour 0.
        int[] d = TypeConverter.dateToPoetDate(new Date(1234567));
        assertEquals("[1970, 1, 1, 0, 20, 34567]", Arrays.toString(d));
        assertEquals(1234567, TypeConverter.poetDateToDate(d).getTime());
        // A null date becomes six zeros, and the next line shows six zeros read back as null, so
        // null survives the round trip.
        assertEquals("[0, 0, 0, 0, 0, 0]", Arrays.toString(TypeConverter.dateToPoetDate(null)));
        assertNull(TypeConverter.poetDateToDate(new int[6]));

        // -86400000 ms is one day before the epoch, so a date before 1970 is checked in the array
        // form beside a null element that must stay null.
        Date[] dates = TypeConverter.poetDateArrayToDateArray(
            TypeConverter.dateArrayToPoetDate(new Date[] { new Date(-86400000L), null }));
        assertEquals(-86400000L, dates[0].getTime());
        assertNull(dates[1]);
    }

    @Test
    public void datesWithoutTimeAndTimesKeepNullApartFromMidnight() {
        com.midaza.jdo.Date day = new com.midaza.jdo.Date(2004, 2, 29);
        assertEquals(day, TypeConverter.poetPtDateToDate(TypeConverter.dateOnlyToPtDate(day)));
        assertNull(TypeConverter.poetPtDateToDate(TypeConverter.dateOnlyToPtDate(null)));

        // Midnight has hour, minute and second all zero, yet it comes back as a Time and not as
        // null, so the kernel's null time must be told apart from it.
        Time midnight = new Time(0, 0, 0);
        assertEquals(midnight, TypeConverter.poetPtTimeToTime(TypeConverter.timeToPtTime(midnight)));
        assertNull(TypeConverter.poetPtTimeToTime(TypeConverter.timeToPtTime(null)));
        Time[] times = TypeConverter.poetTimeArrayToTimeArray(
            TypeConverter.timeArrayToPtTimeArray(new Time[] { null, new Time(23, 59, 58) }));
        assertNull(times[0]);
        assertEquals(new Time(23, 59, 58), times[1]);
    }

    @Test
    public void nullablePairsGiveValuesAndNulls() {
        // The array is read as (value, flag) pairs, and a set flag makes that element null
        // whatever its value: (7,0) gives 7, (0,1) gives null and (0,0) gives 0; booleans
        // (true,true) give null, (false,false) give false; doubles (2.5,0) give 2.5 and (1,1) give
        // null.
        assertEquals("[7, null, 0]", Arrays.toString(Collection.makeArrayOfWrappers(new int[] { 7, 0, 0, 1, 0, 0 })));
        assertEquals("[null, false]",
                     Arrays.toString(Collection.makeArrayOfWrappers(new boolean[] { true, true, false, false })));
        assertEquals("[2.5, null]", Arrays.toString(Collection.makeArrayOfWrappers(new double[] { 2.5, 0, 1, 1 })));
    }

    @Test
    public void kernelErrorsBecomeTheBindingsExceptionsByNumber() {
        // Each kernel error number selects its own binding exception, and some are checked through
        // the BindingSupport predicates rather than by class.
        BindingSupport bs = new JDOBindingSupport();
        assertTrue(ExceptionConverter.convert(new LibraryRuntimeException(-2031, "db"), bs)
                   instanceof JDOBindingSupport.DatabaseNotFoundException);
        assertTrue(bs.isNoSuchObject(ExceptionConverter.convert(new LibraryRuntimeException(-2503, "oid"), bs)));
        assertTrue(ExceptionConverter.convert(new LibraryRuntimeException(-2021, "n"), bs)
                   instanceof JDOBindingSupport.ObjectNameNotUniqueException);
        assertTrue(bs.isLockNotGranted(ExceptionConverter.convert(new LibraryRuntimeException(-4015, "lock"), bs)));
        assertTrue(bs.isDisconnected(ExceptionConverter.convert(new LibraryRuntimeException(-4000, "lost"), bs)));
        // The checked LibraryException with the same number converts the same way as the runtime
        // one.
        assertTrue(bs.isDisconnected(ExceptionConverter.convert(new LibraryException(-4000, "lost"), bs)));
        assertTrue(ExceptionConverter.convert(new LibraryRuntimeException(-4020, "seal"), bs)
                   instanceof JDOOptimisticVerificationException);
        // The prefix, the kernel message and " (error -2510)" are joined into the exception's
        // message, as the next assertion reads it.
        RuntimeException e = ExceptionConverter.convert("In Item.name ", new LibraryRuntimeException(-2510, "class"), bs);
        assertTrue(e instanceof JDOUserException);
        assertTrue(e.getMessage(), e.getMessage().contains("In Item.name class (error -2510)"));
        // A number with no rule of its own falls back to JDODataStoreException.
        assertTrue(ExceptionConverter.convert(new LibraryRuntimeException(-9999, "other"), bs)
                   instanceof JDODataStoreException);
    }
}
