// Stand-in for the host's org.openide.TopManager (openide 3.x): the IDE as the module sees it.
// The system folders (menus, actions, project desktop) are real folders of a system directory;
// dialogs print and are answered by the code that drives the host (setAnswerer), or take their
// default; the Output window's tabs print to the standard output.
package org.openide;

import java.awt.Dialog;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataLoaderPool;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;
import org.openide.windows.WindowManager;

public class TopManager {
    private static TopManager defaultManager;

    private final LocalFileSystem systemFileSystem = new LocalFileSystem();
    private final Repository repository = new Repository();
    private final DataLoaderPool loaderPool = new DataLoaderPool();
    private final ServiceType.Registry services = new ServiceType.Registry();
    private final WindowManager windowManager = new WindowManager();
    private final Map tabs = new HashMap();
    private final Node projectNode = new AbstractNode(new Children.Array());
    private Function answerer;

    /** The host sets the platform's specification version, which the module reads. */
    protected TopManager() {
        if (System.getProperty("org.openide.specification.version") == null)
            System.setProperty("org.openide.specification.version", "3.0");
        try {
            File dir = new File(System.getProperty("netbeans.user",
                    Files.createTempDirectory("ide-user").toString()), "system");
            dir.mkdirs();
            systemFileSystem.setRootDirectory(dir);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        projectNode.setName("Project Settings");
    }

    public static synchronized TopManager getDefault() {
        if (defaultManager == null)
            defaultManager = new TopManager();
        return defaultManager;
    }

    /** The system folders live here. */
    public LocalFileSystem getSystemFileSystem() {
        return systemFileSystem;
    }

    private DataFolder systemFolder(String name) {
        try {
            return DataFolder.create(DataFolder.findFolder(systemFileSystem.getRoot()), name);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public Places getPlaces() {
        return new Places() {
            public Places.Nodes nodes() {
                return new Places.Nodes() {
                    public Node project() {
                        return projectNode;
                    }

                    public Node projectDesktop() {
                        return systemFolder("ProjectDesktop").getNodeDelegate();
                    }
                };
            }

            public Places.Folders folders() {
                return new Places.Folders() {
                    public DataFolder menus() {
                        return systemFolder("Menu");
                    }

                    public DataFolder actions() {
                        return systemFolder("Actions");
                    }
                };
            }
        };
    }

    public Repository getRepository() {
        return repository;
    }

    public DataLoaderPool getLoaderPool() {
        return loaderPool;
    }

    public ServiceType.Registry getServices() {
        return services;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    /** A tab of the Output window; without newIO an open or closed tab of that name is reused. */
    public synchronized InputOutput getIO(String name, boolean newIO) {
        Tab tab = (Tab) tabs.get(name);
        if (tab == null || newIO) {
            tab = new Tab(name);
            tabs.put(name, tab);
        }
        tab.closed = false;
        return tab;
    }

    public void notifyException(Throwable t) {
        System.out.println("[exception] " + t);
        if (Boolean.getBoolean("netbeans.debug.exceptions"))
            t.printStackTrace(System.out);
    }

    /** Sets who answers the dialogs: given the descriptor, it returns the option chosen. */
    public synchronized void setAnswerer(Function answerer) {
        this.answerer = answerer;
    }

    private synchronized Function answerer() {
        return answerer;
    }

    public Object notify(NotifyDescriptor d) {
        Function a = answerer();
        Object value = (a != null) ? a.apply(d) : d.getInitialValue();
        System.out.println("[dialog] " + d.getTitle() + ": " + d.getMessage() + " -> " + value);
        d.setValue(value);
        return value;
    }

    /** A dialog that, when shown, is answered in place of being displayed. */
    public Dialog createDialog(final DialogDescriptor d) {
        return new Dialog(windowManager.getMainWindow(), d.getTitle()) {
            public void show() {
                if (d instanceof WizardDescriptor)
                    ((WizardDescriptor) d).run(answerer());
                else
                    TopManager.this.notify(d);
            }
        };
    }

    private static class Tab implements InputOutput {
        private final OutputWriter out;
        boolean closed;

        Tab(String name) {
            out = new OutputWriter(name);
        }

        public OutputWriter getOut() {
            return out;
        }

        /** Error text goes to the same tab. */
        public OutputWriter getErr() {
            return out;
        }

        public void select() {
        }

        public void setFocusTaken(boolean value) {
        }

        /** The tab's text is dropped; the next getIO of its name opens it again. */
        public void closeInputOutput() {
            closed = true;
            out.clear();
        }
    }
}
