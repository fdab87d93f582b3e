/*
 * A Swing panel that edits a project's post-build settings: the enhancer and registration
 * command-line switches, the registration policy, and three on/off flags shown as checkboxes on
 * PostPanel. A caller sets the project with setPtProject, then calls init, which copies each
 * stored value into its widget, runs makeValid, and only then subscribes to PostPanel's events.
 * From then on, checkbox changes reach dataChanged or actionPerformed, which enable or disable the
 * dependent sub-panels. save copies every widget value back into the same PtProject.
 */
package com.midaza.tools.ide.jbuilder.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JPanel;

/**
 * Listens to PostPanel's three checkbox events so that the sub-panels follow the checkboxes.
 */
public class ProjectPropertiesPanel extends JPanel
    implements ActionListener,
               AutomaticEnhanceListener, AutomaticRegistrationListener,
               AutomaticCopyJdoFilesListener
{
    PostPanel postPanel = new PostPanel();
    EnhancerPanel enhancerPanel = new EnhancerPanel();
    RegistrationPanel registrationPanel = new RegistrationPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    RegistrationModePanel registrationModePanel = new RegistrationModePanel();
    private Properties props;
    private PtProject ptProject;

    /**
     * jbInit failures are printed, not rethrown, so the constructor always returns, even if the
     * layout is only partly built.
     */
    public ProjectPropertiesPanel() {
        try {
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-runs makeValid, so any action event re-checks the enabled state of both groups.
     */
    public void actionPerformed(ActionEvent e)
    {
        makeValid();
    }

    /**
     * Needs no work: no sub-panel depends on the copy flag.
     */
    public void dataChanged(AutomaticCopyJdoFilesEvent e) {
    }

    public void dataChanged(AutomaticEnhanceEvent e)
    {
        makeValid();
    }

    /**
     * Uses the value carried by the event rather than the checkbox, and leaves the enhancer panel
     * as it is.
     */
    public void dataChanged(AutomaticRegistrationEvent e)
    {
        boolean b = e.getValue();
        registrationModePanel.setEnabled(b);
        registrationPanel.setEnabled(b);
    }

    public PtProject getPtProject()
    {
        return this.ptProject;
    }

    /**
     * Requires setPtProject to have been called first; with no project set, getProjectType throws
     * a NullPointerException.
     */
    public void init()
    {
        int ptProjectType = ptProject.getProjectType();

        enhancerPanel.cmdLineTextField.setText(ptProject.
            getEnhancerCmdLine());

        registrationPanel.cmdLineTextField.setText(ptProject.
            getRegistrationCmdLine());

        // An unknown or null policy string selects the "always" button (see
        // RegistrationModePanel.setState).
        registrationModePanel.setState(ptProject.getRegistrationPolicy());
        postPanel.enhancerCheckBox.setSelected(ptProject.isWantEnhancer());
        postPanel.registrationCheckBox.setSelected(ptProject.
            isWantRegistration());
        postPanel.copyJdoFilesCheckBox.setSelected(ptProject.
            isWantCopyJdoFiles());
        // The copy checkbox is enabled only for type 2 (JDO_POET_PROJECT); for types 0 and 1 it is
        // disabled but still shows the stored flag.
        postPanel.copyJdoFilesCheckBox.setEnabled(ptProjectType ==
            PtProject.JDO_POET_PROJECT);
        // Sets the enabled states from the values just loaded, before any listener can react.
        makeValid();

        // now we can attach listeners
        postPanel.addAutomaticEnhanceListener(this);
        postPanel.addAutomaticRegistrationListener(this);
        postPanel.addAutomaticCopyJdoFilesListener(this);

    }

    /**
     * Builds a 2x2 grid: PostPanel and the mode panel on the top row, the enhancer and
     * registration switch panels below. Only the bottom row has weightx 1.0, so extra width is
     * split between the two switch panels.
     */
    void jbInit() throws Exception {
        this.setLayout(gridBagLayout1);
        // The matching 220x69 sizes keep both switch panels the same size.
        enhancerPanel.setMinimumSize(new Dimension(220, 69));
        enhancerPanel.setPreferredSize(new Dimension(220, 69));
        registrationPanel.setMinimumSize(new Dimension(220, 69));
        registrationPanel.setPreferredSize(new Dimension(220, 69));
        this.add(postPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        this.add(enhancerPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        this.add(registrationPanel, new GridBagConstraints(1, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
        this.add(registrationModePanel,
                 new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Example: registration unchecked and enhancer checked disables the mode and registration
     * panels and enables the enhancer panel. Disabled fields keep their text.
     */
    public void makeValid()
    {
        boolean canSelect = postPanel.registrationCheckBox.isSelected();
        registrationModePanel.setEnabled(canSelect);
        registrationPanel.setEnabled(canSelect);

        canSelect = postPanel.enhancerCheckBox.isSelected();
        enhancerPanel.setEnabled(canSelect);
    }

    /**
     * Writes all six values whether or not their panels are enabled, so switches typed into a
     * disabled panel are still stored.
     */
    public void save()
    {
        ptProject.setEnhancerCmdLine(enhancerPanel.cmdLineTextField.getText());
        ptProject.setRegistrationCmdLine(registrationPanel.cmdLineTextField.
                                       getText());
        ptProject.setRegistrationPolicy(registrationModePanel.getState());
        ptProject.setWantEnhancer(postPanel.enhancerCheckBox.isSelected());
        ptProject.
            setWantRegistration(postPanel.registrationCheckBox.isSelected());
        ptProject.setWantCopyJdoFiles(postPanel.copyJdoFilesCheckBox.isSelected());

    }

    /**
     * Stores the reference only; widgets show the new project's values only after init.
     */
    public void setPtProject(PtProject ptProject)
    {
        this.ptProject = ptProject;
    }

}
