/*
 * Base for protocol-specific factories of three builder kinds. The static make finds a subclass by
 * a naming convention, obtains it through that subclass's static getInstance, and sets the
 * requested protocol on the result before returning it. The reflective failures it catches each
 * become a BuilderException whose message names the protocol.
 */
package com.midaza.tools.ptjx.enhance.builder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class AdapterFactory {
    /**
     * Filled in by make after getInstance returns, so it holds the protocol exactly as the caller
     * passed it, not the lowercased package part.
     */
    String protocol;

    /**
     * Looks up the module class by protocol name, lowercased with ':' turned into '.'. For
     * example, "Foo:Bar" loads com.midaza.tools.ptjx.enhance.builder.foo.bar.AdapterFactory, which
     * needs a static no-argument getInstance.
     */
    public static AdapterFactory make(String protocol) {
        AdapterFactory af = null;
        StringBuffer factoryClassName = new StringBuffer("com.midaza.tools.ptjx.enhance.builder.");
        factoryClassName.append(protocol.toLowerCase().replace(':', '.'));
        factoryClassName.append(".AdapterFactory");

        try {
            @SuppressWarnings("unchecked")
            Method mtd = Class.forName(factoryClassName.toString()).getDeclaredMethod("getInstance", new Class[]{});
            // The call uses a null receiver, so getInstance must be static; an exception thrown
            // inside it arrives as InvocationTargetException.
            af = (AdapterFactory) mtd.invoke(null, new Object[]{});
        } catch (NoSuchMethodException e) {
            throw new BuilderException("invalid module for protocol " + protocol + "[" + e + "]", e);
        } catch (InvocationTargetException e) {
            throw new BuilderException("incorrect module for protocol " + protocol + "[" + e + "]", e);
        } catch (IllegalAccessException e) {
            throw new BuilderException("corrupt module for protocol " + protocol + "[" + e + "]", e);
        } catch (ClassNotFoundException e) {
            throw new BuilderException("no module for protocol " + protocol);
        } catch (ExceptionInInitializerError e) {
            // Raised when the module's static initialisation fails while Class.forName loads it;
            // the message carries the underlying cause.
            throw new BuilderException("error in module for protocol " + protocol + "[" + e.getException() + "]");
        }
        af.protocol = protocol;
        return af;
    }

    public abstract PersistentAwareness makePersistentAwareness();

    public abstract PersistentBuilder makePersistentBuilder();

    public abstract SlotMethodBuilder makeSlotMethodBuilder();
}
