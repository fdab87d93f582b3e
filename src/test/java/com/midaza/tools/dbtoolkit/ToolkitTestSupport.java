package com.midaza.tools.dbtoolkit;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalTransaction;
import com.midaza.tools.dbtoolkit.model.Part;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * What the toolkit tests share: databases that an enhanced application filled, work on the event
 * dispatch thread, and finding the windows and components that the toolkit shows.
 */
final class ToolkitTestSupport {
    /** The parts stored by fill, in the order they are stored (and so in OID order). */
    static final String[] PARTS = { "car", "wheel", "engine", "door", "axle", "seat" };

    private ToolkitTestSupport() {
    }

    /** A j2 database with a car made of five parts; the car is bound to the name "theCar". */
    static File fill(File db) {
        PersistenceManagerFactory pmf = factory(db);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Part car = new Part(PARTS[0], 1200);
        for (int i = 1; i < PARTS.length; i++)
            car.add(new Part(PARTS[i], 10 * (i + 2)));
        pm.makePersistent(car);
        ((LocalTransaction) pm.currentTransaction()).bind(car, "theCar");
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
        return db;
    }

    /**
     * A database damaged on purpose: a part "loose" that nothing refers to, stored first, then the
     * parts of fill; the wheel is deleted while the car still refers to it, and one byte of the
     * loose part's record and one key of the name index are overwritten.
     */
    static File damaged(File db) throws Exception {
        PersistenceManagerFactory pmf = factory(db);
        PersistenceManager pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        pm.makePersistent(new Part("loose", 1));
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
        fill(db);
        pmf = factory(db);
        pm = pmf.getPersistenceManager();
        pm.currentTransaction().begin();
        Part car = (Part) ((LocalTransaction) pm.currentTransaction()).lookup("theCar");
        pm.deletePersistent(car.getComponents().get(0));
        pm.currentTransaction().commit();
        pm.close();
        pmf.close();
        String content = new String(Files.readAllBytes(db.toPath()), StandardCharsets.ISO_8859_1);
        try (RandomAccessFile f = new RandomAccessFile(db, "rw")) {
            f.seek(content.lastIndexOf("loose") + 1);
            f.write('X');
            f.seek(content.indexOf("axle"));
            f.write('z');
        }
        return db;
    }

    static PersistenceManagerFactory factory(File db) {
        Properties p = new Properties();
        p.setProperty("javax.jdo.PersistenceManagerFactoryClass", LocalPersManagerFactory.class.getName());
        p.setProperty("javax.jdo.option.ConnectionURL", "j2://LOCAL/" + db.getPath());
        return JDOHelper.getPersistenceManagerFactory(p);
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /**
     * The URL prefix with which the toolkit opens a database file: the generic scheme, which is
     * the first word of the factory's vendor name, as rt.db.AdapterFactory takes it.
     */
    static String localUrl(File db) throws Exception {
        String vendor = new LocalPersManagerFactory().getProperties().getProperty("VendorName");
        return vendor.split(" ")[0].toLowerCase() + "://LOCAL/" + db.getCanonicalPath();
    }

    /** The components of the given class in the tree under c, in depth-first order. */
    static <T> List<T> find(Container c, Class<T> cls) {
        List<T> found = new ArrayList<T>();
        for (Component k : c.getComponents()) {
            if (cls.isInstance(k))
                found.add(cls.cast(k));
            if (k instanceof Container)
                found.addAll(find((Container) k, cls));
        }
        return found;
    }

    static <T extends AbstractButton> T button(Container c, Class<T> cls, String text) {
        for (T b : find(c, cls))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button '" + text + "' in " + c);
    }

    static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!onEdt(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end)
                fail("waited in vain for " + what + "; showing: " + showingWindows());
            Thread.sleep(50);
        }
    }

    /** The showing dialog whose title contains the text; waits for it to appear. */
    static JDialog dialog(String title) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        waitUntil("a dialog '" + title + "'", () -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog && String.valueOf(((JDialog) w).getTitle()).contains(title))
                    found.set((JDialog) w);
            return found.get() != null;
        });
        return found.get();
    }

    /** Answers the next file chooser dialog with the title given: chooses the file and approves. */
    static Thread answerChooser(String title, File... choice) {
        Thread t = new Thread(() -> {
            try {
                JDialog d = dialog(title);
                JFileChooser chooser = find(d.getContentPane(), JFileChooser.class).get(0);
                onEdt(() -> {
                    if (chooser.isMultiSelectionEnabled())
                        chooser.setSelectedFiles(choice);
                    else
                        chooser.setSelectedFile(choice[0]);
                    chooser.approveSelection();
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    static String showingWindows() {
        StringBuilder sb = new StringBuilder();
        for (Window w : Window.getWindows())
            if (w.isShowing())
                sb.append(w instanceof JDialog ? "dialog '" + ((JDialog) w).getTitle() + "' " : w.getClass().getName() + " ");
        return sb.toString();
    }
}
