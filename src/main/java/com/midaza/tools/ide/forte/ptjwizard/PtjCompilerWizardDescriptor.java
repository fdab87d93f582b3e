package com.midaza.tools.ide.forte.ptjwizard;

/**
 *  Describes the wizard for the compiler settings.
 *
 */
public class PtjCompilerWizardDescriptor extends org.openide.WizardDescriptor {

    /**
     * The model is both the iterator's data and the wizard settings, so every panel's readSettings
     * and storeSettings receives this same object.
     */
    public PtjCompilerWizardDescriptor(PtjCompilerWizardModel model) {
        super(new PtjCompilerWizardDescriptorIterator(model), model);
    }
}
