/*
 * Holds deployment settings: paths to a JDO jar, a runtime jar and an sc path, plus a target VM
 * code that starts as JDK_12 (2).
 */
package com.midaza.tools.dbtoolkit;

import com.midaza.tools.browser.BasicOption;

import java.io.File;

public class DeployOptions extends BasicOption {
  public static int JDK_11 = 1;
  public static int JDK_12 = 2;
  private File jdoJarPath;
  private int targetVm = JDK_12;
  private File rtJarPath;
  private File scPath;
  public DeployOptions() {
    // Names the option by this class's fully qualified name.
    name = getClass().getName();
  }
  public File getJdoJarPath() {
    return jdoJarPath;
  }
  public File getRtJarPath() {
    return rtJarPath;
  }
  public File getScPath() {
    return scPath;
  }
  public int getTargetVm() {
    return targetVm;
  }
  public void setJdoJarPath(File jdoPath) {
    this.jdoJarPath = jdoPath;
  }
  public void setRtPath(File rtPath) {
    this.rtJarPath = rtPath;
  }
  public void setScPath(File scPath) {
    this.scPath = scPath;
  }
  public void setTargetVm(int targetVm) {
    this.targetVm = targetVm;
  }
}
