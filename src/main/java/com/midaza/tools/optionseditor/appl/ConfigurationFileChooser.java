/*
 * Prompts the user through Swing file dialogs for the locations a ConfigurationFile needs: the
 * options file, the class-file directory for enhancement and the JDO metadata root. Each browse
 * method returns the approved selection or throws SelectionAbortedException when the dialog ends
 * any other way, so a multi-step prompt stops at the first cancel. The last chosen locations are
 * kept in fields and used to preselect later dialogs, each getter falling back to the other
 * remembered location when its own is unset.
 */
package com.midaza.tools.optionseditor.appl;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Chooses configuration file resources.
 *
 */
public class ConfigurationFileChooser {

  public final static boolean DEBUG = true;

  /**
   * Written only after a dialog is approved or through the setters, so a cancelled dialog leaves
   * the earlier value in place.
   */
  private File lastOptionsFile;
  private File lastEnhancePath;
  private File lastJdoMetaDataRoot;
  private Frame frame;

  /**
   * Constructor.
   */
  public ConfigurationFileChooser(Frame frame){
    this.frame = frame;
  }

  /**
   * Preselects the last enhance path, or the last options file when none was chosen yet; with
   * neither set, the dialog opens without a selection.
   */
  private File browseForEnhancePath() throws SelectionAbortedException {
    return browseForEnhancePath(getLastEnhancePathEntry());
  }

  private File browseForEnhancePath(File preSelect) throws SelectionAbortedException {
    JFileChooser fc = new JFileChooser();
    if (preSelect != null)
      fc.setSelectedFile(preSelect);
    // Files are accepted as well as directories, so the returned File is not guaranteed to be a
    // directory.
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setApproveButtonToolTipText("Select as classpath directory.");
    fc.setDialogTitle("Please select location directory of class files.");

    int chooserReturn = fc.showDialog(frame,"Select");
    if (chooserReturn == JFileChooser.APPROVE_OPTION){
      File result = fc.getSelectedFile();
      lastEnhancePath = result;
      return result;
    }
    else
      throw new SelectionAbortedException();
  }

  private File browseForMetaDataRoot() throws SelectionAbortedException {
    // preselect the last jdo metadata root, options file or enhance path,
    // the first one that is set
    if (lastJdoMetaDataRoot != null)
      return browseForMetaDataRoot(lastJdoMetaDataRoot);
    else
      if (lastOptionsFile != null)
        return browseForMetaDataRoot(lastOptionsFile);
      else
        if (lastEnhancePath != null)
          return browseForMetaDataRoot(lastEnhancePath);
        else
          return browseForMetaDataRoot(null);
  }

  private File browseForMetaDataRoot(File preSelect) throws SelectionAbortedException {
    JFileChooser fc = new JFileChooser();
    if (preSelect != null)
      fc.setSelectedFile(preSelect);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setApproveButtonToolTipText("Select jdo metadata root directory.");
    fc.setDialogTitle("Please select location directory of jdo metadata files.");

    int chooserReturn = fc.showDialog(frame,"Select");
    if (chooserReturn == JFileChooser.APPROVE_OPTION){
      File result = fc.getSelectedFile();
      lastJdoMetaDataRoot = result;
      return result;
    }
    else
      throw new SelectionAbortedException();
  }

  /**
   * Starts from the last options file, or else the last enhance path, and remembers the choice as
   * the options file; a cancel throws before that assignment.
   */
  public File browseForNewOptionFile() throws SelectionAbortedException {
    File opt = getLastOptionsFile();
    File result = browseForNewOptionFile(opt);
    lastOptionsFile = result;
    return result;
  }

  private File browseForNewOptionFile(File preSelect)
      throws SelectionAbortedException {
    JFileChooser fc = getDestFileChooser(preSelect);
    fc.setApproveButtonToolTipText("Select as options file destination.");
    fc.setDialogTitle("Please select options file destination.");

    int chooserReturn = fc.showDialog(frame,"Select");
    if (chooserReturn == JFileChooser.APPROVE_OPTION)
      return fc.getSelectedFile();
    else
      throw new SelectionAbortedException();
  }

  private File browseForOptionFile() throws SelectionAbortedException {
    File opt = getLastOptionsFile();
    File result = browseForOptionFile(opt);
    lastOptionsFile = result;
    return result;
  }

  private File browseForOptionFile(File preSelect)
      throws SelectionAbortedException {
    JFileChooser fc = getDestFileChooser(preSelect);
    fc.setApproveButtonToolTipText("Select as options file.");
    fc.setDialogTitle("Please select options file.");

    int chooserReturn = fc.showDialog(frame,"Select");
    if (chooserReturn == JFileChooser.APPROVE_OPTION)
      return fc.getSelectedFile();
    else
      throw new SelectionAbortedException();
  }

  public ConfigurationFile chooseConfigurationSet()
      throws SelectionAbortedException  {
    ConfigurationFile result = new ConfigurationFile();
    result.setLocation(browseForOptionFile());
    return result;
  }

  /**
   * No dialog is opened and no location is set on the returned object.
   */
  public ConfigurationFile chooseNewConfigurationSet()
      throws SelectionAbortedException, IOException {
    ConfigurationFile result = new ConfigurationFile();
    return result;
  }

  /**
   * Prompts only for what the result lacks: an enhance path when its array is null or empty, and a
   * metadata root when it is JDO metadata and has none. Values already present are never replaced,
   * and a cancel at the first prompt throws before the second is reached.
   */
  public void ensureIsComplete(ConfigurationFile result)
      throws SelectionAbortedException {

    //check: enhancePath present?
    File[] enhPaths = result.getEnhancePath();
    if ((enhPaths == null) || (enhPaths.length == 0)) {
      File ePath = browseForEnhancePath();
      result.setEnhancePath(new File[]{ePath});
    }
    //check: metadata root present (if jdo metadata)?
    if (result.isJdoMetaData()) {
      File metadataRoot = result.getJdoMetaDataRoot();
      if (metadataRoot == null)
        result.setJdoMetaDataRoot(browseForMetaDataRoot());
    }
  }

  /**
   * The argument becomes the chooser's starting directory, with null giving the platform default;
   * only plain files can be chosen.
   */
  private JFileChooser getDestFileChooser(File dirPreSelect){
    JFileChooser fc = new JFileChooser(dirPreSelect);
    fc.addChoosableFileFilter(OdmgIniFileFilter.get());
    fc.addChoosableFileFilter(CmdLineOptionsFileFilter.get());
    fc.addChoosableFileFilter(AllKnownFileFilter.get());
    //default to all known file types
    fc.setFileFilter(AllKnownFileFilter.get());
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    return fc;
  }

  /**
   * Mirrors getLastOptionsFile: after only an options file has been chosen, an enhance-path dialog
   * preselects that file.
   */
  public File getLastEnhancePathEntry(){
    return (lastEnhancePath == null) ? lastOptionsFile : lastEnhancePath;
  }

  public File getLastOptionsFile() {
    return (lastOptionsFile == null) ? lastEnhancePath : lastOptionsFile;
  }

  /* Test method */
  public static void main(String[] args) throws Exception {
    ConfigurationFileChooser me = new ConfigurationFileChooser(null);
    // Calling the private overload directly skips remembering the options file; System.exit is
    // needed because the AWT event thread would otherwise keep the JVM running.
    File actual = me.browseForNewOptionFile(new File("."));
    ConfigurationFile cf = new ConfigurationFile();
    cf.setLocation(actual);
    me.ensureIsComplete(cf);
    System.exit(0);
  }

  public void setLastEnhancePath(File lastEnhancePath) {
    this.lastEnhancePath = lastEnhancePath;
  }

  public void setLastOptionsFile(File lastOptionsFile) {
    this.lastOptionsFile = lastOptionsFile;
  }
}
