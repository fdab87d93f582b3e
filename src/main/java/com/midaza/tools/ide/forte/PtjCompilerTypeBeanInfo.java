/*
 * Describes the PtjCompilerType bean to the JavaBeans introspector: its display name, its 16x16
 * icon, the inherited CompilerType bean info, and thirteen properties with localized names, hints
 * and editors. The Class objects it needs are loaded by name on first use and cached in the static
 * fields, so later calls reuse them. loadClass turns a missing class into NoClassDefFoundError.
 * Every bundle key used must exist, or the lookup throws MissingResourceException out of the
 * getter. The descriptors name RMEditor and AskablesEditor as their property editors by nested
 * binary class name.
 */
package com.midaza.tools.ide.forte;

import com.midaza.tools.ide.ConfigurableRegistrationInteraction;
import com.midaza.tools.misc.gui.ImageProvider;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditorSupport;
import java.beans.SimpleBeanInfo;
import java.util.ResourceBundle;

import org.openide.util.NbBundle;

/** BeanInfo for the Ptj compiler type.
 */
public class PtjCompilerTypeBeanInfo extends SimpleBeanInfo {

    /**
     * Runs during class initialization, when beanInfoClass is still null. This branch therefore
     * loads the class and stores it before NbBundle resolves the package bundle from it.
     */
    private static ResourceBundle bundle
        = NbBundle.getBundle(
            (PtjCompilerTypeBeanInfo.beanInfoClass != null )
            ? PtjCompilerTypeBeanInfo.beanInfoClass
            : (beanInfoClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo"))
            );
    /**
     * Cached 16x16 icon, fetched from ImageProvider on the first getIcon call for a 16x16 kind and
     * reused afterwards.
     */
    private static Image icon;
    private static Image icon32;
    /**
     * Lazily filled class caches shared by all instances, each assigned by a ternary at its first
     * use. If two threads race, both store the Class that Class.forName returns for the same name.
     */
    static Class beanInfoClass;
    static Class compilerTypeClass;
    static Class ptjCompilerTypeClass;
    static Class fileSystemPELocalClass;
    static Class rmEditorClass;
    static Class askablesEditorClass;

    /**
     * Resolves a class by name through Class.forName. A ClassNotFoundException becomes
     * NoClassDefFoundError, so a missing class fails as an unchecked error in whichever getter
     * first needs it.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }

    /** This defines the BeanInfo for the superclass.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        // Returns CompilerType's introspected BeanInfo as the single additional entry, so the
        // introspector merges the superclass features into this bean's description.
        try {
            return new BeanInfo[]
                {
                    Introspector.getBeanInfo(
                        (compilerTypeClass != null)
                        ? compilerTypeClass
                        : (compilerTypeClass = loadClass("org.openide.compiler.CompilerType")))};
        }
        catch ( IntrospectionException ex ) {
            // A stack trace prints only when the system property netbeans.debug.exceptions is
            // "true". In either case the method returns null, which means no additional info.
            if (Boolean.getBoolean("netbeans.debug.exceptions")) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds a fresh descriptor on each call for PtjCompilerType, titled by the bundle key
     * LBL_compiler_type.
     */
    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor beanDesc  = new BeanDescriptor(
            (ptjCompilerTypeClass != null)
            ? ptjCompilerTypeClass
            : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")));
        beanDesc.setDisplayName ( bundle.getString("LBL_compiler_type") );

        return beanDesc;
    }

    /**
     * Colour and mono 16x16 share one cached image. 32x32 and any other kind get null, which
     * BeanInfo defines as no icon available.
     */
    public Image getIcon(int kind) {
        switch (kind)
            {
                case BeanInfo.ICON_COLOR_16x16:
                case BeanInfo.ICON_MONO_16x16:
                    if (icon == null) icon = ImageProvider.getInstance().getImage(37);
                    return icon;
                default:
                    return null;
            }
    }

    /**
     * Each descriptor is built from a property name and PtjCompilerType, so a matching getter or
     * is-getter and a setter must exist there. If one is missing, IntrospectionException aborts
     * the whole method and it returns null instead of a partial list. Labels use the keys PROP_
     * and HINT_ followed by the property name.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      PropertyDescriptor enhancePath = new PropertyDescriptor ( "enhancePath", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      enhancePath.setBound ( true );
      enhancePath.setDisplayName ( bundle.getString("PROP_enhancePath") );
      enhancePath.setShortDescription ( bundle.getString("HINT_enhancePath") );
      // The path property is edited with FileSystemPE's nested Local editor, loaded by its binary
      // name with a dollar sign.
      enhancePath.setPropertyEditorClass ( (fileSystemPELocalClass != null) ? fileSystemPELocalClass : (fileSystemPELocalClass = loadClass("com.midaza.tools.ide.forte.FileSystemPE$Local")) );

      PropertyDescriptor registerMethod = new PropertyDescriptor ( "registerMethod", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      registerMethod.setBound ( true );
      registerMethod.setDisplayName ( bundle.getString("PROP_registerMethod") );
      registerMethod.setShortDescription ( bundle.getString("HINT_registerMethod") );
      // The registration method is edited by RMEditor, which offers the tags "create" and
      // "update".
      registerMethod.setPropertyEditorClass ( (rmEditorClass != null) ? rmEditorClass : (rmEditorClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo$RMEditor")) );

      PropertyDescriptor doEnhance = new PropertyDescriptor ( "doEnhance", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      doEnhance.setBound ( true );
      doEnhance.setDisplayName ( bundle.getString("PROP_doEnhance") );
      doEnhance.setShortDescription ( bundle.getString("HINT_doEnhance") );

      PropertyDescriptor doRegister = new PropertyDescriptor ( "doRegister", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      doRegister.setBound ( true );
      doRegister.setDisplayName ( bundle.getString("PROP_doRegister") );
      doRegister.setShortDescription ( bundle.getString("HINT_doRegister") );

      // debug and compileJavaSources are bound like the neighbouring properties but are also
      // flagged expert.
      PropertyDescriptor debug = new PropertyDescriptor ( "debug", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      debug.setBound ( true );
      debug.setDisplayName ( bundle.getString("PROP_debug") );
      debug.setShortDescription ( bundle.getString("HINT_debug") );
      debug.setExpert ( true );

      PropertyDescriptor compileJavaSources = new PropertyDescriptor ( "compileJavaSources", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      compileJavaSources.setBound ( true );
      compileJavaSources.setDisplayName ( bundle.getString("PROP_compileJavaSources") );
      compileJavaSources.setShortDescription ( bundle.getString("HINT_compileJavaSources") );
      compileJavaSources.setExpert ( true );

      PropertyDescriptor extraOptions = new PropertyDescriptor ( "extraOptions", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      extraOptions.setBound ( true );
      extraOptions.setDisplayName ( bundle.getString("PROP_extraOptions") );
      extraOptions.setShortDescription ( bundle.getString("HINT_extraOptions") );

      PropertyDescriptor workingDir = new PropertyDescriptor ( "workingDir", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      workingDir.setBound ( true );
      workingDir.setDisplayName ( bundle.getString("PROP_workingDir") );
      workingDir.setShortDescription ( bundle.getString("HINT_workingDir") );

      PropertyDescriptor schema = new PropertyDescriptor ( "schema", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      schema.setBound ( true );
      schema.setDisplayName ( bundle.getString("PROP_schema") );
      schema.setShortDescription ( bundle.getString("HINT_schema") );

      PropertyDescriptor database = new PropertyDescriptor ( "database", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      database.setBound ( true );
      database.setDisplayName ( bundle.getString("PROP_database") );
      database.setShortDescription ( bundle.getString("HINT_database") );

      // The last three properties are not marked bound, are flagged expert and use AskablesEditor.
      // Their values are therefore Integer codes for ask, always or never.
      PropertyDescriptor createAfterUpdateFails = new PropertyDescriptor ( "createAfterUpdateFails", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      createAfterUpdateFails.setDisplayName ( bundle.getString("PROP_createAfterUpdateFails") );
      createAfterUpdateFails.setShortDescription ( bundle.getString("HINT_createAfterUpdateFails") );
      createAfterUpdateFails.setExpert( true );
      createAfterUpdateFails.setPropertyEditorClass ( (askablesEditorClass != null) ? askablesEditorClass : (askablesEditorClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo$AskablesEditor")) );

      PropertyDescriptor updateAfterCreateFails = new PropertyDescriptor ( "updateAfterCreateFails", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      updateAfterCreateFails.setDisplayName ( bundle.getString("PROP_updateAfterCreateFails") );
      updateAfterCreateFails.setShortDescription ( bundle.getString("HINT_updateAfterCreateFails") );
      updateAfterCreateFails.setExpert( true );
      updateAfterCreateFails.setPropertyEditorClass ( (askablesEditorClass != null) ? askablesEditorClass : (askablesEditorClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo$AskablesEditor")) );

      PropertyDescriptor commitModification = new PropertyDescriptor ( "commitModification", (ptjCompilerTypeClass != null) ? ptjCompilerTypeClass : (ptjCompilerTypeClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerType")) );
      commitModification.setDisplayName ( bundle.getString("PROP_commitModification") );
      commitModification.setShortDescription ( bundle.getString("HINT_commitModification") );
      commitModification.setExpert( true );
      commitModification.setPropertyEditorClass ( (askablesEditorClass != null) ? askablesEditorClass : (askablesEditorClass = loadClass("com.midaza.tools.ide.forte.PtjCompilerTypeBeanInfo$AskablesEditor")) );

      // Thirteen descriptors in display order. The ten from enhancePath through database are
      // bound, and five are expert.
      return new PropertyDescriptor[] { enhancePath, registerMethod, doEnhance, doRegister, debug, compileJavaSources, extraOptions, workingDir, schema, database, createAfterUpdateFails, updateAfterCreateFails, commitModification };
    }
    catch(IntrospectionException e) {
      if (Boolean.getBoolean("netbeans.debug.exceptions")) {
        e.printStackTrace();
      }
      return null;
    }
  }

  /** A property editor for the RegisterMethod property of Ptj compiler.
   */
  public static class RMEditor extends PropertyEditorSupport
    {
        /**
         * Current registration method. It starts empty, so getAsText shows the prompt until a
         * value is set.
         */
        private String rm = "";
        /**
         * The fixed choice list. getTags returns this same array, not a copy.
         */
        private String[] tags = { "create", "update"};
        private static String DUMMYMSG = "Please choose a registration method.";

        /**
         * Null and empty both show DUMMYMSG. For example, after setValue("update") this returns
         * "update".
         */
        public String getAsText() {
            if (rm != null && !rm.equals("")) {
                return rm;
            } else {
                return DUMMYMSG;
            }
        }

        public synchronized String[] getTags() {
            return tags;
        }

        public Object getValue() {
            return rm;
        }

        /**
         * Stores the text unchanged, even when it is not one of the tags.
         */
        public synchronized void setAsText(String name)
        {
            rm = name;
        }

        /**
         * The value must be a String or null, since it is cast. Listeners are notified afterwards.
         */
        public void setValue(Object obj) {
                rm = (String)obj;
                firePropertyChange();
        }

        public boolean supportsCustomEditor () {
            // no custom editor needed
            return false;
        }
    }

/** A property editor for the Ask/Always/Never properties of the
 * Ptj compiler. Property values are Integer choices.
 */
  public static class AskablesEditor extends PropertyEditorSupport
    {
        /**
         * Holds one of the ConfigurableRegistrationInteraction codes. Before any set it is the int
         * default 0.
         */
        private int choice;
        /**
         * tags and choices are parallel arrays: the label at index i names the code at index i, so
         * both must keep the same length and order.
         */
        private String[] tags = {"Ask", "Always", "Never"};
        private int[] choices = { ConfigurableRegistrationInteraction.ASK,
                                  ConfigurableRegistrationInteraction.ALWAYS,
                                  ConfigurableRegistrationInteraction.NEVER};
        private static String DEFAULT_MSG="Ask";
        private static int DEFAULT_CHOICE=ConfigurableRegistrationInteraction.ASK;

        /**
         * A linear search over choices returns the label at the matching index. For example, a
         * choice equal to ALWAYS matches index 1 and yields "Always". A code found in no slot
         * falls through to the default text.
         */
        public String getAsText()
        {
            for(int i=0;i<choices.length;i++)
            {
                if(choices[i]==choice)
                {
                    return tags[i];
                }
            }
            // unknown choice: fall back to the default text
            return DEFAULT_MSG;
        }

        public synchronized String[] getTags() {
            return tags;
        }

        /**
         * Boxes the int into a new Integer on each call.
         */
        public Object getValue() {
          return new Integer(choice);
        }

        /**
         * Matching is exact and case-sensitive. "Never" maps to NEVER, while "never", null or any
         * other text sets DEFAULT_CHOICE rather than throwing.
         */
        public synchronized void setAsText(String name)
        {
            for(int i=0;i<tags.length;i++)
            {
                if(tags[i].equals(name))
                {
                    choice=choices[i];
                    return;
                }
            }
            choice=DEFAULT_CHOICE;
        }

        /**
         * Requires an Integer. A null or other type throws on the cast or unboxing before any
         * listener is notified.
         */
        public void setValue(Object obj) {
                choice = ((Integer) obj).intValue();
                firePropertyChange();
        }

        public boolean supportsCustomEditor () {
            // no custom editor needed
            return false;
        }

    }
}
