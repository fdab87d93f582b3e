/*
 * Calls the ODMG binding support object directly. One test makes an error with each of its factory
 * methods and checks every result against every classifier; the other drives the store, load,
 * delete and clear callbacks on a dynamic proxy that logs each call and can throw. Both share the
 * binding object taken from current().
 */
package com.midaza.odmg.misc;

import com.midaza.odmg.Constraints;
import com.midaza.rt.db.ConstraintViolation;
import com.midaza.rt.db.NativeErrorInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import javax.jdo.InstanceCallbacks;
import javax.jdo.spi.PersistenceCapable;

import org.junit.Test;
import org.odmg.ODMGRuntimeException;

import static org.junit.Assert.*;

/**
 * The exception mapping table of the ODMG binding and its callbacks, called as the runtime calls
 * them. Nothing here enables the binding, so the other tests of the JVM keep the JDO binding.
 */
public class ODMGBindingSupportTest {
    /**
     * The same object ODMGApplication compares with BindingSupport after enabling.
     */
    private final ODMGBindingSupport b = ODMGBindingSupport.current();

    /**
     * Each error the runtime makes through the binding is an org.odmg runtime exception, and the
     * binding's own classifiers recognise exactly the ones of their kind: the runtime decides on
     * them (a lock that is not granted is retried, a missing object is skipped...).
     */
    @Test
    public void eachErrorIsAnOdmgExceptionThatOnlyItsClassifierRecognises() {
        // One native error info and one cause serve every factory call that takes them; their
        // values play no part in the checks.
        NativeErrorInfo ni = new NativeErrorInfo(1, "s", "d", null);
        Exception cause = new Exception("cause");
        // Keys are factory names, with a suffix after a space for overloads; the loop keeps only
        // the part before the space, so "queryException ni" and "queryException cause" are both
        // judged as queryException, and insertion order keeps the report stable.
        Map<String, RuntimeException> made = new LinkedHashMap<>();
        made.put("databaseNotFound", b.databaseNotFound("db"));
        made.put("databaseNotFound ni", b.databaseNotFound("db", ni));
        made.put("disconnected", b.disconnected(null, "x", cause));
        made.put("disconnected ni", b.disconnected(null, "x", cause, ni));
        made.put("duplicateKey", b.duplicateKey("x", "key", "idx", cause));
        made.put("duplicateKey ni", b.duplicateKey(null, "x", "key", "idx", cause, ni));
        made.put("lockNotGranted", b.lockNotGranted("x"));
        made.put("lockNotGranted ni", b.lockNotGranted(null, "x", ni));
        made.put("noAccess", b.noAccess("x", cause));
        made.put("noAccess ni", b.noAccess("x", cause, ni));
        made.put("noSuchObject", b.noSuchObject("x", cause));
        made.put("noSuchObject ni", b.noSuchObject("x", cause, ni));
        made.put("objectNameNotFound", b.objectNameNotFound("name"));
        made.put("objectNameNotUnique", b.objectNameNotUnique("name"));
        made.put("objectNotPersistent", b.objectNotPersistent("text"));
        made.put("operationCancel", b.operationCancel("x"));
        made.put("queryException", b.queryException("x"));
        made.put("queryException ni", b.queryException("x", ni));
        made.put("queryException cause", b.queryException("x", (Throwable) cause));
        made.put("runtimeParse", b.runtimeParse("x", "query", 3));
        made.put("transactionConflict", b.transactionConflict("obj"));
        made.put("noActiveTransaction", b.noActiveTransaction());
        made.put("inactiveTransaction", b.inactiveTransaction("x", "y"));
        made.put("pmIsClosed", b.pmIsClosed());
        made.put("typeMismatch", b.typeMismatch("x", cause));
        made.put("typeMismatch ni", b.typeMismatch("x", cause, ni));
        made.put("runtime", b.runtime("x", cause, ni));
        made.put("canRetryRuntime", b.canRetryRuntime("x", cause));
        made.put("internal", b.internal("x", null));
        made.put("fatalDataStore", b.fatalDataStore("x", cause));
        made.put("fatalErrorException", b.fatalErrorException("x", cause, new Properties()));
        made.put("unsupported", b.unsupported("x"));
        made.put("warning", b.warning("x", ni));
        made.put("transactionAborted", b.transactionAborted());
        made.put("transactionNested", b.transactionNested());
        made.put("databaseClosed", b.databaseClosed("x"));
        made.put("optimisticVerification", b.optimisticVerification("x", new ArrayList()));
        made.put("optimisticVerification ni", b.optimisticVerification("x", false, ni, null));
        made.put("dbAlreadyExists", b.dbAlreadyExists("x", cause));
        made.put("databaseWriteProtected", b.databaseWriteProtected("x", cause));

        // Keys match factory names except operationCancel, tested by isProgressCancel, and
        // transactionNotInProgress, which no factory is named after.
        Map<String, Predicate<RuntimeException>> classifiers = new LinkedHashMap<>();
        classifiers.put("databaseNotFound", b::isDatabaseNotFound);
        classifiers.put("disconnected", b::isDisconnected);
        classifiers.put("duplicateKey", b::isDuplicateKey);
        classifiers.put("lockNotGranted", b::isLockNotGranted);
        classifiers.put("noAccess", b::isNoAccess);
        classifiers.put("noSuchObject", b::isNoSuchObject);
        classifiers.put("objectNameNotFound", b::isObjectNameNotFound);
        classifiers.put("objectNameNotUnique", b::isObjectNameNotUnique);
        classifiers.put("objectNotPersistent", b::isObjectNotPersistent);
        classifiers.put("operationCancel", b::isProgressCancel);
        classifiers.put("queryException", b::isQueryException);
        classifiers.put("runtimeParse", b::isRuntimeParse);
        classifiers.put("transactionConflict", b::isTransactionConflict);
        classifiers.put("typeMismatch", b::isTypeMismatch);
        classifiers.put("transactionNotInProgress", b::isTransactionNotInProgress);
        // These three factories make the not-in-progress error, so isTransactionNotInProgress must
        // accept exactly them.
        List<String> notInProgress = Arrays.asList("noActiveTransaction", "inactiveTransaction", "pmIsClosed");

        // Mismatches are collected rather than asserted one by one, so one run reports every one
        // of them.
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, RuntimeException> m : made.entrySet()) {
            if (!(m.getValue() instanceof ODMGRuntimeException))
                wrong.add(m.getKey() + " made " + m.getValue().getClass().getName());
            String factory = m.getKey().split(" ")[0];
            for (Map.Entry<String, Predicate<RuntimeException>> c : classifiers.entrySet()) {
                // Worked case: for "noAccess ni" the factory is noAccess; only the noAccess
                // classifier expects true, and transactionNotInProgress expects false since
                // noAccess is not in its list. Factories with no classifier, such as runtime or
                // warning, must be refused by all fifteen.
                boolean expected = c.getKey().equals("transactionNotInProgress")
                    ? notInProgress.contains(factory) : c.getKey().equals(factory);
                // "misses" means a classifier refused its own kind, "takes" that it accepted
                // another kind.
                if (c.getValue().test(m.getValue()) != expected)
                    wrong.add(c.getKey() + (expected ? " misses " : " takes ") + m.getKey());
            }
        }
        // Comparing with an empty list shows every collected mismatch in the failure message.
        assertEquals(new ArrayList<String>(), wrong);
    }

    /**
     * An object with both kinds of callbacks, which logs each call. A runtime exception is thrown
     * by the JDO callbacks that run before an operation, any other one by preWrite and preDelete.
     */
    private static PersistenceCapable object(List<String> log, Object toThrow) {
        // The proxy implements the persistence-capable, JDO callback and ODMG constraint
        // interfaces at once, so the binding finds both kinds of callback on one object; every
        // call returns null, and the callbacks exercised are void.
        return (PersistenceCapable) Proxy.newProxyInstance(ODMGBindingSupportTest.class.getClassLoader(),
            new Class[] { PersistenceCapable.class, InstanceCallbacks.class, Constraints.class },
            (proxy, method, args) -> {
                log.add(method.getName());
                // The name decides who throws: a runtime exception goes to methods starting with
                // jdoPre, any other exception to methods starting with pre, such as preWrite and
                // preDelete, which jdoPreStore does not match.
                if (toThrow != null && method.getName().startsWith(toThrow instanceof RuntimeException ? "jdoPre" : "pre"))
                    throw (Exception) toThrow;
                return null;
            });
    }

    /**
     * The JDO callback runs before the ODMG one; a ConstraintViolation of the ODMG callback is
     * handed to the runtime with its reason, and an exception of the JDO callback stops the ODMG
     * one.
     */
    @Test
    public void callbacksRunJdoFirstAndHandOnTheViolation() throws Exception {
        List<String> log = new ArrayList<>();
        PersistenceCapable pc = object(log, null);
        // Each binding callback is expected to call the JDO callback, then the ODMG one; preClear
        // has no ODMG call in the expected log.
        b.preStore(pc);
        b.postLoad(pc);
        b.preDelete(pc);
        b.preClear(pc);
        assertEquals(Arrays.asList("jdoPreStore", "preWrite", "jdoPostLoad", "postRead", "jdoPreDelete", "preDelete", "jdoPreClear"), log);

        Exception reason = new IllegalStateException("refused");
        // The log keeps growing from here and is only checked again after the clear below.
        pc = object(log, new com.midaza.odmg.ConstraintViolation(reason));
        try {
            b.preStore(pc);
            fail("preWrite refused");
        } catch (ConstraintViolation v) {
            // The proxy throws the ODMG ConstraintViolation; the binding must hand on the
            // runtime's ConstraintViolation from com.midaza.rt.db with the same reason object.
            assertSame(reason, v.getReason());
        }
        try {
            b.preDelete(pc);
            fail("preDelete refused");
        } catch (ConstraintViolation v) {
            assertSame(reason, v.getReason());
        }

        log.clear();
        // A runtime exception now, so only the jdoPre methods throw.
        pc = object(log, new IllegalStateException("jdo"));
        try {
            b.preDelete(pc);
            fail("jdoPreDelete threw");
        } catch (IllegalStateException e) {
            // A log of just jdoPreDelete shows preDelete was never reached.
            assertEquals(Arrays.asList("jdoPreDelete"), log);
        }
    }
}
