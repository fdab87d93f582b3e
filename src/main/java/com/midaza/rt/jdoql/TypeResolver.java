package com.midaza.rt.jdoql;

import com.midaza.rt.db.LocalPersManagerFactory;
import com.midaza.rt.db.LocalPersistenceManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the classes that the declarations and casts of a query name, as Java does within the
 * candidate class's source: primitive types, fully qualified names, the single-type imports, the
 * candidate class itself, the classes of its package, the on-demand imports and java.lang, in
 * this order. Classes are loaded with the candidate class's loader, then as the persistence
 * manager factory loads user classes.
 */
final class TypeResolver {

    private static final HashMap PRIMITIVES = new HashMap();

    static {
        PRIMITIVES.put("boolean", Boolean.TYPE);
        PRIMITIVES.put("byte", Byte.TYPE);
        PRIMITIVES.put("char", Character.TYPE);
        PRIMITIVES.put("short", Short.TYPE);
        PRIMITIVES.put("int", Integer.TYPE);
        PRIMITIVES.put("long", Long.TYPE);
        PRIMITIVES.put("float", Float.TYPE);
        PRIMITIVES.put("double", Double.TYPE);
    }

    private final Class candidateClass;
    private final LocalPersistenceManager pm;
    /** Simple name to class, of the single-type imports. */
    private final HashMap singleImports = new HashMap();
    /** The package names of the on-demand imports. */
    private final ArrayList onDemandImports = new ArrayList();

    TypeResolver(Class candidateClass, LocalPersistenceManager pm) {
        this.candidateClass = candidateClass;
        this.pm = pm;
    }

    static boolean isPrimitive(String name) {
        return PRIMITIVES.containsKey(name);
    }

    /**
     * Takes in the imports: "import a.b.C; import a.d.*", the semicolon after the last one
     * being optional.
     */
    void declareImports(String text, Errors errors) {
        if (text == null || text.trim().length() == 0)
            return;
        Scanner s = new Scanner(text, errors);
        while (s.kind != Scanner.EOF) {
            if (!s.isIdent("import"))
                throw errors.syntax("'import' expected", s.pos);
            s.next();
            int pos = s.pos;
            StringBuffer name = new StringBuffer(s.expectIdent());
            boolean onDemand = false;
            while (s.is(".")) {
                s.next();
                if (s.is("*")) {
                    s.next();
                    onDemand = true;
                    break;
                }
                name.append('.').append(s.expectIdent());
            }
            if (onDemand) {
                onDemandImports.add(name.toString());
            }
            else {
                if (name.indexOf(".") < 0)
                    throw errors.syntax("qualified class name expected", pos);
                Class c = resolve(name.toString());
                if (c == null)
                    throw errors.semantic("imported class " + name + " not found");
                String simple = name.substring(name.lastIndexOf(".") + 1);
                singleImports.put(simple, c);
            }
            if (s.kind == Scanner.EOF)
                break;
            s.expect(";");
        }
    }

    /**
     * The class or primitive type of the given name, or null when there is none.
     */
    Class resolve(String name) {
        Class c = (Class) PRIMITIVES.get(name);
        if (c != null)
            return c;
        int dot = name.indexOf('.');
        if (dot < 0)
            return resolveSimple(name);
        c = load(name);
        if (c != null)
            return c;
        // a nested class, e.g. Outer.Inner with Outer imported, or a.b.Outer.Inner
        Class outer = resolveSimple(name.substring(0, dot));
        if (outer != null)
            return load(outer.getName() + "$" + name.substring(dot + 1).replace('.', '$'));
        String n = name;
        for (int i = n.lastIndexOf('.'); i > 0; i = n.lastIndexOf('.', i - 1)) {
            n = n.substring(0, i) + "$" + n.substring(i + 1);
            c = load(n);
            if (c != null)
                return c;
        }
        return null;
    }

    private Class resolveSimple(String name) {
        Class c = (Class) singleImports.get(name);
        if (c != null)
            return c;
        if (candidateClass != null) {
            String own = candidateClass.getName();
            if (own.substring(own.lastIndexOf('.') + 1).equals(name))
                return candidateClass;
            Package p = candidateClass.getPackage();
            c = load(p == null || p.getName().length() == 0 ? name : p.getName() + "." + name);
            if (c != null)
                return c;
        }
        for (int i = 0; i < onDemandImports.size(); i++) {
            c = load(onDemandImports.get(i) + "." + name);
            if (c != null)
                return c;
        }
        return load("java.lang." + name);
    }

    private Class load(String name) {
        if (candidateClass != null && candidateClass.getClassLoader() != null) {
            try {
                return Class.forName(name, false, candidateClass.getClassLoader());
            }
            catch (ClassNotFoundException e) {
                // try the other loaders
            }
            catch (LinkageError e) {
                // e.g. a name that differs in case from the class file's name
            }
        }
        try {
            if (pm != null)
                return ((LocalPersManagerFactory) pm.getPersistenceManagerFactory()).loadUserClass(name);
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (LinkageError e) {
            return null;
        }
    }
}
