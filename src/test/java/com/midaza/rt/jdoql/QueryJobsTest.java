/*
 * Runs JDOQL queries through the standard Query API against a database that is filled once and
 * reopened before each test. open stores the five people on its first call, then opens a fresh
 * factory and begins a transaction, and close rolls that transaction back, so changes one test
 * makes never reach the next. names turns a result into names in result order, and person looks up
 * one stored person by name for use as a candidate or to change.
 */
package com.midaza.rt.jdoql;

import com.midaza.rt.db.StoreAndReadTest;
import com.midaza.rt.jdoql.model.Address;
import com.midaza.rt.jdoql.model.Employee;
import com.midaza.rt.jdoql.model.Person;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The jobs of JDOQL through PersistenceManager.newQuery on a j2 database of enhanced objects.
 * The database holds ann (31, Rome, friends bob and carl), bob (40, Paris), carl (25, Rome,
 * friend dora), the employee dora (35, Rome, salary 5000) and eve (31, no address).
 */
public class QueryJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static, so it stays set across tests; its being null marks the first test, which is the only
     * one that fills the database.
     */
    private static File db;
    private PersistenceManagerFactory pmf;
    private PersistenceManager pm;

    @Before
    public void open() {
        assertTrue("the build enhances the test model", PersistenceCapable.class.isAssignableFrom(Person.class));
        // ann, carl and dora share one Address object, and dora is an Employee, which the subclass
        // tests rely on.
        if (db == null) {
            db = new File(tmp.getRoot(), "people.ndb");
            pmf = StoreAndReadTest.factory(db);
            pm = pmf.getPersistenceManager();
            pm.currentTransaction().begin();
            Address rome = new Address("Rome");
            Person ann = new Person("ann", 31, rome);
            Person bob = new Person("bob", 40, new Address("Paris"));
            Person carl = new Person("carl", 25, rome);
            Employee dora = new Employee("dora", 35, rome, 5000);
            Person eve = new Person("eve", 31, null);
            ann.getFriends().add(bob);
            ann.getFriends().add(carl);
            carl.getFriends().add(dora);
            pm.makePersistentAll(new Object[] { ann, bob, carl, dora, eve });
            pm.currentTransaction().commit();
            pm.close();
            pmf.close();
        }
        // every test reads what an earlier factory stored
        pmf = StoreAndReadTest.factory(db);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
    }

    @After
    public void close() {
        // Tests that change or delete objects leave the transaction active; rolling it back keeps
        // the stored data the same for later tests.
        if (pm.currentTransaction().isActive())
            pm.currentTransaction().rollback();
        pm.close();
        pmf.close();
    }

    /**
     * Every element must be a Person, or the cast throws ClassCastException.
     */
    static List names(Object result) {
        List names = new ArrayList();
        for (Iterator it = ((Collection) result).iterator(); it.hasNext();)
            names.add(((Person) it.next()).getName());
        return names;
    }

    /**
     * Returns the first match; with no person of that name, next throws NoSuchElementException.
     */
    private Person person(String name) {
        Query q = pm.newQuery(Person.class, "name == n");
        q.declareParameters("String n");
        return (Person) ((Collection) q.execute(name)).iterator().next();
    }

    @Test
    public void filterOnStringAndIntWithParameterAndOrdering() {
        Query q = pm.newQuery(Person.class, "age >= minAge && name != \"bob\"");
        q.declareParameters("int minAge");
        q.setOrdering("age ascending, name descending");
        // age >= 30 without bob leaves ann 31, dora 35 and eve 31; ordering by age then name
        // descending puts eve before ann, giving eve, ann, dora.
        assertEquals(Arrays.asList("eve", "ann", "dora"), names(q.execute(Integer.valueOf(30))));
    }

    @Test
    public void navigationThroughReferenceAndVariableBoundByContains() {
        Query q = pm.newQuery(Person.class, "address.city == c");
        q.declareParameters("String c");
        q.setOrdering("name ascending");
        assertEquals(Arrays.asList("ann", "carl", "dora"), names(q.execute("Rome")));

        q = pm.newQuery(Person.class, "friends.contains(f) && f.address.city == c");
        q.declareParameters("String c");
        q.declareVariables("Person f");
        q.setOrdering("name ascending");
        // With Paris only bob matches, and he is ann's friend; with Rome, ann qualifies through
        // carl and carl through dora, so a person passes when any friend binds f.
        assertEquals(Arrays.asList("ann"), names(q.execute("Paris")));
        assertEquals(Arrays.asList("ann", "carl"), names(q.execute("Rome")));
    }

    @Test
    public void candidateCollectionAndExtentWithSubclasses() {
        List candidates = Arrays.asList(new Object[] { person("bob"), person("eve"), person("carl") });
        Query q = pm.newQuery(Person.class, candidates, "age > 30");
        // No ordering is set, so the result keeps the order of the candidates: bob 40 and eve 31
        // pass, carl 25 does not.
        assertEquals(Arrays.asList("bob", "eve"), names(q.execute()));

        Extent all = pm.getExtent(Person.class, true);
        q = pm.newQuery(all, "age > 32");
        q.setOrdering("age descending");
        // With subclasses the extent includes the Employee dora (35) next to bob (40); without
        // them, on the next query, only bob remains.
        assertEquals(Arrays.asList("bob", "dora"), names(q.execute()));

        q = pm.newQuery(pm.getExtent(Person.class, false), "age > 32");
        assertEquals(Arrays.asList("bob"), names(q.execute()));

        q = pm.newQuery(Employee.class, "salary > 1000");
        assertEquals(Arrays.asList("dora"), names(q.execute()));
    }

    @Test
    public void uncommittedChangesAndInsertsAreSeenWithoutIgnoreCache() {
        person("bob").setAge(20);
        pm.makePersistent(new Person("fred", 22, null));
        Query q = pm.newQuery(Person.class, "age < 24");
        q.setIgnoreCache(false);
        q.setOrdering("name ascending");
        // ignoreCache false makes the query see bob's age of 20 and the inserted fred (22) before
        // any commit.
        assertEquals(Arrays.asList("bob", "fred"), names(q.execute()));
        pm.deletePersistent(person("carl"));
        q = pm.newQuery(Person.class, "age < 30");
        q.setIgnoreCache(false);
        q.setOrdering("name ascending");
        // carl (25) would pass age < 30, but his deletion in this transaction removes him from the
        // result.
        assertEquals(Arrays.asList("bob", "fred"), names(q.execute()));
    }

    @Test
    public void syntaxErrorAndUndeclaredParameterFailBeforeExecution() {
        Query q = pm.newQuery(Person.class, "age >= && name == \"ann\"");
        try {
            q.compile();
            fail("syntax error accepted");
        }
        catch (JDOUserException e) {
            // Position 7 is the zero-based offset of "&&" in "age >= && ...", where the missing
            // operand is found; compile reports it before any execution.
            assertTrue(e.getMessage(), e.getMessage().indexOf("position 7") >= 0);
        }
        q = pm.newQuery(Person.class, "age >= minimum");
        try {
            q.compile();
            fail("undeclared parameter accepted");
        }
        catch (JDOUserException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("minimum") >= 0);
        }
    }

    @Test
    public void everyFormOfNewQuery() {
        Query q = pm.newQuery();
        q.setClass(Person.class);
        q.setFilter("name.startsWith(\"c\")");
        assertEquals(Arrays.asList("carl"), names(q.execute()));
        q = pm.newQuery(Person.class);
        q.setFilter("name.endsWith(\"a\")");
        assertEquals(Arrays.asList("dora"), names(q.execute()));
        // Among the candidates ann and dora only dora is an Employee, so the candidate class
        // filters the collection.
        q = pm.newQuery(Employee.class, Arrays.asList(new Object[] { person("ann"), person("dora") }));
        assertEquals(Arrays.asList("dora"), names(q.execute()));
        q = pm.newQuery(pm.getExtent(Employee.class, true));
        assertEquals(Arrays.asList("dora"), names(q.execute()));

        Query compiled = pm.newQuery(Person.class, "age == a");
        compiled.declareParameters("int a");
        compiled.setOrdering("name descending");
        compiled.compile();
        // Each copy takes over the compiled query's filter, parameter and descending order,
        // whether made directly or with either of the two language names; eve and ann are the two
        // people aged 31.
        assertEquals(Arrays.asList("eve", "ann"), names(pm.newQuery(compiled).execute(Integer.valueOf(31))));
        assertEquals(Arrays.asList("eve", "ann"),
                     names(pm.newQuery("javax.jdo.query.JDOQL", compiled).execute(Integer.valueOf(31))));
        assertEquals(Arrays.asList("eve", "ann"), names(pm.newQuery("jdoql", compiled).execute(Integer.valueOf(31))));
    }
}
