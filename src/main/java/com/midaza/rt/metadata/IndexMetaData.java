package com.midaza.rt.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A named index: the ordered names of its members, the member settings and the
 * index settings. Classes refer to the indexes they use
 * ({@link ClassMetaData#addUsedIndex(IndexMetaData)}); one index may be used by
 * several classes.
 * <p>
 * The member names (the key order) and the member meta data are kept apart:
 * member meta data may exist for a name before the name is listed, and the
 * meta data of a listed name is created on demand.
 */
public class IndexMetaData
    extends MetaData
{
    private static final boolean DEFAULT_UNIQUE = false;
    private static final int DEFAULT_MAX_ENTRIES = 32;
    private static final int DEFAULT_MAX_DUP_ENTRIES = 32;

    private String className;
    private final List members = new ArrayList();
    private final Map name2Member = new LinkedHashMap();
    private boolean builtIn;
    private String mark;

    private boolean unique = DEFAULT_UNIQUE;
    private boolean uniqueIsDefault = true;
    private boolean fulltext;
    private boolean fulltextIsDefault = true;
    private boolean explicit;
    private boolean explicitIsDefault = true;
    private String service;
    private boolean serviceIsDefault = true;
    private int maxEntries = DEFAULT_MAX_ENTRIES;
    private boolean maxEntriesIsDefault = true;
    private int maxDupEntries = DEFAULT_MAX_DUP_ENTRIES;
    private boolean maxDupEntriesIsDefault = true;

    public IndexMetaData(String name)
    {
        super(name);
    }

    /**
     * Adds the given member meta data under its name, replacing any member
     * meta data of that name. The member list is not changed.
     */
    public void addIndexMemberMetaData(IndexMemberMetaData member)
    {
        name2Member.put(member.getName(), member);
    }

    /**
     * Appends a member name to the key order.
     */
    public void appendMember(String memberName)
    {
        members.add(memberName);
    }

    /**
     * The class the member names refer to, or null if they refer to the
     * class that uses the index.
     */
    public String getClassName()
    {
        return className;
    }

    public boolean getExplicit()
    {
        return explicit;
    }

    public boolean getFulltext()
    {
        return fulltext;
    }

    public boolean getFulltextIsDefault()
    {
        return fulltextIsDefault;
    }

    /**
     * The member meta data of every listed member, in key order; missing
     * member meta data is created with default settings.
     */
    public IndexMemberMetaData[] getIndexMemberMetaData()
    {
        IndexMemberMetaData[] result = new IndexMemberMetaData[members.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = getOrCreateIndexMemberMetaData((String)members.get(i));
        }
        return result;
    }

    /**
     * The member meta data of the given name, or null.
     */
    public IndexMemberMetaData getIndexMemberMetaData(String memberName)
    {
        return (IndexMemberMetaData)name2Member.get(memberName);
    }

    /**
     * A mark the backend sets on the index (e.g. "changed"), or null.
     */
    public String getMark()
    {
        return mark;
    }

    public int getMaxDupEntries()
    {
        return maxDupEntries;
    }

    public boolean getMaxDupEntriesIsDefault()
    {
        return maxDupEntriesIsDefault;
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }

    public boolean getMaxEntriesIsDefault()
    {
        return maxEntriesIsDefault;
    }

    /**
     * The member names in key order.
     */
    public String[] getMembers()
    {
        return (String[])members.toArray(new String[members.size()]);
    }

    /**
     * All member meta data: that of every listed member, in key order and
     * created if missing (see {@link #getIndexMemberMetaData()}), then that of
     * names which are not listed, in the order they were added.
     */
    public IndexMemberMetaData[] getOrCreateIndexMemberMetaData()
    {
        List result = new ArrayList(Arrays.asList(getIndexMemberMetaData()));
        for(Iterator i = name2Member.values().iterator(); i.hasNext(); ) {
            Object member = i.next();
            if(!result.contains(member)) {
                result.add(member);
            }
        }
        return (IndexMemberMetaData[])result.toArray(new IndexMemberMetaData[result.size()]);
    }

    /**
     * Returns the member meta data of the given name, creating it with default
     * settings if needed. The member list is not changed.
     */
    public IndexMemberMetaData getOrCreateIndexMemberMetaData(String memberName)
    {
        IndexMemberMetaData result = getIndexMemberMetaData(memberName);
        if(result == null) {
            result = new IndexMemberMetaData(this, memberName);
            name2Member.put(memberName, result);
        }
        return result;
    }

    public String getService()
    {
        return service;
    }

    public boolean getServiceIsDefault()
    {
        return serviceIsDefault;
    }

    public boolean getUnique()
    {
        return unique;
    }

    public boolean getUniqueDefault()
    {
        return DEFAULT_UNIQUE;
    }

    public boolean getUniqueIsDefault()
    {
        return uniqueIsDefault;
    }

    /**
     * Whether the index comes with a built-in class.
     */
    public boolean isBuiltIn()
    {
        return builtIn;
    }

    /**
     * Whether both describe the same stored index: name, uniqueness, members
     * and tree sizes. Marks and the other settings are not compared.
     */
    boolean isEqual(IndexMetaData other)
    {
        return name.equals(other.name)
            && unique == other.unique
            && members.equals(other.members)
            && maxEntries == other.maxEntries
            && maxDupEntries == other.maxDupEntries;
    }

    /**
     * Removes the member meta data of the given name. The member list is not
     * changed.
     */
    public void removeIndexMemberMetaData(String memberName)
    {
        name2Member.remove(memberName);
    }

    public void rename(String newName)
    {
        this.name = newName;
    }

    void setBuiltIn(boolean builtIn)
    {
        this.builtIn = builtIn;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public void setExplicit(boolean explicit)
    {
        this.explicit = explicit;
    }

    public void setExplicitIsDefault(boolean isDefault)
    {
        this.explicitIsDefault = isDefault;
    }

    public void setFulltext(boolean fulltext)
    {
        this.fulltext = fulltext;
    }

    public void setFulltextIsDefault(boolean isDefault)
    {
        this.fulltextIsDefault = isDefault;
    }

    public void setMark(String mark)
    {
        this.mark = mark;
    }

    public void setMaxDupEntries(int maxDupEntries)
    {
        this.maxDupEntries = maxDupEntries;
    }

    public void setMaxDupEntriesIsDefault(boolean isDefault)
    {
        this.maxDupEntriesIsDefault = isDefault;
    }

    public void setMaxEntries(int maxEntries)
    {
        this.maxEntries = maxEntries;
    }

    public void setMaxEntriesIsDefault(boolean isDefault)
    {
        this.maxEntriesIsDefault = isDefault;
    }

    /**
     * Replaces the member names; the member meta data is kept.
     * @param memberNames a list of Strings
     */
    public void setMembers(List memberNames)
    {
        members.clear();
        members.addAll(memberNames);
    }

    public void setService(String service)
    {
        this.service = service;
    }

    public void setServiceIsDefault(boolean isDefault)
    {
        this.serviceIsDefault = isDefault;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public void setUniqueIsDefault(boolean isDefault)
    {
        this.uniqueIsDefault = isDefault;
    }

    /**
     * Reports this index and then its members, in key order.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        if(visitor.startIndex(this)) {
            visitor.startIndexMembers();
            IndexMemberMetaData[] all = getIndexMemberMetaData();
            for(int i = 0; i < all.length; i++) {
                all[i].visit(visitor);
            }
            visitor.finishedIndexMembers();
        }
        visitor.finishedIndex();
    }
}
