/*
 * Holds one selectable value of an option: a key (the offer name) plus a display name and a short
 * explanation, both of which fall back to text built from the key when unset.
 */
package com.midaza.tools.optionseditor.gui;

public class OptionAlternative {
  private String offerName;
  private String displayName;
  private String shortExplanation;

  public OptionAlternative(String offerName) {
    this.offerName = offerName;
  }

  /**
   * Copies through the getters, so unset fields of the pattern arrive as the pattern's defaults. A
   * pattern keyed "a" with no display name gives "<a>", not one built from the new offer name.
   */
  public OptionAlternative(String offerName, OptionAlternative pattern) {
    this(offerName);
    this.displayName = pattern.getDisplayName();
    this.shortExplanation = pattern.getShortExplanation();
  }


  public String getDisplayName() {
    if (displayName == null) {
      // For offer name "fast" with no display name this returns "<fast>", and the explanation then
      // reads "Value is set to <fast>".
      return new StringBuffer("<").append(offerName).append(">").toString();
    }
    return displayName;
  }

  public String getOfferName() {
    return offerName;
  }

  public String getShortExplanation() {
    if (shortExplanation == null) {
      return new StringBuffer("Value is set to ").append(getDisplayName()).toString();
    }
    return shortExplanation;
  }

  public void setDisplayName(String newDisplayName) {
    displayName = newDisplayName;
  }

  public void setOfferName(String newOfferName) {
    offerName = newOfferName;
  }

  public void setShortExplanation(String shortExplanation) {
    this.shortExplanation = shortExplanation;
  }

  /**
   * Combo boxes render items with this text, so the list shows the key while the label uses
   * getDisplayName.
   */
  public String toString() {
    return getOfferName();
  }

}
