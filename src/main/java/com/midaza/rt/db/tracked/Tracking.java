package com.midaza.rt.db.tracked;

import com.midaza.rt.db.ExtendedStateManager;
import com.midaza.rt.db.LocalPersistenceManager;
import com.midaza.rt.db.LookupReference;
import com.midaza.rt.db.PersistentObject;
import com.midaza.rt.db.Referencable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * What the tracked classes share: marking the owner dirty, the views (iterators, sub lists, key
 * sets, ...) that mark the owner dirty when they change the content, and the wrapped form of the
 * content used by the active cache.
 */
final class Tracking {

    /**
     * The methods of the collection and map interfaces and their views that change the content.
     */
    private static final Set MUTATORS = new HashSet(Arrays.asList(new String[] {
        "add", "addAll", "addFirst", "addLast", "clear", "compute", "computeIfAbsent",
        "computeIfPresent", "merge", "offer", "offerFirst", "offerLast", "poll", "pollFirst",
        "pollLast", "pollFirstEntry", "pollLastEntry", "pop", "push", "put", "putAll",
        "putIfAbsent", "remove", "removeAll", "removeFirst", "removeFirstOccurrence", "removeIf",
        "removeLast", "removeLastOccurrence", "replace", "replaceAll", "retainAll", "set",
        "setValue", "sort"
    }));

    /**
     * The interfaces of the views that are wrapped in turn when a view returns them.
     */
    private static final Set VIEWS = new HashSet(Arrays.asList(new Class[] {
        Iterator.class, ListIterator.class, Collection.class, Set.class, List.class,
        SortedSet.class, NavigableSet.class, Map.class, SortedMap.class, NavigableMap.class,
        Map.Entry.class
    }));

    private Tracking() {
    }

    /**
     * Marks the object of the state manager dirty; does nothing without a state manager.
     */
    static void makeDirty(StateManager sm) {
        if (sm != null) {
            sm.makeDirty(((ExtendedStateManager) sm).getPersistenceCapable(), null);
        }
    }

    /**
     * Wraps a view of the content of a tracked object so that changes through it mark the owner
     * dirty. A view that is already wrapped is returned as it is.
     * @param owner the tracked object
     * @param type the interface the view is used as
     */
    static Object view(PersistenceCapable owner, Object view, Class type) {
        return view(owner, view, type, false);
    }

    /**
     * Wraps the entry set of a tracked map; changes through its entries (setValue) mark the
     * owner dirty as well.
     */
    static Object entrySetView(PersistenceCapable owner, Object entrySet) {
        return view(owner, entrySet, Set.class, true);
    }

    /**
     * @param entries whether the view is (or iterates over) the entry set of a map, whose
     * entries are wrapped as well
     */
    private static Object view(PersistenceCapable owner, Object view, Class type, boolean entries) {
        if (Proxy.isProxyClass(view.getClass())
            && Proxy.getInvocationHandler(view) instanceof ViewHandler && type.isInstance(view)) {
            return view;
        }
        return Proxy.newProxyInstance(Tracking.class.getClassLoader(), new Class[] { type },
                                      new ViewHandler(owner, view, entries));
    }

    /**
     * Passes each call on to the view, after marking the owner dirty if the call changes the
     * content.
     */
    private static final class ViewHandler implements InvocationHandler {
        private final PersistenceCapable owner;
        private final Object view;
        private final boolean entries;

        ViewHandler(PersistenceCapable owner, Object view, boolean entries) {
            this.owner = owner;
            this.view = view;
            this.entries = entries;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (MUTATORS.contains(name)) {
                owner.jdoMakeDirty(null);
            }
            if (entries && (name.equals("forEach") || name.equals("forEachRemaining"))
                && args != null && args.length == 1 && args[0] instanceof Consumer) {
                final Consumer action = (Consumer) args[0];
                args = new Object[] { new Consumer() {
                    public void accept(Object o) {
                        action.accept(wrapEntry(o));
                    }
                } };
            }
            Object result;
            try {
                result = method.invoke(view, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (result == null) {
                return null;
            }
            Class type = method.getReturnType();
            if (VIEWS.contains(type)) {
                return view(owner, result, type, entries || name.equals("entrySet"));
            }
            // the elements of an entry set iterator are the entries of the map
            if (entries && result instanceof Map.Entry
                && (name.equals("next") || name.equals("previous"))) {
                return view(owner, result, Map.Entry.class, false);
            }
            if (entries && result instanceof Stream) {
                return ((Stream) result).map(new Function() {
                    public Object apply(Object o) {
                        return wrapEntry(o);
                    }
                });
            }
            if (entries && name.equals("toArray") && result instanceof Object[]
                && result.getClass().getComponentType().isAssignableFrom(Map.Entry.class)) {
                Object[] array = (Object[]) result;
                for (int i = 0; i < array.length; i++) {
                    array[i] = wrapEntry(array[i]);
                }
            }
            return result;
        }

        private Object wrapEntry(Object o) {
            return o instanceof Map.Entry ? view(owner, o, Map.Entry.class, false) : o;
        }
    }

    /**
     * A new instance of a tracked class through its public no-argument constructor.
     */
    static Object newInstance(Class cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create an instance of " + cls.getName()
                                            + ": " + e);
        }
    }

    /**
     * The wrapped form of the given elements; see {@link TrackedCollection#wrapCollection()}.
     */
    static Object[] wrap(Object[] elements) {
        Object[] result = new Object[elements.length];
        for (int i = 0; i < elements.length; i++) {
            Object o = elements[i];
            if (o instanceof PersistenceCapable) {
                Referencable id =
                    LocalPersistenceManager.getInternalObjectId((PersistenceCapable) o);
                result[i] = id == null ? o : new LookupReference(id);
            } else if (o instanceof Date) {
                result[i] = ((Date) o).clone();
            } else {
                result[i] = o;
            }
        }
        return result;
    }

    /**
     * A new collection of the given class with the wrapped elements; see
     * {@link TrackedCollection#unwrapCollection(Class, Object, LocalPersistenceManager)}.
     */
    static PersistentObject unwrap(Class cls, Object[] wrapper, LocalPersistenceManager lpm) {
        Object[] elements = new Object[wrapper.length];
        for (int i = 0; i < wrapper.length; i++) {
            Object o = wrapper[i];
            if (o instanceof Referencable) {
                elements[i] = lpm.getObject((Referencable) o);
            } else if (o instanceof Date) {
                elements[i] = ((Date) o).clone();
            } else {
                elements[i] = o;
            }
        }
        Object result;
        try {
            result = cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw lpm.bindingSupport().runtime("cannot create an instance of " + cls.getName(), e);
        }
        if (result instanceof LazyInitializableCollection) {
            ((LazyInitializableCollection) result).tempSet(elements);
        } else {
            ((Collection) result).addAll(Arrays.asList(elements));
        }
        return (PersistentObject) result;
    }
}
