/*
 * Refers to fourteen classes of another tools package, its gui subpackage among them, from a body
 * that does nothing at run time: every local is set to null and never used. The class is
 * package-private and X7SDK names it, so the chain of references that starts in that class runs
 * through here to these types.
 */
package com.midaza.product.component.common;

import com.midaza.tools.ide.jbuilder.ActionProvider;
import com.midaza.tools.ide.jbuilder.CfgFileNode;
import com.midaza.tools.ide.jbuilder.CommandLineSwitches;
import com.midaza.tools.ide.jbuilder.ConfFileHelper;
import com.midaza.tools.ide.jbuilder.Main;
import com.midaza.tools.ide.jbuilder.PostCompileBuilder;
import com.midaza.tools.ide.jbuilder.ProjectHelper;
import com.midaza.tools.ide.jbuilder.PtJBAdmin;
import com.midaza.tools.ide.jbuilder.PtProjectImpl;
import com.midaza.tools.ide.jbuilder.VerboseCommand;
import com.midaza.tools.ide.jbuilder.gui.EnhancerPanel;
import com.midaza.tools.ide.jbuilder.gui.PostPanel;
import com.midaza.tools.ide.jbuilder.gui.ProjectPropertiesJFrame;
import com.midaza.tools.ide.jbuilder.gui.RegistrationPanel;

//
// This class provides a dependency on class PtJBAdmin
//
class JBuilderIntegration
{
  public void forceDependency()
  {
      // The four gui frame and panel types come first and the rest are from the parent package;
      // nothing reads the locals, so their order has no effect.
      ProjectPropertiesJFrame dummy1 = (ProjectPropertiesJFrame)null;
      PostPanel               dummy2 = (PostPanel)null;
      EnhancerPanel           dummy3 = (EnhancerPanel)null;      
      RegistrationPanel       dummy4 = (RegistrationPanel)null;
      ConfFileHelper          dummy5 = (ConfFileHelper)null;
      CfgFileNode             dummy6 = (CfgFileNode)null;
      PtJBAdmin               dummy7 = (PtJBAdmin)null;
      PostCompileBuilder      dummy8 = (PostCompileBuilder)null;
      PtProjectImpl           dummy9 = (PtProjectImpl)null;
      ProjectHelper           dummy10 = (ProjectHelper)null;
      CommandLineSwitches    dummy11 = (CommandLineSwitches)null;
      VerboseCommand         dummy12 = (VerboseCommand)null;
      // This Main is the one imported from the jbuilder package; X7SDK imports a different class
      // of the same simple name.
      Main                   dummy13 = (Main)null;
      ActionProvider         dummy14 = (ActionProvider)null;
  }
}
