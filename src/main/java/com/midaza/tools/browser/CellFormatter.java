/*
 * Turns browser cell values into display strings in three forms: a short form for cells, a fuller
 * form for tool tips, and an editable form whose dates can be parsed back. Each form chooses by
 * the value's runtime type, testing types in a fixed order. The short form follows the class-name
 * and object-state flags that adjustToOption copies from DisplayOptions. Persistent objects are
 * identified through the PersistenceManager's object id, and get returns a shared instance.
 */
package com.midaza.tools.browser;

import com.midaza.odmg.util.MapOfStringToObject;
import com.midaza.rt.db.Identifiable;
import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;
import com.midaza.tools.browser.common.ClassInfo;

import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

public class CellFormatter
{

    /**
     * Created on the first call to get and reused afterwards.
     */
    private static CellFormatter singleton;
    /**
     * Copies of DisplayOptions flags; longClassNames and objectState change what formatValue
     * writes.
     */
    private boolean longClassNames;
    private boolean longOIDs;
    private boolean objectState;
    private DateFormat shortDateFormat;
    private DateFormat mediumDateFormat;
    private DateFormat longDateFormat;
    static Class class$java$util$Date;

    public CellFormatter()
    {
        // The styles 3, 2 and 1 are DateFormat.SHORT, MEDIUM and LONG, in the default locale.
        shortDateFormat = DateFormat.getDateTimeInstance(3, 3);
        mediumDateFormat = DateFormat.getDateTimeInstance(2, 2);
        longDateFormat = DateFormat.getDateTimeInstance(1, 1);
    }

    /**
     * The flags are copies, so later option changes apply only when this is called again.
     */
    public void adjustToOption(DisplayOptions displayoptions)
    {
        longClassNames = displayoptions.getLongClassNames();
        longOIDs = displayoptions.getLongOIDs();
        objectState = displayoptions.getObjectState();
    }

    static Class class$(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    public String formatClassName(String s)
    {
        if(s == null)
            return "";
        // The binary name of an Object array becomes readable before shortening, so with short
        // names it shows as "Object[]"; names of other arrays pass unchanged.
        if(s.equals("[Ljava.lang.Object;"))
            s = "java.lang.Object[]";
        return longClassNames ? s : shortClassName(s);
    }

    public String formatObjectIdentifier(GenericObject genericobject, PersistenceManager persistencemanager)
    {
        // Each primary field is written in the listed order and followed by a space.
        StringBuffer stringbuffer = new StringBuffer();
        try
        {
            ClassInfo classinfo = ClassInfo.getClassInfo(genericobject);
            int primaryFields[] = classinfo.getPrimaryFields();
            for(int i = 0; i < primaryFields.length; i++)
                if(primaryFields[i] == 0)
                {
                    stringbuffer.append(get().formatOid((Identifiable)persistencemanager.getObjectId(genericobject))).append(" ");
                } else
                {
                    Object field = genericobject.getField(primaryFields[i] - 1);
                    if(field != null)
                        stringbuffer.append("\"").append(field.toString()).append("\" ");
                    else
                        stringbuffer.append("\"null\" ");
                }

            // The object state is added in angle brackets only when the objectState flag is set.
            if(objectState)
                stringbuffer.append(" <").append(genericobject.stateToString()).append(">");
        }
        catch(JDOUserException jdouserexception)
        {
            // The exception stops the loop; the text built so far is kept, and the
            // invalid-reference note with the object id follows it.
            stringbuffer.append((new StringBuffer(" Invalid reference: ")).append(formatOid((Identifiable)persistencemanager.getObjectId(genericobject))).toString());
        }
        return stringbuffer.toString();
    }

    public String formatOid(Identifiable identifiable)
    {
        // An id whose text starts with this prefix shows as an empty string.
        if(identifiable.toString().startsWith("(0:0-0#0"))
            return "";
        else
            return identifiable.toString();
    }

    public String formatToolTip(Object obj, PersistenceManager persistencemanager)
    {
        return formatValueLong(obj, persistencemanager);
    }

    public String formatValue(Object obj, PersistenceManager persistencemanager)
    {
        // Type tests run in this order, so a value matching several types takes the first branch;
        // null gives a fixed placeholder.
        if(obj == null)
            return " - null - ";
        if(obj instanceof GenericObject)
        {
            GenericObject genericobject = (GenericObject)obj;
            StringBuffer stringbuffer = new StringBuffer(formatClassName(genericobject.getDatabaseClass().getName()));
            stringbuffer.append(" ");
            stringbuffer.append(formatObjectIdentifier(genericobject, persistencemanager));
            return stringbuffer.toString();
        }
        if(obj instanceof Collection)
            return (new StringBuffer(String.valueOf(formatClassName(obj.getClass().getName())))).append(" (").append(((Collection)obj).size()).append(")").toString();
        if(obj instanceof Map)
            return (new StringBuffer(String.valueOf(formatClassName(obj.getClass().getName())))).append(" (").append(((Map)obj).size()).append(")").toString();
        if(obj instanceof MapOfStringToObject)
            return (new StringBuffer(String.valueOf(formatClassName(obj.getClass().getName())))).append(" (").append(((MapOfStringToObject)obj).size()).append(")").toString();
        // For reference types, Class.toString adds a "class " prefix. A String[2] therefore shows
        // as "String [2]" with short names and as "class java.lang.String [2]" with long names,
        // while an int[4] gives "int [4]" either way.
        if(obj.getClass().isArray())
            return formatClassName((new StringBuffer(String.valueOf(String.valueOf(obj.getClass().getComponentType())))).append(" [").append(Array.getLength(obj)).append("]").toString());
        if(obj instanceof Identifiable)
            return formatOid((Identifiable)obj);
        if(obj instanceof ClassMetaData)
            return formatClassName(((ClassMetaData)obj).getName());
        if(obj instanceof Class)
            return formatClassName(((Class)obj).getName());
        if(obj instanceof ClassInfo.FieldInfo)
        {
            ClassInfo.FieldInfo fieldinfo = (ClassInfo.FieldInfo)obj;
            StringBuffer fieldBuffer = new StringBuffer(formatClassName(fieldinfo.getType()));
            // The item type is shown only for collection fields that declare one.
            if(fieldinfo.isCollection() && fieldinfo.getItemType() != null)
                fieldBuffer.append((new StringBuffer("<")).append(formatClassName(fieldinfo.getItemType())).append(">").toString());
            fieldBuffer.append(" ").append(fieldinfo.getName());
            // A field counts as indexed when it has any primary or secondary index.
            if(fieldinfo.getPrimaryIndexCount() + fieldinfo.getSecondaryIndexCount() > 0)
                fieldBuffer.append(" [indexed]");
            return fieldBuffer.toString();
        }
        if(obj instanceof Date)
            return shortDateFormat.format(obj);
        if(obj instanceof Throwable)
            return (new StringBuffer(String.valueOf(shortClassName(obj.getClass().getName())))).append(" ").append(((Throwable)obj).getMessage()).toString();
        if(obj instanceof String)
            return (String)obj;
        else
            return obj.toString();
    }

    public String formatValueEditable(Object obj, PersistenceManager persistencemanager)
    {
        // Dates use the medium format, the same one parseString reads, so edited text can be
        // parsed back.
        if(obj instanceof Date)
            return mediumDateFormat.format(obj);
        // Persistent objects show their object id in full.
        if(obj instanceof PersistenceCapable)
            return persistencemanager.getObjectId(obj).toString();
        else
            return formatValueLong(obj, persistencemanager);
    }

    public String formatValueLong(Object obj, PersistenceManager persistencemanager)
    {
        if(obj == null)
            return " - null - ";
        // Uses full class names and the long date format, and it never shortens; types not handled
        // here go on to formatValue.
        if(obj instanceof GenericObject)
            return (new StringBuffer(String.valueOf(((GenericObject)obj).getDatabaseClass().getName()))).append(" ").append(formatOid((Identifiable)persistencemanager.getObjectId(obj))).toString();
        if(obj instanceof ClassMetaData)
            return ((ClassMetaData)obj).getName();
        if(obj instanceof Class)
            return ((Class)obj).getName();
        if(obj instanceof Collection)
            return (new StringBuffer(String.valueOf(obj.getClass().getName()))).append(" (").append(((Collection)obj).size()).append(")").toString();
        if(obj instanceof Map)
            return (new StringBuffer(String.valueOf(obj.getClass().getName()))).append(" (").append(((Map)obj).size()).append(")").toString();
        if(obj instanceof MapOfStringToObject)
            return (new StringBuffer(String.valueOf(obj.getClass().getName()))).append(" (").append(((MapOfStringToObject)obj).size()).append(")").toString();
        if(obj instanceof Date)
            return longDateFormat.format(obj);
        if(obj instanceof ClassInfo.FieldInfo)
        {
            ClassInfo.FieldInfo fieldinfo = (ClassInfo.FieldInfo)obj;
            StringBuffer stringbuffer = new StringBuffer(fieldinfo.getType());
            stringbuffer.append(" ").append(fieldinfo.getName());
            // Unlike formatValue, the item type is shown whenever present, whether or not the
            // field is a collection.
            if(fieldinfo.getItemType() != null)
                stringbuffer.append(" <").append(fieldinfo.getItemType()).append(">");
            if(fieldinfo.getPrimaryIndexCount() + fieldinfo.getSecondaryIndexCount() > 0)
                stringbuffer.append(" [indexed]");
            return stringbuffer.toString();
        } else
        {
            return formatValue(obj, persistencemanager);
        }
    }

    public static CellFormatter get()
    {
        // Lazily creates the shared instance on first call.
        if(singleton == null)
            singleton = new CellFormatter();
        return singleton;
    }

    public String getDatePattern()
    {
        // Returns the localized pattern of the medium format, or "" when that format is not a
        // SimpleDateFormat.
        if(mediumDateFormat instanceof SimpleDateFormat)
            return ((SimpleDateFormat)mediumDateFormat).toLocalizedPattern();
        else
            return "";
    }

    public Object parseString(Class c, String s)
        throws ParseException
    {
        // Only Date is supported: any other class raises InvalidParameterException, and text the
        // medium format cannot read raises ParseException.
        if(c.equals(class$java$util$Date == null ? (class$java$util$Date = class$("java.util.Date")) : class$java$util$Date))
            return mediumDateFormat.parse(s);
        else
            throw new InvalidParameterException(c.toString());
    }

    public void setLongClassNames(boolean flag)
    {
        longClassNames = flag;
    }

    public void setLongOIDs(boolean flag)
    {
        longOIDs = flag;
    }

    public static String shortClassName(String s)
    {
        if(s == null)
            return "";
        // Keeps the text after the last dot, so "java.util.Date" gives "Date"; text without a dot
        // is returned as it is.
        int i = s.lastIndexOf(".");
        if(i == -1)
            return s;
        else
            return s.substring(i + 1);
    }

}
