/*
 * Holds named, typed option values that Swing change listeners observe. A static registry creates
 * one instance per class, or per class plus option name, on first lookup and returns that same
 * instance afterwards. Boolean options can render as a check-box menu item whose toggling writes
 * back through setState, which notifies listeners only when the value really changes. The listener
 * list and the event are transient and are rebuilt when the object is read back from a stream.
 */
package com.midaza.tools.browser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class BasicOption
    implements Serializable
{

    /**
     * Registry keyed by the class name alone, or by the class name followed directly by an option
     * name; put can insert under any key.
     */
    private static Map classes = new HashMap();
    protected transient EventListenerList listenerList;
    protected transient ChangeEvent changeEvent;
    protected Object state;
    protected String name;
    protected Class type;
    private static final long serialVersionUID = 5633528687962246738L;
    /**
     * Both Class fields start null and are filled through class$ on first use, then reused.
     */
    static Class class$javax$swing$event$ChangeListener;
    static Class class$java$lang$Boolean;

    public BasicOption()
    {
        listenerList = new EventListenerList();
        changeEvent = new ChangeEvent(this);
    }

    public void addChangeListener(ChangeListener changelistener)
    {
        listenerList.add(class$javax$swing$event$ChangeListener == null ? (class$javax$swing$event$ChangeListener = class$("javax.swing.event.ChangeListener")) : class$javax$swing$event$ChangeListener, changelistener);
    }

    /**
     * Loads a class by name and turns a missing class into NoClassDefFoundError.
     */
    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Boolean options start as false; options of any other type start as null.
     */
    protected static Object defaultStateFor(Class c)
    {
        if(c == (class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean")) : class$java$lang$Boolean))
            return new Boolean(false);
        else
            return null;
    }

    public static BasicOption findOption(String s)
    {
        try
        {
            Class c = Class.forName(s);
            String className = c.getName();
            BasicOption option = (BasicOption)classes.get(className);
            if(option == null)
            {
                // The first lookup of a class creates it through its no-argument constructor and
                // caches it; any reflective failure prints a stack trace and the method returns
                // null.
                option = (BasicOption)c.newInstance();
                classes.put(className, option);
            }
            return option;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            classnotfoundexception.printStackTrace();
        }
        catch(IllegalAccessException illegalaccessexception)
        {
            illegalaccessexception.printStackTrace();
        }
        catch(InstantiationException instantiationexception)
        {
            instantiationexception.printStackTrace();
        }
        return null;
    }

    public static BasicOption findOption(String s, String name, Class type)
    {
        try
        {
            Class c = Class.forName(s);
            String className = c.getName();
            // The option name is appended with no separator, so class com.x.Opt with name "Sound"
            // uses the key "com.x.OptSound".
            BasicOption option = (BasicOption)classes.get((new StringBuffer(String.valueOf(className))).append(name).toString());
            if(option == null)
            {
                // Name, type and default state are set only on creation; a later lookup with the
                // same key keeps them and must pass the same type, or it throws.
                option = (BasicOption)c.newInstance();
                option.name = name;
                option.type = type;
                option.state = defaultStateFor(type);
                classes.put((new StringBuffer(String.valueOf(className))).append(name).toString(), option);
            } else
            if(option.type != type)
                throw new IllegalArgumentException((new StringBuffer("Option already exists with different type: ")).append(option.type).toString());
            return option;
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            classnotfoundexception.printStackTrace();
        }
        catch(IllegalAccessException illegalaccessexception)
        {
            illegalaccessexception.printStackTrace();
        }
        catch(InstantiationException instantiationexception)
        {
            instantiationexception.printStackTrace();
        }
        return null;
    }

    public static void fireAllOptions()
    {
        // Fires a change event on every registered option, whether or not its state changed.
        for(Iterator iterator = getAllOptions().iterator(); iterator.hasNext(); ((BasicOption)iterator.next()).fireStateChanged());
        return;
    }

    protected void fireStateChanged()
    {
        Object listeners[] = listenerList.getListenerList();
        // EventListenerList stores class and listener in alternating slots, so stepping back by
        // two from the end visits listeners in reverse order of addition.
        for(int i = listeners.length - 2; i >= 0; i -= 2)
            if(listeners[i] == (class$javax$swing$event$ChangeListener == null ? (class$javax$swing$event$ChangeListener = class$("javax.swing.event.ChangeListener")) : class$javax$swing$event$ChangeListener))
                ((ChangeListener)listeners[i + 1]).stateChanged(changeEvent);

    }

    public static Collection getAllOptions()
    {
        return classes.values();
    }

    public JMenuItem getJMenuItem()
    {
        // Only Boolean options get a menu item; other types return null.
        if(type == (class$java$lang$Boolean == null ? (class$java$lang$Boolean = class$("java.lang.Boolean")) : class$java$lang$Boolean))
        {
            final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name, ((Boolean)state).booleanValue());
            ChangeListener changelistener = new ChangeListener() {

                public void stateChanged(ChangeEvent changeevent)
                {
                    // Change events also arrive for other button-model changes, but setState
                    // ignores a value equal to the current one, so only real toggles reach
                    // listeners.
                    setState(new Boolean(((JCheckBoxMenuItem)changeevent.getSource()).getState()));
                }

            };
            mi.addChangeListener(changelistener);
            return mi;
        } else
        {
            return null;
        }
    }

    public JMenuItem[] getJMenuItems()
    {
        JMenuItem jmenuitem = getJMenuItem();
        // Returns an empty array instead of an array holding null when there is no item.
        return jmenuitem != null ? (new JMenuItem[] {
            jmenuitem
        }) : new JMenuItem[0];
    }

    public String getName()
    {
        return name;
    }

    public Class getOptionType()
    {
        return type;
    }

    public Object getState()
    {
        return state;
    }

    public static void put(String s, BasicOption basicoption)
    {
        classes.put(s, basicoption);
    }

    private void readObject(ObjectInputStream objectinputstream)
        throws IOException, ClassNotFoundException
    {
        // Transient fields come back null, so the listener list and event are recreated after the
        // default fields are read.
        objectinputstream.defaultReadObject();
        listenerList = new EventListenerList();
        changeEvent = new ChangeEvent(this);
    }

    public void removeChangeListener(ChangeListener changelistener)
    {
        listenerList.remove(class$javax$swing$event$ChangeListener == null ? (class$javax$swing$event$ChangeListener = class$("javax.swing.event.ChangeListener")) : class$javax$swing$event$ChangeListener, changelistener);
    }

    public void setState(Object obj)
    {
        // The value must be exactly of class type; an instance of a subclass is rejected.
        if(obj.getClass() != type)
            throw new IllegalArgumentException((new StringBuffer("state must be of type ")).append(type).toString());
        // Setting the current value again notifies nobody.
        if(!state.equals(obj))
        {
            state = obj;
            fireStateChanged();
        }
    }


}
