/*
 * Gathers the widest set of references: imported tool classes, types named without any import, and
 * the package-private classes AntTask, ForteLink and JBuilderIntegration, plus Generic, each of
 * which names further types of its own. The method has no effect when run, since it only assigns
 * null to locals that are never read.
 */
package com.midaza.product.component.common;

import com.midaza.product.component.odmg.Collections;
import com.midaza.tools.customization.CustomizerApp;
import com.midaza.tools.customization.gui.SwingCustomization;
import com.midaza.tools.dbtoolkit.OptionEditorMain;
import com.midaza.tools.optionseditor.Main;
import com.midaza.tools.ptjx.enhance.builder.jdo.AdapterFactory;
import com.midaza.tools.registration.adapter.dump.RegistrationAdapter;
import com.midaza.tools.schema.SchemaAlreadyExistException;
import com.midaza.tools.schema.SchemaNoAccessException;
import com.midaza.tools.schema.adapter.poet.FactoryAdapter;

//
// This class provides a dependency on class Main
//
class X7SDK
{
  public void forceDependency()
  {
      // These three and CoreX7 at the end have no import, so they must resolve by simple name
      // within this package.
      TrackedCollections12 dummy1 = (TrackedCollections12)null;
      WeakJDK12 dummy2 = (WeakJDK12)null;
      ClassHelper12 dummy3 = (ClassHelper12)null;
      SchemaNoAccessException dummy4 = (SchemaNoAccessException)null;
      SchemaAlreadyExistException dummy5 = (SchemaAlreadyExistException)null;
      Collections dummy7 = (Collections)null;
      Generic     dummy8 = (Generic)null;
      // Naming these classes pulls in every type that each of them names in turn, so one reference
      // here reaches whole groups of classes.
      ForteLink     dummy17 = (ForteLink)null;
      JBuilderIntegration dummy19 = (JBuilderIntegration)null;
      AntTask             dummy20 = (AntTask)null;
      SwingCustomization  dummy21 = (SwingCustomization)null;
      CustomizerApp      dummy22 = (CustomizerApp)null;
      OptionEditorMain   dummy23 = (OptionEditorMain)null;
      Main                  dummy228 = (Main)null;
      FactoryAdapter        dummy230 = (FactoryAdapter)null;
      RegistrationAdapter   dummy231  = (RegistrationAdapter)null;
      // This is fully qualified because the imported dump RegistrationAdapter already holds the
      // simple name; the two Main classes below are qualified for the same reason, since the
      // optionseditor Main is imported.
      com.midaza.tools.registration.adapter.poet.RegistrationAdapter dummy232 
         = (com.midaza.tools.registration.adapter.poet.RegistrationAdapter)null;
      AdapterFactory dummy2321    = (AdapterFactory)null;
      com.midaza.tools.ptjping.Main dummy234 = (com.midaza.tools.ptjping.Main)null;
      com.midaza.tools.ptjx.Main dummy235 = (com.midaza.tools.ptjx.Main)null;
      
      CoreX7 dummy25991 = (CoreX7)null;
  }    
}
