/*
 * Names fourteen classes from one tools package inside a method body, so this class compiles only
 * when all of them are on the classpath, and anything that follows references from here reaches
 * them. Calling forceDependency does nothing observable: each local gets null and is never read,
 * and casting null to any class type cannot fail. X7SDK names ForteLink in turn, which ties this
 * set into that larger chain.
 */
package com.midaza.product.component.common;

import com.midaza.tools.ide.forte.ConfFileDataLoaderBeanInfo;
import com.midaza.tools.ide.forte.FileSystemPE;
import com.midaza.tools.ide.forte.JdoFileDataLoader;
import com.midaza.tools.ide.forte.JdoFileDataLoaderBeanInfo;
import com.midaza.tools.ide.forte.LoadProjectAction;
import com.midaza.tools.ide.forte.LoadProjectActionBeanInfo;
import com.midaza.tools.ide.forte.OutputDumper;
import com.midaza.tools.ide.forte.PoetModuleInstall;
import com.midaza.tools.ide.forte.ProjectFileDataLoader;
import com.midaza.tools.ide.forte.PtjCompiler;
import com.midaza.tools.ide.forte.PtjCompilerGroup;
import com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo;
import com.midaza.tools.ide.forte.RecognizeAsOptionsFileAction;
import com.midaza.tools.ide.forte.RegIntTabWriter;

//
// This class provides a dependency on the Forte classes
//
class ForteLink
{
  public void forceDependency()
  {
      // Each cast is what puts the type into the source; the null assigned to each local is simply
      // discarded.
      RecognizeAsOptionsFileAction dummy1 = (RecognizeAsOptionsFileAction)null;
      LoadProjectActionBeanInfo dummy2 = (LoadProjectActionBeanInfo)null;
      LoadProjectAction dummy3 = (LoadProjectAction)null;
      FileSystemPE dummy4 = (FileSystemPE)null;
      RegIntTabWriter dummy5= (RegIntTabWriter)null;
      ConfFileDataLoaderBeanInfo dummy6= (ConfFileDataLoaderBeanInfo)null;
      ProjectFileDataLoader dummy7= (ProjectFileDataLoader)null;
      JdoFileDataLoader dummy8= (JdoFileDataLoader)null;
      JdoFileDataLoaderBeanInfo dummy9= (JdoFileDataLoaderBeanInfo)null;
      PtjCompilerTypeBeanInfo dummy10= (PtjCompilerTypeBeanInfo)null;
      PtjCompilerGroup dummy11= (PtjCompilerGroup)null;
      PtjCompiler  dummy12= (PtjCompiler )null;
      OutputDumper dummy13= (OutputDumper)null;
      PoetModuleInstall dummy14 = (PoetModuleInstall)null;
  }
}
