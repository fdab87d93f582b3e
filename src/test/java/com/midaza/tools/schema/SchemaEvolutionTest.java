/*
 * Runs one schema URL through three registrations of Item and its subclass Special, whose
 * registration results are collected by name and checked one after another. The first call creates
 * the schema with Item holding only name, the second reopens it unchanged, and the third adds
 * count to Item and a transient Note. A listener fills the shared results map, which assertResult
 * reads for the result code and the layout and structure flags. The order matters, since each
 * register call works on the schema the previous one left. The test ends by reopening the schema
 * to read Item's current and earlier class versions.
 */
package com.midaza.tools.schema;

import com.midaza.tools.schema.util.WorkingDirectory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Registering types in a schema of the dictionary (on the schema library stand-in): each type is
 * reported new, same or changed, with what changed, and a changed persistent class keeps its
 * older version.
 */
public class SchemaEvolutionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The last result reported for each type name. */
    private final Map<String, MetaTypeRegistrationResult> results = new HashMap<>();

    @Before
    public void workInTheFolder() throws SchemaException {
        // Points the working directory named poet at the folder JUnit makes new for each test,
        // before any schema is created or opened.
        new WorkingDirectory("poet").set(tmp.getRoot().getAbsolutePath());
    }

    /** Registers Item (name, and count when counted) and Special extends Item, plus the extra types. */
    private void register(boolean create, boolean counted, MetaType... extra) throws SchemaException {
        // Every call uses the same URL, so the open calls reach the schema that the first call
        // created.
        Schema schema = new Schema("poet://LOCAL/evolution");
        if (create)
            schema.create(2, false);
        else
            schema.open(2);
        // A new listener is added on each call, but all of them write into the one map, so each
        // put replaces a type's earlier entry. A type left out of a later call keeps its older
        // result.
        schema.addMetaTypeRegistrationResultListener((s, type, result) -> results.put(type.getLogicalTypeName(), result));
        try {
            schema.beginModify();
            MetaBaseType string = new MetaBaseType(12), integer = new MetaBaseType(8);
            MetaPersistentClass item = new MetaPersistentClass("Item", 0, 0);
            item.addMetaMember(new MetaBaseTypeMember(string, "name"));
            if (counted)
                item.addMetaMember(new MetaBaseTypeMember(integer, "count"));
            MetaPersistentClass special = new MetaPersistentClass("Special", 0, 0);
            special.setBaseClass(item, true);
            // Special goes in ahead of its base Item, and link runs only once every type, extras
            // included, has been added.
            for (MetaType type : new MetaType[] { string, integer, special, item })
                schema.addMetaType(type);
            for (MetaType type : extra)
                schema.addMetaType(type);
            schema.link();
            schema.endModify();
        } finally {
            // The finally block closes the schema even when modifying or linking throws, so the
            // next register call can open it again.
            schema.close();
        }
    }

    private void assertResult(String type, int result, boolean layout, boolean structure) {
        // If the listener never reported a type, r is null and the first assertEquals throws
        // NullPointerException instead of failing with a message.
        MetaTypeRegistrationResult r = results.get(type);
        assertEquals(type, result, r.getRegistrationResult());
        assertEquals(type, layout, r.memoryLayoutChanged());
        // Memory and disk layout are checked against the same expected flag, so the test cannot
        // tell them apart.
        assertEquals(type, layout, r.diskLayoutChanged());
        assertEquals(type, structure, r.structureChanged());
    }

    @Test
    public void typesAreNewThenTheSameThenChanged() throws SchemaException {
        register(true, false);
        assertResult("Item", MetaTypeRegistrationResult.RESULT_NEW_METATYPE, false, false);
        assertResult("Special", MetaTypeRegistrationResult.RESULT_NEW_METATYPE, false, false);
        // base types never reach the dictionary
        assertResult("PtString", MetaTypeRegistrationResult.RESULT_SAME_AS_OLD_VERSION, false, false);

        register(false, false);
        assertResult("Item", MetaTypeRegistrationResult.RESULT_SAME_AS_OLD_VERSION, false, false);
        assertResult("Special", MetaTypeRegistrationResult.RESULT_SAME_AS_OLD_VERSION, false, false);

        // Passing counted as true gives Item a second member, count, which is the change the
        // following asserts expect.
        register(false, true, new MetaTransientClass("Note"));
        assertResult("Item", MetaTypeRegistrationResult.RESULT_CHANGED_OLD_VERSION, true, true);
        // Special's own members are as they were, but its layout takes in Item's
        assertResult("Special", MetaTypeRegistrationResult.RESULT_CHANGED_OLD_VERSION, true, false);
        assertResult("Note", MetaTypeRegistrationResult.RESULT_NEW_METATYPE, false, false);

        Schema schema = new Schema("poet://LOCAL/evolution");
        schema.open(1);
        try {
            MetaPersistentClass item = (MetaPersistentClass) schema.getMetaType("Item");
            // After one change, Item is at version 2 with name and count. Version 1, fetched by
            // class id, still has only name, and asking for version 3 gives null.
            assertEquals(2, item.getClassVersion());
            assertEquals(2, Collections.list(item.getMetaMembers()).size());
            MetaPersistentClass first = schema.getMetaPersistentClass(item.getClassId(), 1);
            assertEquals("Item", first.getClassName());
            assertEquals(1, Collections.list(first.getMetaMembers()).size());
            assertNull(schema.getMetaPersistentClass(item.getClassId(), 3));
        } finally {
            schema.close();
        }
    }
}
