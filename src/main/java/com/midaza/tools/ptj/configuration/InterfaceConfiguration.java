/*
 * Adds the name of an implementation, null until set, to the class-or-interface settings. Setting
 * it fires a change event. visit reports it after the inherited settings and closes with
 * finishedClass, as a class configuration does.
 */
package com.midaza.tools.ptj.configuration;

import com.midaza.rt.metadata.ClassMetaData;

public class InterfaceConfiguration extends ClassOrInterfaceConfiguration {

  private String DEFAULT_VALUE_IMPLEMENTATION = null;
  private String implementation = DEFAULT_VALUE_IMPLEMENTATION;

  InterfaceConfiguration(GlobalConfiguration globalConfiguration, ClassMetaData classData) {
    super(globalConfiguration, classData);
  }

  public String getImplementation() {
    return implementation;
  }

  private boolean getImplementationIsDefault() {
    // Default means reference-equal to null, so any non-null string, even an empty one, counts as
    // customized.
    return implementation == DEFAULT_VALUE_IMPLEMENTATION;
  }

  public void setImplementation(String implementation) {
    this.implementation = implementation;
    fireConfChanged(new ConfigurationChangeEvent(this));
  }

  public void visit(ConfigurationVisitor cv) {
    if (cv.startInterface(this) == true) {
      super.visit(cv);
      cv.onInterfaceImplementation(this.getImplementation(), this.getImplementationIsDefault());
      cv.finishedClass();
    }
  }

}
