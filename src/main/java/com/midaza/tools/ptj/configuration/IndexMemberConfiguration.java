/*
 * Edits one member of an index by delegating descending order, lexical order and significance to
 * an IndexMemberMetaData, and reaches the enclosing IndexConfiguration for the class and index
 * names. The constructor registers this object as the metadata's extension, which is how
 * IndexConfiguration finds it again from the member metadata. Value setters always fire a change
 * event, while the IsDefault setters fire only when the flag is set to true. visit reports the
 * three settings, each with its default flag, between startIndexMemberConfiguration and
 * finishedIndexMember.
 */
package com.midaza.tools.ptj.configuration;

public class IndexMemberConfiguration extends Configuration {
  private IndexConfiguration enclosingIndexConfiguration;
  private com.midaza.rt.metadata.IndexMemberMetaData myIndexMemberData;

  /**
   * Sets this object as the metadata's extension, replacing any earlier one; the metadata argument
   * is dereferenced here.
   */
  IndexMemberConfiguration(IndexConfiguration enclosingIndexConfiguration, com.midaza.rt.metadata.IndexMemberMetaData indexMemberData) {
    this.enclosingIndexConfiguration = enclosingIndexConfiguration;
    this.myIndexMemberData = indexMemberData;
    this.myIndexMemberData.setExtension( this);
  }

  public String getBaseClassName() {
    return enclosingIndexConfiguration.getClassName();
  }

  public boolean getDescending() {
    return myIndexMemberData.getDescending();
  }

  public boolean getDescendingDefault() {
    return myIndexMemberData.getDescendingDefault();
  }

  public boolean getDescendingIsDefault() {
    return myIndexMemberData.getDescendingIsDefault();
  }

  public IndexConfiguration getIndexConfiguration() {
    return enclosingIndexConfiguration;
  }

  public String getIndexName() {
    return enclosingIndexConfiguration.getName();
  }

  public boolean getLexicalOrder() {
    return myIndexMemberData.getLexicalOrder();
  }

  public boolean getLexicalOrderDefault() {
    return myIndexMemberData.getLexicalOrderDefault();
  }

  public boolean getLexicalOrderIsDefault() {
    return myIndexMemberData.getLexicalOrderIsDefault();
  }

  public String getName() {
    return myIndexMemberData.getName();
  }

  public int getSignificance() {
    return myIndexMemberData.getSignificance();
  }

  public boolean getSignificanceIsDefault() {
    return myIndexMemberData.getSignificanceIsDefault();
  }

  public void setDescending(boolean b) {
    myIndexMemberData.setDescending( b);
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * Switching the flag to false fires no event; only returning to the default notifies listeners.
   */
  public void setDescendingIsDefault(boolean b) {
    myIndexMemberData.setDescendingIsDefault( b);
    if (b)
      this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setLexicalOrder(boolean b) {
    myIndexMemberData.setLexicalOrder( b);
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setLexicalOrderIsDefault(boolean b) {
    myIndexMemberData.setLexicalOrderIsDefault( b);
    if (b)
      this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setSignificance(int val) {
    myIndexMemberData.setSignificance( val);
    this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void setSignificanceIsDefault(boolean b) {
    myIndexMemberData.setSignificanceIsDefault( b);
    if (b)
      this.fireConfChanged(new ConfigurationChangeEvent(this));
  }

  /**
   * startIndexMemberConfiguration decides whether the member is visited; inherited settings are
   * reported first.
   */
  public void visit(ConfigurationVisitor cv) {
    if (cv.startIndexMemberConfiguration(this) == true) {
      super.visit(cv);

      cv.onIndexMemberDescending(this.getDescending(), this.getDescendingIsDefault());
      cv.onIndexMemberLexicalOrder(this.getLexicalOrder(), this.getLexicalOrderIsDefault());
      cv.onIndexMemberSignificance(this.getSignificance(), this.getSignificanceIsDefault());

      cv.finishedIndexMember();
    }
  }
}
