package com.midaza.rt.jdoql;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reads one field of objects of one class.
 * <p>
 * For a field of an enhanced class the enhancer generated the static accessor
 * jdoGet&lt;field&gt;(Owner), which asks the object's state manager to load the field when it is
 * not loaded (for LocalStateManager: the persistence manager reads the object), and otherwise
 * returns the field. The reader calls that accessor, so that a hollow object is read from the
 * database. A field without accessor (of a class that is not enhanced, or a field that is not
 * managed) is read by reflection.
 */
final class FieldReader {

    private final Class type;
    private final Field field;
    private final Method accessor;

    private FieldReader(Class type, Field field, Method accessor) {
        this.type = type;
        this.field = field;
        this.accessor = accessor;
    }

    /**
     * The field of the given name in c or its superclasses, or null.
     */
    static Field findField(Class c, String name) {
        for (Class k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredField(name);
            }
            catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * The reader of the named field of the objects of class c, or null when c has no such field.
     */
    static FieldReader make(Class c, String name, Errors errors) {
        Field field = findField(c, name);
        if (field == null)
            return null;
        Method accessor = null;
        Class owner = field.getDeclaringClass();
        try {
            Method m = owner.getDeclaredMethod("jdoGet" + name, new Class[] { owner });
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == field.getType())
                accessor = m;
        }
        catch (NoSuchMethodException e) {
            // not enhanced, or not a managed field
        }
        try {
            if (accessor != null)
                accessor.setAccessible(true);
            else
                field.setAccessible(true);
        }
        catch (RuntimeException e) {
            throw errors.query("Field " + name + " of " + owner.getName() + " cannot be read", e);
        }
        return new FieldReader(c, field, accessor);
    }

    /**
     * The class this reader was made for.
     */
    Class getType() {
        return type;
    }

    /**
     * The value of the field of obj, an instance of the class of this reader; primitive values
     * come wrapped.
     */
    Object read(Object obj, Errors errors) {
        try {
            if (accessor != null)
                return accessor.invoke(null, new Object[] { obj });
            return field.get(obj);
        }
        catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw errors.query("Cannot read field " + field.getName(), t);
        }
        catch (IllegalAccessException e) {
            throw errors.query("Cannot read field " + field.getName(), e);
        }
    }
}
