/*
 * Drives one toolkit instance inside the test JVM through its own menus, actions, windows and
 * dialogs. The tests cover browsing, database checks and info, the options editor, the HTML
 * viewer, help, about and the deployment tool. startToolkit reaches the private Main$ArgListener
 * by reflection, calls initialize once and keeps newArguments. From then on, every test opens
 * databases and editors by handing command-line arguments to the same running Main. The listener,
 * main, db and the redirected user.home are static and last for the whole class, so a test can
 * meet browsers and windows that earlier tests left. Swing access goes through onEdt, and waiting
 * goes through waitUntil and dialog.
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.product.Product;
import com.midaza.tools.browser.classtree.ClassTree;
import com.midaza.tools.browser.collectiontable.CollectionTable;
import com.midaza.tools.browser.common.ObjectView;
import com.midaza.tools.browser.objecttree.AbstractNode;
import com.midaza.tools.browser.objecttree.ObjectTree;
import com.midaza.tools.misc.gui.HTMLViewer;
import com.midaza.tools.optionseditor.classmodel.ClassHierarchyModel;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.util.app.SystemExitException;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import static com.midaza.tools.dbtoolkit.ToolkitTestSupport.*;
import static org.junit.Assert.*;

/**
 * The database toolkit's jobs, run as a user runs them in one toolkit: the toolkit is started as
 * its main starts it (the single-instance listener's initialize and newArguments), and the tests
 * use its menus, actions, windows and dialogs.
 */
public class ToolkitJobsTest {
    /**
     * A class-wide folder that holds the home directory and the databases for all tests, living as
     * long as the toolkit started once for the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** A test that waits in vain for a window fails instead of holding up the build. */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * The user.home from before the class started, restored in stopToolkit; it stays null when the
     * display assumption skipped startup.
     */
    private static String userHome;
    /**
     * The Main$ArgListener instance on which newArguments is invoked for every test's arguments.
     */
    private static Object listener;
    /**
     * ArgListener's newArguments(String[]) method, made accessible once and then reused.
     */
    private static Method newArguments;
    /**
     * Main.theApp as it stands after initialize; stopToolkit uses null to see that startup never
     * ran.
     */
    private static Main main;
    /**
     * The shared parts database that most browsing tests open; its class tree shows Part [6].
     */
    private static File db;

    @BeforeClass
    public static void startToolkit() throws Exception {
        Assume.assumeFalse("the toolkit needs a display", GraphicsEnvironment.isHeadless());
        userHome = System.getProperty("user.home");
        // the toolkit keeps its workspace and history in the user's directory (a ptj run in this
        // JVM may have loaded the toolkit's main class before, which then keeps the user's own)
        File home = tmp.newFolder("home");
        System.setProperty("user.home", home.getPath());
        new File(home, ".j2").mkdir();
        db = fill(new File(tmp.getRoot(), "parts.j2"));
        // ArgListener is reached by its binary name as a nested class of Main, through a
        // no-argument constructor made accessible.
        Class<?> c = Class.forName(Main.class.getName() + "$ArgListener");
        Constructor<?> k = c.getDeclaredConstructor();
        k.setAccessible(true);
        listener = k.newInstance();
        Method initialize = c.getMethod("initialize");
        initialize.setAccessible(true);
        newArguments = c.getMethod("newArguments", String[].class);
        newArguments.setAccessible(true);
        // initialize runs once for the whole class, and only after it is Main.theApp read into
        // main.
        initialize.invoke(listener);
        main = Main.theApp;
    }

    @AfterClass
    public static void stopToolkit() throws Exception {
        if (main != null) {
            // Every window the tests left open is disposed.
            onEdt(() -> {
                for (Window w : Window.getWindows())
                    w.dispose();
            });
            // the toolkit runs the embedded engine's transactions side by side; other tests don't
            Product.get().parallel = false;
        }
        if (userHome != null)
            System.setProperty("user.home", userHome);
    }

    private static void arguments(String... args) throws Exception {
        // The cast to Object passes args as the single String[] parameter; without it, varargs
        // invoke would spread the array into separate arguments.
        newArguments.invoke(listener, (Object) args);
    }

    private static BrowserMain browse(File file) throws Exception {
        // Returns the browser that these arguments made current; opening the same file again
        // returns the same browser.
        arguments("-browse", "-db", file.getPath());
        return (BrowserMain) main.currentMainComponent();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The rows of a tree as the user reads them, after expanding all. */
    private static List<String> rows(JTree tree) throws Exception {
        return onEdt(() -> {
            // getRowCount grows as rows expand, so the loop also reaches and expands the children
            // it has just uncovered.
            for (int i = 0; i < tree.getRowCount(); i++)
                tree.expandRow(i);
            List<String> rows = new ArrayList<String>();
            for (int i = 0; i < tree.getRowCount(); i++) {
                Object node = tree.getPathForRow(i).getLastPathComponent();
                // Each row is read from the renderer as drawn, not from the node's toString; the
                // cast fails with ClassCastException if the renderer isn't a JLabel.
                Component c = tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, false, false, i, false);
                rows.add(((JLabel) c).getText());
            }
            return rows;
        });
    }

    private static void select(JTree tree, String rowText) throws Exception {
        // rows expands the whole tree first, so the index matches the expanded tree that
        // setSelectionRow then acts on.
        int row = rows(tree).indexOf(rowText);
        assertTrue(rowText + " in " + rows(tree), row >= 0);
        onEdt(() -> tree.setSelectionRow(row));
    }

    /**
     * Collects the values of the column whose header equals name; if several headers match, the
     * last one wins.
     */
    private static List<Object> column(JTable table, String name) throws Exception {
        return onEdt(() -> {
            List<Object> values = new ArrayList<Object>();
            int col = -1;
            for (int i = 0; i < table.getColumnCount(); i++)
                if (table.getColumnName(i).equals(name))
                    col = i;
            for (int r = 0; r < table.getRowCount(); r++)
                values.add(table.getValueAt(r, col));
            return values;
        });
    }

    /**
     * A MOUSE_CLICKED event two pixels inside the header cell, sent straight to the header, acts
     * as the user's click; getColumnIndex throws IllegalArgumentException if no column has that
     * identifier.
     */
    private static void clickHeader(JTable table, String name) throws Exception {
        onEdt(() -> {
            int col = table.getColumnModel().getColumnIndex(name);
            Rectangle r = table.getTableHeader().getHeaderRect(col);
            table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, r.x + 2, r.y + 2, 1, false));
        });
    }

    /** The field values that the object view shows, as "field=value". */
    private static List<String> objectView(BrowserMain bm) throws Exception {
        // Reads the showing two-column table whose second header is Value, and returns null when
        // no such table shows.
        ObjectView view = find(bm, ObjectView.class).get(0);
        return onEdt(() -> {
            for (JTable t : find(view, JTable.class))
                if (t.isShowing() && t.getColumnCount() == 2 && "Value".equals(t.getColumnName(1))) {
                    List<String> rows = new ArrayList<String>();
                    for (int r = 0; r < t.getRowCount(); r++)
                        rows.add(t.getValueAt(r, 0) + "=" + t.getValueAt(r, 1));
                    return rows;
                }
            return null;
        });
    }

    /** The text that the object view's table shows for the field's value. */
    private static String renderedValue(BrowserMain bm, String field) throws Exception {
        ObjectView view = find(bm, ObjectView.class).get(0);
        return onEdt(() -> {
            for (JTable t : find(view, JTable.class))
                if (t.isShowing() && t.getColumnCount() == 2 && "Value".equals(t.getColumnName(1)))
                    for (int r = 0; r < t.getRowCount(); r++)
                        if (field.equals(t.getValueAt(r, 0)))
                            return ((JLabel) t.prepareRenderer(t.getCellRenderer(r, 1), r, 1)).getText();
            return null;
        });
    }

    /**
     * Looks the action up by its NAME value among the component's own actions, and fails the test
     * with an AssertionError for an unknown name.
     */
    private static Action action(MainComponent mc, String name) {
        for (Action a : mc.getActions())
            if (name.equals(a.getValue(Action.NAME)))
                return a;
        throw new AssertionError("no action " + name);
    }

    private static void perform(MainComponent mc, String name) throws Exception {
        onEdt(() -> {
            Action a = action(mc, name);
            // An action must be enabled before it is called, so a test can't pass by firing a
            // disabled action.
            assertTrue(name + " enabled", a.isEnabled());
            a.actionPerformed(new ActionEvent(main, ActionEvent.ACTION_PERFORMED, name));
        });
    }

    private static JMenu menu(String text) {
        // Finds a top-level menu of the toolkit's menu bar by its text.
        JMenuBar bar = main.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (text.equals(bar.getMenu(i).getText()))
                return bar.getMenu(i);
        throw new AssertionError("no menu " + text);
    }

    // ---------------------------------------------------------------- browsing

    @Test
    public void commandLineOpensTheDatabaseWithItsClassTreeInBothViews() throws Exception {
        BrowserMain bm = browse(db);
        // The title is Database followed by the database's local URL.
        assertEquals("Database " + localUrl(db), bm.getTitle());
        // The class tree holds two JTrees: index 0 is the inheritance view and index 1 the package
        // view.
        List<JTree> trees = find(find(bm, ClassTree.class).get(0), JTree.class);
        List<String> inheritance = rows(trees.get(0));
        // The first two rows are Object and Part, each counting the six filled objects.
        assertEquals(Arrays.asList("Object [6]", "Part [6]"), inheritance.subList(0, 2));
        assertTrue(inheritance.toString(), inheritance.contains("String name [indexed]"));
        assertTrue(inheritance.toString(), inheritance.contains("Index partName"));
        assertEquals("NAMED_ROOTS", inheritance.get(inheritance.size() - 1));
        List<String> packages = rows(trees.get(1));
        // In the package view, Part must come after its package row, model.
        assertTrue(packages.toString(), packages.indexOf("model") >= 0
            && packages.indexOf("Part [6]") > packages.indexOf("model"));

        // opened again, it shows the same browser and gives the second open back
        DatabaseManager.Info info = (DatabaseManager.Info) DatabaseManager.map.get(localUrl(db));
        int refs = info.refs;
        assertSame(bm, browse(db));
        assertEquals(refs, info.refs);
    }

    @Test
    public void fileOpenDatabaseOpensTheChosenFile() throws Exception {
        File other = fill(new File(tmp.getRoot(), "other.j2"));
        // The chooser answer has to be ready before the action opens the chooser, and it is joined
        // afterwards.
        Thread answer = answerChooser("Select Database File", other);
        onEdt(() -> main.databaseOpenAction.actionPerformed(new ActionEvent(main, 0, "Open Database")));
        answer.join();
        String uri = localUrl(other);
        // The browser can appear after the action returns, so the test waits until one is
        // registered under the new URL.
        waitUntil("a browser on " + uri, () -> Main.findMainComponent(uri, Main.browserMainClass) != null);
        BrowserMain bm = (BrowserMain) Main.findMainComponent(uri, Main.browserMainClass);
        assertEquals("Object [6]", rows(find(bm, JTree.class).get(0)).get(0));
    }

    @Test
    public void extentTableSortsByAnIndexAndByAColumnHeader() throws Exception {
        BrowserMain bm = browse(db);
        select(find(bm, JTree.class).get(0), "Part [6]");
        // scrollTable is private in CollectionTable and is read through field.
        JTable table = (JTable) field(find(bm, CollectionTable.class).get(0), "scrollTable");
        // Unsorted, the names come in PARTS order, which the last check below expects back.
        assertEquals(Arrays.asList((Object[]) PARTS), column(table, "name"));

        // Indexes > Sort By Index > partName, descending
        JMenu indexes = menu("Indexes");
        // Opens the Indexes menu and clicks the item whose action command is '> partName' in the
        // Sort By Index submenu. It then clears the menu selection so no menu stays open.
        onEdt(() -> {
            indexes.doClick(0);
            for (Component c : indexes.getMenuComponents())
                if (c instanceof JMenu && ((JMenu) c).getText().equals("Sort By Index"))
                    for (Component item : ((JMenu) c).getMenuComponents())
                        if (((JMenuItem) item).getActionCommand().equals("> partName"))
                            ((JMenuItem) item).doClick(0);
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
        // '>' sorts descending, so the names come in reverse alphabetical order.
        assertEquals(Arrays.asList("wheel", "seat", "engine", "door", "car", "axle"), column(table, "name"));

        // a click on the sorted column's header reverses the order
        clickHeader(table, "name");
        // Clicking the sorted column's header turns the order ascending.
        assertEquals(Arrays.asList("axle", "car", "door", "engine", "seat", "wheel"), column(table, "name"));
        // a column without an index doesn't sort
        clickHeader(table, "weight");
        // weight has no index, so the order stays as it was, with axle first.
        assertEquals("axle", column(table, "name").get(0));
        // the OID column sorts in OID order again
        clickHeader(table, " - ID - ");
        // The ID column's header brings back OID order, which is PARTS order again.
        assertEquals(Arrays.asList((Object[]) PARTS), column(table, "name"));
    }

    @Test
    public void anotherClassOpensInOidOrderAndSortsByOidDescending() throws Exception {
        BrowserMain bm = browse(db);
        JTree classes = find(bm, JTree.class).get(0);
        select(classes, "Part [6]");
        // Part is sorted descending by name first, so the checks below show that the next class
        // selected opens in OID order and not in that sort.
        sortByIndex("> partName");
        select(classes, "Object [6]");
        JTable table = (JTable) field(find(bm, CollectionTable.class).get(0), "scrollTable");
        List<String> ids = new ArrayList<String>();
        // The ids of Object exactly as first shown, taken as OID order.
        for (Object id : column(table, " - ID - "))
            ids.add(String.valueOf(id));
        // '> OID' sorts descending, so its list must equal the first list reversed.
        sortByIndex("> OID");
        List<String> descending = new ArrayList<String>();
        for (Object id : column(table, " - ID - "))
            descending.add(String.valueOf(id));
        java.util.Collections.reverse(ids);
        assertEquals(ids, descending);
    }

    /** Chooses Indexes > Sort By Index > the item with this command ("< name" or "> name"). */
    private static void sortByIndex(String command) throws Exception {
        JMenu indexes = menu("Indexes");
        onEdt(() -> {
            indexes.doClick(0);
            for (Component c : indexes.getMenuComponents())
                if (c instanceof JMenu && ((JMenu) c).getText().equals("Sort By Index"))
                    for (Component item : ((JMenu) c).getMenuComponents())
                        if (((JMenuItem) item).getActionCommand().equals(command))
                            ((JMenuItem) item).doClick(0);
            MenuSelectionManager.defaultManager().clearSelectedPath();
        });
    }

    @Test
    public void objectTreeAndViewFollowAReferenceAndGoBackAndForward() throws Exception {
        BrowserMain bm = browse(db);
        select(find(bm, JTree.class).get(0), "Part [6]");
        CollectionTable extent = find(bm, CollectionTable.class).get(0);
        onEdt(() -> extent.select(2)); // engine
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=engine"));

        JTree tree = find(find(bm, ObjectTree.class).get(0), JTree.class).get(0);
        // Finds the object tree's row for the engine's parent field, or -1 if no row has that
        // field name.
        int parentRow = onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++)
                if ("parent".equals(((AbstractNode) tree.getPathForRow(i).getLastPathComponent()).getFieldName()))
                    return i;
            return -1;
        });
        onEdt(() -> tree.setSelectionRow(parentRow));
        // Selecting the reference field shows the referenced object, the car, in the object view.
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=car"));
        // The car's own parent is null, drawn as ' - null - '.
        assertEquals(" - null - ", renderedValue(bm, "parent"));

        // The root's object id before synchronizing, which is the engine's.
        Object engine = root(tree);
        // Synchronizing on the selected reference makes the car the root of the object tree and
        // adds a new place to the history.
        perform(bm, "Synchronize all components on this");
        onEdt(() -> tree.setSelectionRow(0));
        // the newest place in the history: back, but not forward
        assertTrue(onEdt(() -> action(bm, "Back").isEnabled() && !action(bm, "Forward").isEnabled()));
        Object car = root(tree);
        assertNotEquals(engine, car);
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=car"));

        perform(bm, "Back"); // the reference, selected in the engine's tree
        assertEquals(engine, root(tree));
        assertEquals("parent", ((AbstractNode) onEdt(() -> tree.getSelectionPath()).getLastPathComponent()).getFieldName());
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=car"));
        perform(bm, "Back"); // the engine
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=engine"));
        // Two steps forward retrace the two steps back.
        perform(bm, "Forward");
        perform(bm, "Forward"); // the car again
        assertEquals(car, root(tree));
        assertTrue(objectView(bm).toString(), objectView(bm).contains("name=car"));

        // an object id typed into the history box
        javax.swing.JComboBox history = find(bm, com.midaza.tools.browser.HistoryManager.HistoryBox.class).get(0);
        // The engine's id is put into both the editor and the selection of the history box, and
        // the tree's root must follow it.
        onEdt(() -> {
            history.getEditor().setItem(engine);
            history.setSelectedItem(engine);
        });
        assertEquals(engine, root(tree));
    }

    /** The object id of the object that the object tree shows. */
    private static Object root(JTree tree) throws Exception {
        // The id is taken as a String, so ids read at different times compare with equals.
        return onEdt(() -> String.valueOf(((AbstractNode) tree.getModel().getRoot()).getObjectId()));
    }

    @Test
    public void namedRootsShowTheObjectsBoundToNames() throws Exception {
        BrowserMain bm = browse(db);
        select(find(bm, JTree.class).get(0), "NAMED_ROOTS");
        CollectionTable extent = find(bm, CollectionTable.class).get(0);
        // fixedTable shows the names of the named roots and scrollTable their objects' fields: one
        // root, theCar, bound to the car.
        assertEquals(Arrays.asList("theCar"), column((JTable) field(extent, "fixedTable"), " - Name - "));
        assertEquals(Arrays.asList("car"), column((JTable) field(extent, "scrollTable"), "name"));
    }

    // ---------------------------------------------------------------- checks and info

    /** Selects the component's window, as a click on it does. */
    private static void activate(MainComponent mc) throws Exception {
        // A vetoed selection is rethrown as IllegalStateException, so it fails the test.
        onEdt(() -> {
            try {
                ((JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, mc)).setSelected(true);
            } catch (java.beans.PropertyVetoException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Reads the first column of each row as text.
     */
    private static List<String> lines(CheckTableModel model) {
        List<String> lines = new ArrayList<String>();
        for (int r = 0; r < model.getRowCount(); r++)
            lines.add(String.valueOf(model.getValueAt(r, 0)));
        return lines;
    }

    /** Runs the three checks of the Databases and Indexes menus; returns the check window's lines. */
    private static List<String> runChecks(BrowserMain bm) throws Exception {
        // done counts the checks run so far. The nth check counts as finished once the check
        // window holds n lines of Done. and its checkRefsAction is enabled again.
        int done = 0;
        for (Main.MultiplexAction check : new Main.MultiplexAction[] { main.dbCheckRefsAction,
            main.dbCheckLowLevelAction, main.dbCheckIndexesAction }) {
            // The browser is re-selected before every check, so each check acts on its database
            // and not on the check window.
            activate(bm);
            assertTrue(check.getValue(Action.NAME) + " enabled", check.isEnabled());
            onEdt(() -> check.actionPerformed(new ActionEvent(main, 0, "")));
            // All three checks write into one DatabaseCheckMain, found by the browser's URI.
            DatabaseCheckMain dc = (DatabaseCheckMain) Main.findMainComponent(bm.getURI(), DatabaseCheckMain.class);
            // expected is a final copy of done for the lambda; after the second check, for
            // example, it waits for two Done. lines.
            int expected = ++done;
            waitUntil(check.getValue(Action.NAME) + " done", () -> dc.checkRefsAction.isEnabled()
                && lines(dc.model).stream().filter("Done."::equals).count() == expected);
        }
        return lines(((DatabaseCheckMain) Main.findMainComponent(bm.getURI(), DatabaseCheckMain.class)).model);
    }

    @Test
    public void checksReportTheirCountsForASoundDatabase() throws Exception {
        // Uses a freshly filled database separate from db, so its counts don't depend on other
        // tests.
        List<String> lines = runChecks(browse(fill(new File(tmp.getRoot(), "sound.j2"))));
        for (String count : new String[] { "numberOfIllegalReferences: 0", "numberOfUnreferencedObjects: 0",
            "numberOfCorruptedObjects: 0", "numberOfRecordCheckErrors: 0", "numberOfIndexCheckErrors: 0",
            "numberOfIndexKeyErrors: 0" })
            assertTrue(count + " in " + lines, lines.contains(count));
        // Six objects, as many as fill stores.
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Checked 6 objects in ")));
    }

    @Test
    public void checksFindTheDamageOfADamagedDatabase() throws Exception {
        // The damaged database must show one illegal reference, one unreferenced object, and
        // record and index errors that aren't zero.
        List<String> lines = runChecks(browse(damaged(new File(tmp.getRoot(), "damaged.j2"))));
        assertTrue(lines.toString(), lines.contains("numberOfIllegalReferences: 1"));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("Invalid (")));
        assertTrue(lines.toString(), lines.contains("numberOfUnreferencedObjects: 1"));
        assertTrue(lines.toString(), lines.contains("Unreferenced (0:0-1001)")); // the loose part, stored first
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("numberOfRecordCheckErrors: ")
            && !l.endsWith(": 0")));
        assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("numberOfIndexCheckErrors: ")
            && !l.endsWith(": 0")));
    }

    @Test
    public void databaseInfoShowsCreationTimeObjectsBlocksPagesAndCache() throws Exception {
        BrowserMain bm = browse(db);
        // Database Info opens a component for the current browser's database, and that component
        // becomes current.
        onEdt(() -> main.dbInfoAction.actionPerformed(new ActionEvent(main, 0, "Database Info")));
        MainComponent info = main.currentMainComponent();
        assertEquals("Info " + bm.getURI(), info.getTitle());
        List<String> labels = new ArrayList<String>();
        for (JLabel l : find(info, JLabel.class))
            labels.add(l.getText());
        for (String row : new String[] { "Database created", "Number of objects", "Total number of blocks",
            "Used Blocks", "Block size", "Page size", "Cache size" })
            assertTrue(row + " in " + labels, labels.contains(row));
        // Each value label follows its caption in the order find returns them: 6 objects and a
        // page size of 8192.
        assertEquals("6", labels.get(labels.indexOf("Number of objects") + 1));
        assertEquals(String.valueOf(8192), labels.get(labels.indexOf("Page size") + 1));
    }

    // ---------------------------------------------------------------- options editor

    private static final String PTJ_OPT = "[classes\\b7parts.Gear]\npersistent=true\n";

    /** Compiles a small persistent class b7parts.Gear into dir/classes. */
    private static File compileGear(File dir) throws Exception {
        // Gear has a no-argument constructor and two fields, name and teeth, which the index tests
        // use as members.
        File source = write(new File(dir, "src/b7parts/Gear.java"),
            "package b7parts;\npublic class Gear {\n    String name;\n    int teeth;\n    Gear() {}\n}\n");
        File classes = new File(dir, "classes");
        classes.mkdirs();
        // Compiles with the system Java compiler into dir/classes; any result other than 0 fails
        // the test.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-d", classes.getPath(), source.getPath()));
        return classes;
    }

    private static File write(File f, String text) throws Exception {
        // Creates missing parent directories and writes the text as UTF-8, replacing any existing
        // file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * In an options editor (the toolkit's or the standalone one): selects the class in the tree,
     * and adds an index with its "Add new" button and the index dialog.
     */
    private static void addIndex(java.awt.Container editor, String name, String member) throws Exception {
        // The options tree is the first JTree in the editor, and Gear must be one of its rows.
        JTree tree = find(editor, JTree.class).get(0);
        select(tree, "Gear");
        JButton add = button(editor, JButton.class, "Add new");
        // The click is queued with invokeLater rather than run through onEdt, so the test thread
        // stays free to find the dialog it opens.
        SwingUtilities.invokeLater(() -> add.doClick());
        JDialog d = dialog("Add New Index Definition");
        onEdt(() -> {
            // A field row is added first. The first combo box then gets the member whose item ends
            // in a space and the member name.
            button(d.getContentPane(), JButton.class, "Add new field").doClick();
            JComboBox fields = find(d.getContentPane(), JComboBox.class).get(0);
            for (int i = 0; i < fields.getItemCount(); i++)
                if (String.valueOf(fields.getItemAt(i)).endsWith(" " + member))
                    fields.setSelectedIndex(i);
            JTextField nameField = find(d.getContentPane(), JTextField.class).get(0);
            nameField.setText(name);
            // postActionEvent fires the name field's action listeners as Enter would, before OK is
            // checked to be enabled.
            nameField.postActionEvent();
            JButton ok = button(d.getContentPane(), JButton.class, "OK");
            assertTrue("OK enabled", ok.isEnabled());
            ok.doClick();
        });
        waitUntil("the index dialog closed", () -> !d.isShowing());
    }

    @Test
    public void optionsEditorAddsAClassIndexThatEnhanceReadsBack() throws Exception {
        File dir = tmp.newFolder("opt");
        File classes = compileGear(dir);
        File opt = write(new File(dir, "ptj.opt"), PTJ_OPT);
        // a new options file asks where its classes are
        answerChooser("Please select location directory of class files.", classes);
        // -edit -conf opens an OptionEditorMain, which becomes the current component.
        arguments("-edit", "-conf", opt.getPath());
        OptionEditorMain editor = (OptionEditorMain) main.currentMainComponent();
        addIndex(editor, "byName", "name");
        onEdt(() -> main.fileSaveAction.actionPerformed(new ActionEvent(main, 0, "Save")));
        String saved = read(opt);
        // The saved file names the index under useIndexes and in an indexes section with its class
        // and member.
        assertTrue(saved, saved.contains("useIndexes=byName"));
        assertTrue(saved, saved.contains("[indexes\\byName]\nclass=b7parts.Gear\nmembers=name"));

        File out = new File(dir, "out");
        out.mkdirs();
        try {
            // ideMain may end by throwing SystemExitException, and then only exit code 0 passes;
            // if it returns normally, the test goes straight on to the jdo check.
            com.midaza.tools.ptjx.Main.ideMain(new String[] { "-enhance", "-quiet", "-conf", opt.getPath(),
                "-ep", classes.getPath(), "-d", out.getPath() }, null);
        } catch (SystemExitException e) {
            assertEquals(0, e.getExitCode());
        }
        // Enhancement writes Gear.jdo under the package path in out, with the index and its member
        // as key and value entries.
        String jdo = read(new File(out, "b7parts/Gear.jdo"));
        assertTrue(jdo, jdo.contains("key=\"index\" value=\"byName\""));
        assertTrue(jdo, jdo.contains("key=\"member\" value=\"name\""));
    }

    @Test
    public void eachIndexAddedTellsTheOptionsTreeOnce() {
        // The same configuration serves as the class and the index configuration. Each added index
        // must reach the listener as exactly one structure change, so five additions give five
        // events.
        ClassesPersistenceConfiguration conf = new ClassesPersistenceConfiguration();
        ClassHierarchyModel model = new ClassHierarchyModel(conf);
        model.setIndexesConfiguration(conf);
        List<TreeModelEvent> changes = new ArrayList<TreeModelEvent>();
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
            }

            public void treeNodesInserted(TreeModelEvent e) {
            }

            public void treeNodesRemoved(TreeModelEvent e) {
            }

            public void treeStructureChanged(TreeModelEvent e) {
                changes.add(e);
            }
        });
        for (int i = 0; i < 5; i++) {
            IndexConfiguration index = conf.getNewIndexConfiguration();
            index.setName("byName" + i);
            index.setClassName("b7parts.Gear");
            conf.addIndexConfiguration(index);
        }
        assertEquals(5, changes.size());
    }

    @Test
    public void reloadKeepsTheUnsavedChangesWhenTheUserAnswersNo() throws Exception {
        File dir = tmp.newFolder("reload");
        File classes = compileGear(dir);
        File opt = write(new File(dir, "ptj.opt"), PTJ_OPT);
        answerChooser("Please select location directory of class files.", classes);
        arguments("-edit", "-conf", opt.getPath());
        OptionEditorMain editor = (OptionEditorMain) main.currentMainComponent();
        addIndex(editor, "byName", "name");
        // Queued with invokeLater so the test thread can answer the unsaved-changes question.
        SwingUtilities.invokeLater(() -> action(editor, "Reload from disk").actionPerformed(
            new ActionEvent(main, ActionEvent.ACTION_PERFORMED, "Reload from disk")));
        JDialog d = dialog("Warning: unsaved changes");
        // the answer that keeps the changes: No (the second button)
        onEdt(() -> find(d.getContentPane(), JButton.class).get(1).doClick());
        waitUntil("the question closed", () -> !d.isShowing());
        // Saving after the declined reload shows that the added index survived.
        onEdt(() -> main.fileSaveAction.actionPerformed(new ActionEvent(main, 0, "Save")));
        String saved = read(opt);
        assertTrue(saved, saved.contains("useIndexes=byName"));
    }

    @Test
    public void anEmptyIndexNameInTheOptionsFileGetsTheEditorsMessage() throws Exception {
        File dir = tmp.newFolder("wrong");
        File classes = compileGear(dir);
        File opt = write(new File(dir, "ptj.opt"), PTJ_OPT
            + "\n[indexes\\]\nclass=b7parts.Gear\nmembers=name\n");
        answerChooser("Please select location directory of class files.", classes);
        arguments("-edit", "-conf", opt.getPath());
        JDialog messages = dialog("Loaded options from");
        List<String> labels = new ArrayList<String>();
        for (JLabel l : find(messages.getContentPane(), JLabel.class))
            labels.add(l.getText());
        // The messages dialog is disposed before asserting, so a failure leaves no dialog open for
        // later tests.
        onEdt(() -> messages.dispose());
        assertTrue(labels.toString(), labels.contains("At " + opt.getPath() + ":4:1: ignoring section [indexes]"));
    }

    @Test
    public void standaloneOptionsEditorAddsAClassIndexAndSavesIt() throws Exception {
        File dir = tmp.newFolder("standalone");
        File classes = compileGear(dir);
        File opt = write(new File(dir, "ptj.opt"), PTJ_OPT);
        // The class directory comes from -enhancepath, so no chooser has to be answered.
        com.midaza.tools.optionseditor.Main.main(new String[] { "-enhancepath", classes.getPath(), opt.getPath() });
        // Finds the showing OptionEditorFrame, or null if none shows.
        java.awt.Frame frame = onEdt(() -> {
            for (java.awt.Frame f : java.awt.Frame.getFrames())
                if (f.isShowing() && f instanceof com.midaza.tools.optionseditor.appl.OptionEditorFrame)
                    return f;
            return null;
        });
        assertTrue(frame.getTitle(), frame.getTitle().endsWith(opt.getPath()));
        addIndex(frame, "byTeeth", "teeth");
        // Clicks Save in the frame's first menu.
        onEdt(() -> {
            JMenu file = ((javax.swing.JFrame) frame).getJMenuBar().getMenu(0);
            for (Component item : file.getMenuComponents())
                if (item instanceof JMenuItem && "Save".equals(((JMenuItem) item).getText()))
                    ((JMenuItem) item).doClick(0);
        });
        String saved = read(opt);
        // The frame is disposed before the assertions, so it doesn't outlive a failed check.
        onEdt(() -> frame.dispose());
        assertTrue(saved, saved.contains("useIndexes=byTeeth"));
        assertTrue(saved, saved.contains("[indexes\\byTeeth]\nclass=b7parts.Gear\nmembers=teeth"));
    }

    @Test
    public void htmlViewerShowsAPage() throws Exception {
        File page = write(new File(tmp.getRoot(), "page.html"),
            "<html><head><title>Parts</title></head><body><p>A car is made of parts.</p></body></html>");
        // The viewer opens the page's file URL and is found by the page title, Parts.
        HTMLViewer.main(new String[] { page.toURI().toURL().toString() });
        waitUntil("the viewer", () -> viewer("Parts") != null);
        HTMLViewer viewer = onEdt(() -> viewer("Parts"));
        javax.swing.text.Document shown = onEdt(() -> find(viewer.getContentPane(), javax.swing.JEditorPane.class)
            .get(0).getDocument());
        String text = onEdt(() -> shown.getText(0, shown.getLength()));
        onEdt(() -> viewer.dispose());
        assertTrue(text, text.contains("A car is made of parts."));
    }

    /**
     * Returns the showing HTMLViewer window with exactly this title, or null.
     */
    private static HTMLViewer viewer(String title) {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof HTMLViewer && title.equals(((HTMLViewer) w).getTitle()))
                return (HTMLViewer) w;
        return null;
    }

    // ---------------------------------------------------------------- help and deployment

    @Test
    public void helpContentsAndAboutOpen() throws Exception {
        // Help Contents opens an HTMLViewer titled Database Toolkit Help, which is closed again
        // right away.
        onEdt(() -> main.helpContentsAction.actionPerformed(new ActionEvent(main, 0, "Contents")));
        waitUntil("the help", () -> viewer("Database Toolkit Help") != null);
        onEdt(() -> viewer("Database Toolkit Help").dispose());

        // About is queued rather than run through onEdt, so the test thread can wait for its
        // dialog.
        SwingUtilities.invokeLater(() -> main.helpAboutAction.actionPerformed(new ActionEvent(main, 0, "About")));
        JDialog about = dialog("About");
        assertTrue(about instanceof AboutBox);
        // the splash image and, below it, the version
        assertEquals(800, about.getContentPane().getWidth());
        String version = find(about.getContentPane(), JLabel.class).get(0).getText().trim();
        onEdt(() -> about.dispose());
        // The version must read as dotted numbers, such as 1.2 or 10.0.3.
        assertTrue(version, version.matches("\\d+(\\.\\d+)+"));
    }

    @Test
    public void deploymentToolComputesTheSizeAndWritesTheJar() throws Exception {
        // The jar is named j2JC_SDK.jar and built from the classes that Product is loaded from.
        File sdk = sdkJar(new File(tmp.getRoot(), "j2JC_SDK.jar"));
        // Deploy > Deployment Settings: the SDK jar typed in and confirmed
        SwingUtilities.invokeLater(() -> main.deploySettingsAction.actionPerformed(new ActionEvent(main, 0, "")));
        JDialog settings = dialog("Deployment Settings");
        onEdt(() -> {
            JTextField sdkField = find(settings.getContentPane(), JTextField.class).get(0);
            sdkField.setText(sdk.getPath());
            // postActionEvent commits the typed path before Ok is pressed.
            sdkField.postActionEvent();
            button(settings.getContentPane(), JButton.class, "Ok").doClick();
        });
        // Deploy > Deployment Tool
        onEdt(() -> main.deployAction.actionPerformed(new ActionEvent(main, 0, "Deployment Tool")));
        MainComponent tool = main.currentMainComponent();
        assertEquals("Deployment Tool", tool.getTitle());
        // Generic Support is selected by default.
        JCheckBox generic = button(tool, JCheckBox.class, "Generic Support");
        assertTrue(generic.isSelected());
        DeployToolMain deploy = (DeployToolMain) tool;
        onEdt(() -> button(tool, JButton.class, "Calculate").doClick());
        // The size label ends in ' KB' once Calculate is done; after that the count label holds
        // the number of classes, which must be more than 50.
        waitUntil("the size", () -> deploy.sizeResultLabel.getText().endsWith(" KB"));
        int classes = Integer.parseInt(deploy.countResultLabel.getText());
        assertTrue(String.valueOf(classes), classes > 50);

        File jar = new File(tmp.getRoot(), "runtime.jar");
        onEdt(() -> {
            find(tool, JTextField.class).get(0).setText(jar.getPath());
            button(tool, JButton.class, "Create").doClick();
        });
        // Polls until the jar opens as a JarFile at all.
        waitUntil("the jar", () -> {
            try (JarFile j = new JarFile(jar)) {
                return true;
            } catch (java.io.IOException e) {
                return false; // not yet written
            }
        });
        try (JarFile j = new JarFile(jar)) {
            // The jar must hold the runtime and adapter classes but not the toolkit's own Main.
            assertNotNull(j.getEntry("com/midaza/product/component/common/Generic.class"));
            assertNotNull(j.getEntry("com/midaza/rt/db/LocalPersManagerFactory.class"));
            assertNotNull(j.getEntry("com/midaza/rt/db/adapter/navajo/AdapterFactory.class"));
            assertNull(j.getEntry("com/midaza/tools/dbtoolkit/Main.class"));
        }
    }

    /** A jar of the runtime's classes, named as an SDK jar is. */
    private static File sdkJar(File jar) throws Exception {
        // Walks the directory Product's classes come from; each regular file becomes an entry at
        // its relative path with '/' separators, as jar entry names use.
        java.nio.file.Path classes = new File(Product.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toPath();
        try (java.util.jar.JarOutputStream out = new java.util.jar.JarOutputStream(new java.io.FileOutputStream(jar));
             java.util.stream.Stream<java.nio.file.Path> files = Files.walk(classes)) {
            // The cast lets the stream's iterator drive a for-each loop, so an IOException from
            // readAllBytes propagates as it is.
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator)
                if (Files.isRegularFile(p)) {
                    out.putNextEntry(new java.util.zip.ZipEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                    out.write(Files.readAllBytes(p));
                }
        }
        return jar;
    }
}
