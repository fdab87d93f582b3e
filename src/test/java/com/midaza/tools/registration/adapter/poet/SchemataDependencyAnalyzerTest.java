/*
 * Builds schemata on disk in a temporary working directory, fills them with persistent classes
 * linked by base-class relations, and passes them to SchemataDependencyAnalyzer to check its sort
 * order and cycle detection. The schema helper creates each schema, opens it for modification and
 * records it, and every recorded schema is closed after each test.
 */
package com.midaza.tools.registration.adapter.poet;

import com.midaza.tools.schema.MetaPersistentClass;
import com.midaza.tools.schema.Schema;
import com.midaza.tools.schema.SchemaException;
import com.midaza.tools.schema.util.WorkingDirectory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The order in which registration links its schemata: each after the schemata whose classes its
 * classes extend; schemata that use each other are left out.
 */
public class SchemataDependencyAnalyzerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Schema> schemata = new ArrayList<>();

    @Before
    public void workInTheFolder() throws SchemaException {
        // Must run before any Schema is created so the local URLs resolve inside tmp.
        new WorkingDirectory("poet").set(tmp.getRoot().getAbsolutePath());
    }

    @After
    public void close() throws SchemaException {
        // Runs after each test, failed or not, and closes every schema the test opened.
        for (Schema s : schemata)
            s.close();
    }

    private RegistrySchemaInformations schema(String name) throws SchemaException {
        Schema schema = new Schema("poet://LOCAL/" + name);
        schema.create(2, false);
        schemata.add(schema);
        // Opened for modification before classes are added to it.
        schema.beginModify();
        return new RegistrySchemaInformations(schema, name);
    }

    /** Adds class name to the schema of info, derived from base if that is not null. */
    private static MetaPersistentClass add(RegistrySchemaInformations info, String name, MetaPersistentClass base)
        throws SchemaException {
        MetaPersistentClass c = new MetaPersistentClass(name, 0, 0);
        if (base != null)
            c.setBaseClass(base, true);
        info.getSchema().addMetaType(c);
        return c;
    }

    @Test
    public void usedSchemataComeFirstAndACycleIsFound() throws SchemaException {
        RegistrySchemaInformations app = schema("app"), lib = schema("lib"), base = schema("base");
        // base holds Root, lib's Part extends Root, app's Order extends Part and app's Line
        // extends Root, so lib needs base and app needs both.
        MetaPersistentClass root = add(base, "Root", null);
        MetaPersistentClass part = add(lib, "Part", root);
        add(app, "Order", part);
        add(app, "Line", root);
        SchemataDependencyAnalyzer analyzer = new SchemataDependencyAnalyzer(Arrays.asList(app, lib, base).iterator());
        assertFalse(analyzer.foundCyclicDependencies());
        // The input order app, lib, base comes out reversed, with each schema after those its
        // classes extend.
        assertEquals(Arrays.asList(base, lib, app), Collections.list(analyzer.getSchemaInfosSortedByDependencies()));

        RegistrySchemaInformations one = schema("one"), two = schema("two");
        MetaPersistentClass a = add(one, "A", null);
        MetaPersistentClass b = add(two, "B", a);
        // C in one extends B in two, which extends A in one, so one and two depend on each other.
        add(one, "C", b);
        analyzer = new SchemataDependencyAnalyzer(Arrays.asList(base, one, two).iterator());
        assertTrue(analyzer.foundCyclicDependencies());
        // base has no dependencies and is the only schema sorted; one and two are reported as
        // unresolved, in input order.
        assertEquals(Arrays.asList(base), Collections.list(analyzer.getSchemaInfosSortedByDependencies()));
        assertEquals(Arrays.asList(one, two), Collections.list(analyzer.getUnresolvedSchemaInfos()));
    }
}
