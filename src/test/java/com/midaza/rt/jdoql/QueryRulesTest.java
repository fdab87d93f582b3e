/*
 * Checks the parser and evaluator on a candidate collection of objects that are never made
 * persistent, so the PersistenceManager serves only to create queries. open builds the five people
 * once for the whole class, and query gives every query the same import, the variable f and
 * ordering by name, so each expected list is in name order. run and rejected execute those queries
 * with or without parameter values, and each test compares the names that pass a filter.
 */
package com.midaza.rt.jdoql;

import com.midaza.rt.db.StoreAndReadTest;
import com.midaza.rt.jdoql.model.Address;
import com.midaza.rt.jdoql.model.Employee;
import com.midaza.rt.jdoql.model.Person;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The rules of the parser and the evaluator, checked on a candidate collection of objects of the
 * test model that are not persistent: ann (31, Rome, friends bob and carl), bob (40, Paris, no
 * friends), carl (25, Rome, friends eve and dora), the employee dora (35, Rome, salary 5000, no
 * friends) and eve (31, no address, friends null); ann and bob were born at the times 1000 and
 * 2000.
 */
public class QueryRulesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static PersistenceManagerFactory pmf;
    private static PersistenceManager pm;
    private static List people;
    private static Person bob;

    @BeforeClass
    public static void open() {
        pmf = StoreAndReadTest.factory(new File(tmp.getRoot(), "rules.ndb"));
        pm = pmf.getPersistenceManager();
        Address rome = new Address("Rome");
        Person ann = new Person("ann", 31, rome);
        bob = new Person("bob", 40, new Address("Paris"));
        Person carl = new Person("carl", 25, rome);
        Employee dora = new Employee("dora", 35, rome, 5000);
        Person eve = new Person("eve", 31, null);
        eve.setFriends(null);
        ann.setBorn(new Date(1000));
        bob.setBorn(new Date(2000));
        ann.getFriends().add(bob);
        ann.getFriends().add(carl);
        carl.getFriends().add(eve);
        carl.getFriends().add(dora);
        people = Arrays.asList(new Object[] { ann, bob, carl, dora, eve });
    }

    @AfterClass
    public static void close() {
        pm.close();
        pmf.close();
    }

    /**
     * Declaring f in every query means filters use it freely, while a filter that uses f without
     * binding it is rejected later.
     */
    private static Query query(String filter, String parameters) {
        Query q = pm.newQuery(Person.class, people, filter);
        q.declareImports("import java.math.BigInteger");
        q.declareParameters(parameters);
        q.declareVariables("Person f");
        q.setOrdering("name ascending");
        return q;
    }

    /** The names of the people that pass the filter, by name. */
    private static List run(String filter) {
        return QueryJobsTest.names(query(filter, null).execute());
    }

    private static List run(String filter, String parameter, Object value) {
        return QueryJobsTest.names(query(filter, parameter).execute(value));
    }

    private static List names(String... names) {
        return Arrays.asList(names);
    }

    @Test
    public void operatorsTakeJavaPrecedenceAndAssociativity() {
        // && binds tighter than ||, so the filter reads ann or (bob and 40 > 35), giving ann and
        // bob.
        assertEquals(names("ann", "bob"), run("name == \"ann\" || name == \"bob\" && age > 35"));
        assertEquals(names("ann", "bob"), run("name == \"ann\" | name == \"bob\" & age > 35"));
        // > binds before ==, so it compares two booleans: ann true == true, carl false == false
        // pass; bob, dora and eve have age over 30 but names not starting with a.
        assertEquals(names("ann", "carl"), run("age > 30 == name.startsWith(\"a\")"));
        assertEquals(names("ann", "eve"), run("age - 1 * 2 == 29"));
        // Subtraction groups from the left: (31 - 20) - 5 = 6 for ann and eve.
        assertEquals(names("ann", "eve"), run("age - 20 - 5 == 6"));
        // (31 % 10) * 2 = 2 for ann and eve; carl and dora give 10, bob gives 0.
        assertEquals(names("ann", "eve"), run("age % 10 * 2 == 2"));
        // Unary minus binds first: bob gives -80, below -70, while dora gives exactly -70 and
        // fails.
        assertEquals(names("bob"), run("-age * 2 < -70"));
        assertEquals(names("bob", "carl", "dora", "eve"), run("!(name == \"ann\") && age > 0"));
    }

    @Test
    public void navigationThroughNullMakesTheFilterFalseForThatBinding() {
        assertEquals(names("eve"), run("address == null"));
        assertEquals(names("ann", "carl", "dora"), run("address.city == \"Rome\""));
        // Java would throw a NullPointerException for eve: the whole filter is false
        assertEquals(names("bob"), run("!(address.city == \"Rome\")"));
        // eve's null address makes the whole filter false even inside ||; bob passes the right
        // side with age 40 and Paris.
        assertEquals(names("bob"), run("address.city == null || age > 30 && address.city != \"Rome\""));
        // address == null is true for eve, and || does not evaluate the right side, so eve passes
        // here.
        assertEquals(names("bob", "eve"), run("address == null || address.city == \"Paris\""));
        // eve as friend of carl fails, dora qualifies carl all the same
        assertEquals(names("ann", "carl"), run("friends.contains(f) && f.address.city == \"Rome\""));
        // A null parameter matches nothing, neither in an ordering comparison nor in equality with
        // a name.
        assertEquals(names(), run("name < p", "String p", null));
        assertEquals(names(), run("name == p", "String p", null));
    }

    @Test
    public void aNullCollectionIsEmptyAndContainsNothing() {
        // eve's friends list is null and counts as empty; bob and dora have empty lists.
        assertEquals(names("bob", "dora", "eve"), run("friends.isEmpty()"));
        assertEquals(names("ann", "carl"), run("!friends.isEmpty()"));
        assertEquals(names("ann"), run("friends.contains(p)", "Person p", bob));
        assertEquals(names("bob", "carl", "dora", "eve"), run("!friends.contains(p)", "Person p", bob));
    }

    @Test
    public void numbersArePromotedStringsAndDatesCompared() {
        assertEquals(names("ann", "eve"), run("age == 31L"));
        assertEquals(names("ann", "eve"), run("age == 31.0 && age > 30.9f"));
        // int divided by int truncates, 31 / 2 = 15, while dividing by 2.0 on the next line gives
        // 15.5.
        assertEquals(names("ann", "eve"), run("age / 2 == 15"));
        assertEquals(names("ann", "eve"), run("age / 2.0 == 15.5"));
        assertEquals(names("bob"), run("age == p", "long p", Long.valueOf(40)));
        assertEquals(names("ann", "eve"), run("age == p", "java.math.BigDecimal p", new BigDecimal("31.00")));
        // age * 1000 > 34999 keeps bob (40000) and dora (35000); the short name BigInteger
        // resolves through the declared import.
        assertEquals(names("bob", "dora"), run("age * 1000 > p", "BigInteger p", BigInteger.valueOf(34999)));
        assertEquals(names("ann"), run("name + age == \"ann31\""));
        assertEquals(names("ann", "bob"), run("name < \"c\""));
        // Only dora is an Employee, so only she passes the cast and has a salary above 4999.5.
        assertEquals(names("dora"), run("((Employee) this).salary > 4999.5"));
        assertEquals(names("bob"), run("born == d", "java.util.Date d", new Date(2000)));
        // Only ann was born before time 2000; people whose born is null do not pass.
        assertEquals(names("ann"), run("born < d", "java.util.Date d", new Date(2000)));
    }

    @Test
    public void orderingPutsNullFirst() {
        Query q = pm.newQuery(Person.class, people);
        q.setOrdering("address.city ascending, name descending");
        // A null city sorts first, so eve leads, then bob in Paris, then the Rome people by name
        // descending: dora, carl, ann.
        assertEquals(names("eve", "bob", "dora", "carl", "ann"), QueryJobsTest.names(q.execute()));
    }

    /**
     * Any failure, whether from parsing, declaring or binding values, must surface from execution
     * as JDOUserException.
     */
    private static void rejected(Query q, Object... values) {
        try {
            q.executeWithArray(values);
            fail("accepted");
        }
        catch (JDOUserException e) {
            // as the API specifies
        }
    }

    @Test
    public void invalidQueriesThrowJDOUserException() {
        // In order: an incomplete expression, a filter that is not boolean, a string compared with
        // a number, an unknown field, and a variable used without being bound by contains.
        rejected(query("age >", null));
        rejected(query("age + 1", null));
        rejected(query("name < 3", null));
        rejected(query("nosuch == 1", null));
        rejected(query("f.age > 3", null));
        // A parameter declared twice, a value of the wrong type, and a missing value are each
        // rejected.
        rejected(query("age == p", "int p, String p"), Integer.valueOf(1), "x");
        rejected(query("name == p", "String p"), Integer.valueOf(1));
        rejected(query("name == p", "String p"));
        Query q = query(null, null);
        // An ordering without a direction is rejected, and so is one on the variable f.
        q.setOrdering("name");
        rejected(q);
        q.setOrdering("f.name ascending");
        rejected(q);
        q = query("name == p", "String p");
        Map values = new HashMap();
        values.put("p", "ann");
        assertEquals(names("ann"), QueryJobsTest.names(q.executeWithMap(values)));
        // An extra key that names no declared parameter is rejected, even though p still has its
        // value.
        values.put("q", "bob");
        try {
            q.executeWithMap(values);
            fail("a value of no declared parameter accepted");
        }
        catch (JDOUserException e) {
            // the keys must match the declared parameters exactly
        }
    }
}
