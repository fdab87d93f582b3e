/*
 * Holds the parameter string for one search-engine service of an index, starting as the empty
 * default. setParameters always marks the value as customized and fires a change event, even when
 * the new string equals the default, and nothing here sets the flag back to true. visit reports
 * the string and its flag.
 */
package com.midaza.tools.ptj.configuration;

public class IndexServiceConfiguration extends Configuration {

  private static final String DEFAULT_VALUE_KEY_INDEXES_SERVICES_PARAMETER = "";

  private String parameters = DEFAULT_VALUE_KEY_INDEXES_SERVICES_PARAMETER;
  private boolean parametersIsDefault = true;

  private IndexConfiguration enclosingIndexConfiguration;

  public IndexServiceConfiguration(IndexConfiguration indexConfiguration) {
    this.enclosingIndexConfiguration = indexConfiguration;
  }

  public String getIndexName() {
    return enclosingIndexConfiguration.getName();
  }

  /**
   * Has no name of its own; getIndexName gives the enclosing index's name.
   */
  public String getName() {
    return null;
  }

  public String getParameters() {
    return parameters;
  }

  public boolean getParametersIsDefault() {
    return parametersIsDefault;
  }

  public void setParameters(String parameters) {
    this.parameters = parameters;
    parametersIsDefault = false;
    fireConfChanged( new ConfigurationChangeEvent( this));
  }

  public void visit(ConfigurationVisitor cv) {
    if (cv.startIndexServiceConfiguration(this) == true) {
      super.visit( cv);
      cv.onIndexServiceParameter(this.getParameters(), this.getParametersIsDefault());
      cv.finishedIndexService();
    }
  }
}
