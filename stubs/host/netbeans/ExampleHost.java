// Stands in for the core of the IDE (NetBeans 3.x), as far as the module in tools/ide/forte needs
// it: loads a module from its manifest and layer, installs and uninstalls it, mounts filesystems,
// offers Java sources with a javac compiler type, runs menu and node actions, answers the dialogs
// as its user, and keeps the services' settings. main() runs the module's jobs on a copy of the
// example project that the module ships.
//
// Start: java -cp <classes and libraries> host.netbeans.ExampleHost   (needs a display)
package host.netbeans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openide.NotifyDescriptor;
import org.openide.ServiceType;
import org.openide.TopManager;
import org.openide.WizardDescriptor;
import org.openide.actions.CompileAction;
import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerGroup;
import org.openide.compiler.CompilerJob;
import org.openide.compiler.CompilerType;
import org.openide.execution.NbClassPath;
import org.openide.execution.ProcessExecutor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.loaders.CompilerSupport;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObject;
import org.openide.loaders.ExecSupport;
import org.openide.loaders.ExtensionList;
import org.openide.loaders.InstanceDataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.UniFileLoader;
import org.openide.modules.ModuleInstall;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.NodeAction;
import org.openide.util.actions.SystemAction;
import org.openide.windows.OutputWriter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExampleHost {
    private final TopManager ide = TopManager.getDefault();
    private final List loaders = new ArrayList();
    private final List tools = new ArrayList();
    private ModuleInstall install;
    private File workingDir;

    /** Starts the IDE: its executor, its javac compiler type and its loader of Java sources. */
    public ExampleHost() {
        List services = ide.getServices().getServiceTypes();
        services.add(new ProcessExecutor());
        services.add(new Javac());
        ide.getServices().setServiceTypes(services);
        ide.getLoaderPool().add(DataLoader.getLoader(JavaLoader.class));
        ide.setAnswerer(d -> answer((NotifyDescriptor) d));
    }

    /**
     * Loads the module of the manifest: its loaders (before the host's own) and actions, the
     * services of its layer; then calls installed() the first time, restored() at later starts.
     */
    public void install(String manifestResource) throws Exception {
        Manifest mf;
        try (InputStream in = resource(manifestResource)) {
            mf = new Manifest(in);
        }
        for (Iterator i = mf.getEntries().entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String kind = ((Attributes) e.getValue()).getValue("OpenIDE-Module-Class");
            Class c = Class.forName(((String) e.getKey()).replace(".class", "").replace('/', '.'));
            if ("Loader".equals(kind))
                loaders.add(DataLoader.getLoader(c));
            else if ("Action".equals(kind))
                tools.add(SystemAction.get(c));
        }
        List pool = new ArrayList(loaders);
        pool.add(DataLoader.getLoader(JavaLoader.class));
        ide.getLoaderPool().remove(DataLoader.getLoader(JavaLoader.class));
        for (Object l : pool)
            ide.getLoaderPool().add((DataLoader) l);
        Attributes main = mf.getMainAttributes();
        String layer = main.getValue("OpenIDE-Module-Layer");
        if (layer != null)
            loadLayer(layer);
        install = (ModuleInstall) Class.forName(main.getValue("OpenIDE-Module-Install")
                .replace(".class", "").replace('/', '.')).getDeclaredConstructor().newInstance();
        DataFolder modules = DataFolder.create(root(), "Modules");
        String codeName = main.getValue("OpenIDE-Module");
        if (InstanceDataObject.find(modules, codeName, install.getClass().getName()) == null) {
            install.installed();
            InstanceDataObject.create(modules, codeName, install.getClass());
        } else {
            install.restored();
        }
    }

    /** Puts the files of the layer into the system folders and registers the services among them. */
    private void loadLayer(String layerResource) throws Exception {
        Element fs;
        try (InputStream in = resource(layerResource)) {
            fs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        List services = ide.getServices().getServiceTypes();
        loadFolder(fs, root(), services);
        ide.getServices().setServiceTypes(services);
    }

    private void loadFolder(Element element, DataFolder folder, List services) throws Exception {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element))
                continue;
            Element child = (Element) children.item(i);
            String name = child.getAttribute("name");
            if (child.getTagName().equals("folder")) {
                loadFolder(child, DataFolder.create(folder, name), services);
            } else if (name.endsWith(".instance")) {
                String instance = name.substring(0, name.length() - ".instance".length());
                InstanceDataObject.create(folder, instance, instance.replace('-', '.'));
                Class c = Class.forName(instance.replace('-', '.'));
                if (ServiceType.class.isAssignableFrom(c) && ide.getServices().find(c) == null)
                    services.add(c.getDeclaredConstructor().newInstance());
            }
        }
    }

    /** Calls the module's uninstalled() and forgets it. */
    public void uninstall() throws IOException {
        install.uninstalled();
        InstanceDataObject.remove(DataFolder.create(root(), "Modules"), "com.midaza.tools.ide.forte",
                install.getClass());
    }

    private DataFolder root() {
        return DataFolder.findFolder(ide.getSystemFileSystem().getRoot());
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = ExampleHost.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new IOException("no resource " + name);
        return in;
    }

    /** The names of the actions in a menu of the main window. */
    public List menu(String name) throws Exception {
        List items = new ArrayList();
        DataObject[] entries = DataFolder.create(ide.getPlaces().folders().menus(), name).getChildren();
        for (int i = 0; i < entries.length; i++)
            if (entries[i] instanceof InstanceDataObject)
                items.add(SystemAction.get(((InstanceDataObject) entries[i]).instanceClass()).getName());
        return items;
    }

    /** Invokes the item of the menu that has this name. */
    public void invokeMenuItem(String menu, String item) throws Exception {
        DataObject[] entries = DataFolder.create(ide.getPlaces().folders().menus(), menu).getChildren();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] instanceof InstanceDataObject) {
                SystemAction a = SystemAction.get(((InstanceDataObject) entries[i]).instanceClass());
                if (a.getName().equals(item)) {
                    ((org.openide.util.actions.CallableSystemAction) a).performAction();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no item " + item + " in menu " + menu);
    }

    /** Loads a project as the user does: Project menu, Load Project Action, choose the file. */
    public void loadProject(File pfp, String item) throws Exception {
        choose(pfp);
        invokeMenuItem("Project", item);
    }

    /** The node of a file of a mounted filesystem. */
    public Node node(FileSystem fs, String resource) throws IOException {
        return DataObject.find(fs.findResource(resource)).getNodeDelegate();
    }

    /** Performs a node action, a module's tool or the host's, on the nodes. */
    public void perform(Class actionClass, Node[] nodes) {
        NodeAction a = (NodeAction) SystemAction.get(actionClass);
        a.setActivatedNodes(nodes);
        a.performAction();
    }

    /** The actions the module offers in the Tools submenu of a node. */
    public List tools() {
        return new ArrayList(tools);
    }

    /** Compiles the node as Compile in its popup menu does; false if it failed. */
    public boolean compile(Node node) {
        perform(CompileAction.class, new Node[] { node });
        return ((CompileAction) SystemAction.get(CompileAction.class)).getLastResult();
    }

    /** Sets a property in the property sheet of a node. */
    public void setProperty(Node node, String name, Object value) throws Exception {
        Node.PropertySet[] sets = node.getPropertySets();
        for (int i = 0; i < sets.length; i++) {
            Node.Property[] props = sets[i].getProperties();
            for (int j = 0; j < props.length; j++)
                if (props[j].getName().equals(name)) {
                    props[j].setValue(value);
                    return;
                }
        }
        throw new IllegalArgumentException("no property " + name);
    }

    /** Sets a property of a service in the Options window, through its bean info. */
    public void setProperty(ServiceType service, String name, Object value) throws Exception {
        PropertyDescriptor[] props = Introspector.getBeanInfo(service.getClass()).getPropertyDescriptors();
        for (int i = 0; i < props.length; i++)
            if (props[i].getName().equals(name)) {
                props[i].getWriteMethod().invoke(service, value);
                return;
            }
        throw new IllegalArgumentException("no property " + name);
    }

    /** The directory the user gives the wizards. */
    public void setWorkingDir(File dir) {
        workingDir = dir;
    }

    /** The lines of an Output tab. */
    public List output(String tab) {
        return ide.getIO(tab, false).getOut().getLines();
    }

    /** Clicks a line of an Output tab. */
    public void click(String tab, int line) {
        OutputWriter out = ide.getIO(tab, false).getOut();
        if (out.getListener(line) != null)
            out.getListener(line).outputLineAction(new org.openide.windows.OutputEvent(ide.getIO(tab, false)));
    }

    /** Writes the services' settings to the user directory, as the IDE does when it exits. */
    public void saveSettings() throws IOException {
        File dir = new File(NbClassPath.toFile(DataFolder.create(root(), "Services").getPrimaryFile()), "settings");
        dir.mkdirs();
        for (Object s : ide.getServices().getServiceTypes()) {
            try (ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(dir, s.getClass().getName() + ".ser")))) {
                out.writeObject(s);
            }
        }
    }

    /** Reads the services' settings back, in place of the services of the same class. */
    public void restoreSettings() throws Exception {
        File dir = new File(NbClassPath.toFile(DataFolder.create(root(), "Services").getPrimaryFile()), "settings");
        List services = ide.getServices().getServiceTypes();
        for (int i = 0; i < services.size(); i++) {
            File ser = new File(dir, services.get(i).getClass().getName() + ".ser");
            if (ser.isFile()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ser))) {
                    services.set(i, in.readObject());
                }
            }
        }
        ide.getServices().setServiceTypes(services);
    }

    /**
     * The user's answers: in a wizard the working directory goes into the panel's text field, then
     * Next; other dialogs get their default.
     */
    private Object answer(NotifyDescriptor d) {
        if (!(d instanceof WizardDescriptor))
            return d.getInitialValue();
        JTextField field = (JTextField) find((Component) d.getMessage(), JTextField.class);
        if (field != null && workingDir != null) {
            field.setText(workingDir.getPath());
            field.postActionEvent();
        }
        return WizardDescriptor.NEXT_OPTION;
    }

    /** When a file chooser shows, the user chooses the file in it. */
    private static void choose(final File file) {
        Thread user = new Thread(() -> {
            for (int n = 0; n < 400; n++) {
                for (Window w : Window.getWindows()) {
                    final JFileChooser chooser = w.isShowing() ? (JFileChooser) find(w, JFileChooser.class) : null;
                    if (chooser != null) {
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    private static Component find(Component c, Class type) {
        if (type.isInstance(c))
            return c;
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                Component found = find(children[i], type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Copies the example project the module ships into a new directory. */
    public static File copyExample() throws Exception {
        URL url = ExampleHost.class.getClassLoader().getResource("com/midaza/tools/ide/forte/example");
        Path from = Paths.get(url.toURI());
        Path to = Files.createTempDirectory("example");
        try (Stream<Path> files = Files.walk(from)) {
            for (Iterator i = files.iterator(); i.hasNext();) {
                Path p = (Path) i.next();
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target);
            }
        }
        return to.toFile();
    }

    /** Runs the module's jobs on a copy of the example project. */
    public static void main(String[] args) throws Exception {
        File example = copyExample();
        ExampleHost host = new ExampleHost();
        host.install("com/midaza/tools/ide/forte/manifest.mf");
        System.out.println("Project menu: " + host.menu("Project"));

        host.loadProject(new File(example, "example.pfp"), "Load Project Action");
        FileSystem[] mounted = TopManager.getDefault().getRepository().toArray();
        System.out.println("Mounted: " + java.util.Arrays.asList(mounted));
        Node[] files = TopManager.getDefault().getPlaces().nodes().projectDesktop().getChildren().getNodes();
        for (int i = 0; i < files.length; i++)
            System.out.println("In the project: " + files[i].getDisplayName());
        FileSystem src = mounted[0];

        Node options = host.node(src, "ptj.opt");
        Node[] classes = options.getChildren().getNodes();
        for (int i = 0; i < classes.length; i++)
            System.out.println("ptj.opt lists: " + classes[i].getDisplayName());
        host.setProperty(classes[1], "hasExtent", Boolean.TRUE);
        System.out.println("ptj.opt now says: " + Files.readAllLines(new File(example, "src/ptj.opt").toPath()));
        Node[] jdoClasses = host.node(src, "com/example/package.jdo").getChildren().getNodes();
        for (int i = 0; i < jdoClasses.length; i++)
            System.out.println("package.jdo lists: " + jdoClasses[i].getDisplayName());

        host.perform(host.tools().get(0).getClass(), new Node[] { host.node(src, "more.options") });
        Node[] more = host.node(src, "more.options").getChildren().getNodes();
        for (int i = 0; i < more.length; i++)
            System.out.println("more.options lists: " + more[i].getDisplayName());

        ServiceType enhancer = CompilerType.find(Class.forName("com.midaza.tools.ide.forte.PtjCompilerType"));
        host.setProperty(enhancer, "doRegister", Boolean.FALSE);
        host.setWorkingDir(example);
        System.out.println("Compiling ptj.opt: " + (host.compile(options) ? "done" : "failed"));
        System.out.println("Compiling the broken package.jdo: "
                + (host.compile(host.node(mounted[1], "com/example/package.jdo")) ? "done" : "failed"));
        List lines = host.output("Enhancer");
        for (int i = 0; i < lines.size(); i++)
            host.click("Enhancer", i);

        host.setProperty(enhancer, "enhancePath", src);
        host.saveSettings();
        host.restoreSettings();
        CompilerType read = CompilerType.find(enhancer.getClass());
        System.out.println("Enhancer settings read back: " + read + " enhance path "
                + read.getClass().getMethod("getEnhancePath").invoke(read));

        host.uninstall();
        System.out.println("Project menu after uninstalling: " + host.menu("Project"));
        if (System.getProperty("netbeans.user") == null)
            delete(NbClassPath.toFile(host.ide.getSystemFileSystem().getRoot()).getParentFile());
        System.out.println("The example's enhanced classes are in " + new File(example, "src"));
        System.exit(0);
    }

    /** Removes the IDE's user directory when it ends. */
    private static void delete(File dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Iterator i = files.sorted(java.util.Comparator.reverseOrder()).iterator(); i.hasNext();)
                Files.delete((Path) i.next());
        }
    }

    /** The host's loader of Java sources: they can be executed and compiled with javac. */
    public static class JavaLoader extends UniFileLoader {
        public JavaLoader() {
            super(MultiDataObject.class);
            ExtensionList ext = new ExtensionList();
            ext.addExtension("java");
            setExtensions(ext);
        }

        protected MultiDataObject createMultiObject(FileObject fo) throws IOException {
            MultiDataObject obj = new MultiDataObject(fo, this) {
                {
                    getCookieSet().add(new ExecSupport(getPrimaryEntry()));
                    getCookieSet().add(new CompilerSupport.Compile(getPrimaryEntry()) {
                        protected CompilerType defaultCompilerType() {
                            return CompilerType.find(Javac.class);
                        }
                    });
                }
            };
            return obj;
        }
    }

    /** The host's compiler type of Java sources: javac, the classes beside the sources. */
    public static class Javac extends CompilerType {
        public HelpCtx getHelpCtx() {
            return new HelpCtx(Javac.class.getName());
        }

        public void prepareJob(CompilerJob job, Class type, DataObject obj) {
            job.add(new JavacCompiler(obj.getPrimaryFile()));
        }
    }

    static class JavacCompiler extends Compiler {
        final FileObject source;

        JavacCompiler(FileObject source) {
            this.source = source;
        }

        public Class compilerGroupClass() {
            return JavacGroup.class;
        }

        /** Up to date when the class beside the source is newer, as after the enhancer ran. */
        public boolean isUpToDate() {
            File file = NbClassPath.toFile(source);
            return new File(file.getParentFile(), file.getName().replaceAll("java$", "class")).lastModified()
                    >= file.lastModified();
        }

        public boolean equals(Object o) {
            return super.equals(o) && ((JavacCompiler) o).source == source;
        }

        public int hashCode() {
            return source.hashCode();
        }
    }

    public static class JavacGroup extends CompilerGroup {
        private final List files = new ArrayList();

        public void add(Compiler c) {
            files.add(((JavacCompiler) c).source);
        }

        public boolean start() {
            PrintWriter out = TopManager.getDefault().getIO("Compiler", false).getOut();
            boolean ok = true;
            for (Object f : files) {
                File file = NbClassPath.toFile((FileObject) f);
                File root;
                try {
                    root = NbClassPath.toFile(((FileObject) f).getFileSystem().getRoot());
                } catch (IOException e) {
                    return false;
                }
                out.println("javac " + file);
                ok &= javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
                        "-d", root.getPath(), "-sourcepath", root.getPath(), file.getPath()) == 0;
            }
            return ok;
        }
    }
}
