/*
 * Entry point of the options editor. The Application base class receives the arguments.
 * checkOptions reads an optional -enhancepath option and at most one positional options file, and
 * fills the fields that run depends on. run sets the look and feel, creates the editor frame and
 * its controller, and preloads a configuration when a file was named. Finally it centres and shows
 * the frame.
 */
package com.midaza.tools.optionseditor;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.optionseditor.appl.ConfigurationFile;
import com.midaza.tools.optionseditor.appl.OEMasterController;
import com.midaza.tools.optionseditor.appl.OptionEditorFrame;
import com.midaza.tools.util.app.Application;
import com.midaza.tools.util.gui.GuiHelper;

import java.io.File;

import javax.swing.UIManager;

public class Main extends Application
{ 
  private String enhancepath;
  private String optFile;
  
  //--------------------------------------------------------------------------
  public Main(String[] args)
  {
    super(args);
  }
  //--------------------------------------------------------------------------
  protected boolean checkOptions()
  {
    enhancepath = getOption("enhancepath",null);
    
    optFile = getParameter();
    String junk = getParameter();
    // Since && binds tighter than ||, the check fails for "-enhancepath p" with no file, or when
    // there is a second parameter such as "a.opt b.opt". "a.opt" alone, or no arguments, passes.
    return (optFile == null && enhancepath != null || junk != null) ?
           false :
           true;
  }  
  //--------------------------------------------------------------------------
  public String getTitle()
  {
    return "OptionsEditor"; // do not internationalize
  }
  //--------------------------------------------------------------------------
  public static void main(String args[])
  {
    new Main(args).run();
  }
  //--------------------------------------------------------------------------
  public void run()
  {
    try
    {
      // A failure here is only printed, so the editor still starts with the default look and feel.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    OptionEditorFrame optionEditor = new OptionEditorFrame();
    OEMasterController controller = new OEMasterController(optionEditor);

    // Without a file the controller gets no configuration set, and the enhance path is then
    // ignored even if checkOptions stored it.
    if (optFile != null)
    {
      ConfigurationFile configurationSet = new ConfigurationFile();
      if (optFile != null)
        configurationSet.setLocation(new File(optFile));    
      if (enhancepath != null)
        configurationSet.setEnhancePath(FileHelper.parseFiles(enhancepath));
        
      // The configuration is set up before init, so init receives a controller that already holds
      // it.
      controller.setCurrentConfigurationSet(configurationSet);
    }
    
    optionEditor.init(controller);
    optionEditor.validate();
       
    // Centred while still hidden, so the frame first appears in its final position.
    GuiHelper.centerWindow(optionEditor);
    optionEditor.setVisible(true);
  }
  //--------------------------------------------------------------------------
  public void usage()
  {
    System.out.println("ptjopted [[-enhancepath <path>] optfile]");
  }
  //--------------------------------------------------------------------------
}
