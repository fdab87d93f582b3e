package com.midaza.rt.metadata;

/**
 * The settings of one member of an index: sort order, lexical (national)
 * order and significance.
 * <p>
 * As everywhere in the model, each setting has an IsDefault flag that tells
 * whether the user gave it. The setters leave the flag alone.
 */
public class IndexMemberMetaData
    extends MetaData
{
    private static final boolean DEFAULT_DESCENDING = false;
    private static final boolean DEFAULT_LEXICAL_ORDER = false;
    /**
     * 0: the backend's default significance.
     */
    private static final int DEFAULT_SIGNIFICANCE = 0;

    private final IndexMetaData indexMetaData;

    private boolean descending = DEFAULT_DESCENDING;
    private boolean descendingIsDefault = true;
    private boolean lexicalOrder = DEFAULT_LEXICAL_ORDER;
    private boolean lexicalOrderIsDefault = true;
    private int significance = DEFAULT_SIGNIFICANCE;
    private boolean significanceIsDefault = true;

    IndexMemberMetaData(IndexMetaData indexMetaData, String name)
    {
        super(name);
        this.indexMetaData = indexMetaData;
    }

    public boolean getDescending()
    {
        return descending;
    }

    public boolean getDescendingDefault()
    {
        return DEFAULT_DESCENDING;
    }

    public boolean getDescendingIsDefault()
    {
        return descendingIsDefault;
    }

    /**
     * The index this member belongs to.
     */
    public IndexMetaData getIndexMetaData()
    {
        return indexMetaData;
    }

    public boolean getLexicalOrder()
    {
        return lexicalOrder;
    }

    public boolean getLexicalOrderDefault()
    {
        return DEFAULT_LEXICAL_ORDER;
    }

    public boolean getLexicalOrderIsDefault()
    {
        return lexicalOrderIsDefault;
    }

    public int getSignificance()
    {
        return significance;
    }

    public boolean getSignificanceIsDefault()
    {
        return significanceIsDefault;
    }

    public void setDescending(boolean descending)
    {
        this.descending = descending;
    }

    public void setDescendingIsDefault(boolean isDefault)
    {
        this.descendingIsDefault = isDefault;
    }

    public void setLexicalOrder(boolean lexicalOrder)
    {
        this.lexicalOrder = lexicalOrder;
    }

    public void setLexicalOrderIsDefault(boolean isDefault)
    {
        this.lexicalOrderIsDefault = isDefault;
    }

    public void setSignificance(int significance)
    {
        this.significance = significance;
    }

    public void setSignificanceIsDefault(boolean isDefault)
    {
        this.significanceIsDefault = isDefault;
    }

    /**
     * Reports this member to the visitor.
     */
    public void visit(MetaDataVisitor visitor)
        throws MetaDataVisitor.VisitorException
    {
        visitor.startIndexMember(this);
        visitor.finishedIndexMember();
    }
}
