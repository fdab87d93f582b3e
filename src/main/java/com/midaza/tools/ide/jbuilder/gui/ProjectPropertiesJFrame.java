/*
 * Dialog for editing a project's FastObjects settings, with a ProjectPropertiesPanel above a row
 * of OK, Reset, Cancel and Help buttons. Callers must call setPtProject before init, because init
 * passes the project to the panel and reads its display name for the title. OK saves through the
 * panel and closes; Cancel and Escape close without saving; Reset runs init again; Help shows a
 * fixed explanation of the copy-JDO-files option. After OK or Cancel closes the dialog, the owner
 * frame, if there is one, is repainted.
 */
package com.midaza.tools.ide.jbuilder.gui;

import com.midaza.tools.ide.VerbosePrinter;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class ProjectPropertiesJFrame extends JDialog {
	JPanel mainPanel = new JPanel();
	BorderLayout borderLayout1 = new BorderLayout();
	ProjectPropertiesPanel projectPropertiesPanel = new ProjectPropertiesPanel();
	JPanel buttonPanel = new JPanel();
	JButton resetButton = new JButton();
	JButton cancelButton = new JButton();
	JButton okButton = new JButton();
	JButton helpButton = new JButton();
	/**
	 * Set by setPtProject; init dereferences it, so calling init before it is set throws
	 * NullPointerException.
	 */
	private PtProject ptProject;
	private VerbosePrinter verbosePrinter;
	/**
	 * Kept so the owner can be repainted after closing; it is null when the dialog is built with
	 * the no-argument constructor.
	 */
	private Frame owner;
	private static final String HELP_TEXT =
		"Enabling \"Copy jdo files\" copies the jdo files to the output\n"
			+ "directory besides the class files.\n"
			+ "If jdo files with equal names already exist there, these will be\n"
			+ "overwritten without warning!\n"
			+ "\n"
			+ "If you disable this option you may have to include the path where\n"
			+ "the jdo files reside to your project classpath, because they must\n"
			+ "be found during runtime.\n"
			+ "\n"
			+ "During the enhancement and registration steps this option implies also\n"
			+ "where the integration looks for the jdo files.\n"
			+ "If enabled, only the output directory is searched, if disabled the source\n"
			+ "paths are searched, too.\n"
			+ "\n"
			+ "The copy process itself looks for the jdo files in the source directories,\n"
			+ "if you have placed them somewhere else, include this location to your\n"
			+ "projects source paths.";

	/**
	 * Builds a non-modal dialog with no owner and an empty title; init replaces the title later.
	 */
	public ProjectPropertiesJFrame() {
		this(null, "", false);
	}

	public ProjectPropertiesJFrame(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		this.owner = owner;
		try {
			jbInit();
			pack();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		verbosePrinter = VerbosePrinter.get();
	}

	void cancelButton_actionPerformed(ActionEvent e) {
		dispose();
		if (owner != null)
			owner.repaint();
	}

	public void init() {
		projectPropertiesPanel.setPtProject(ptProject);
		this.setTitle(GUIConstants.PROJECT_FRAME_TITLE + " - " + ptProject.getDisplayName());
		projectPropertiesPanel.init();
		// 2 is WindowConstants.DISPOSE_ON_CLOSE, so the window's close box disposes the dialog
		// without saving and without repainting the owner.
		setDefaultCloseOperation(2);
		// Enter activates OK as the default button, which saves the settings.
		getRootPane().setDefaultButton(okButton);
		cancelButton.setMnemonic(KeyEvent.VK_ESCAPE);
		// Escape alone triggers Cancel.
		getRootPane().registerKeyboardAction(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Packs again because init changes the title and may change the panel's contents after the
		// constructor's pack.
		pack();
	}

	void jbInit() throws Exception {
		mainPanel.setLayout(borderLayout1);
		resetButton.setText("Reset");
		resetButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				resetButton_actionPerformed(e);
			}
		});
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelButton_actionPerformed(e);
			}
		});
		okButton.setText(" OK ");
		okButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				okButton_actionPerformed(e);
			}
		});
		helpButton.setText("Help!");
		helpButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(ProjectPropertiesJFrame.this, HELP_TEXT, "Help", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		getContentPane().add(mainPanel);
		mainPanel.add(projectPropertiesPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(okButton, null);
		buttonPanel.add(resetButton, null);
		buttonPanel.add(cancelButton, null);
		buttonPanel.add(helpButton, null);
	}

	void okButton_actionPerformed(ActionEvent e) {
		// save runs before dispose so the panel's values are written back before the dialog is
		// released.
		save();
		dispose();
		if (owner != null)
			owner.repaint();
	}

	void resetButton_actionPerformed(ActionEvent e) {
		// Reset calls init again, which gives the panel the same project and reruns the panel's
		// init; it does not save.
		init();
	}

	public void save() {
		projectPropertiesPanel.save();
	}

	public void setLookAndFeel(String laf) {
		try {
			// The new look and feel applies to components created afterwards; existing ones, this
			// dialog included, keep their UI until updated. A failure, such as an unknown class
			// name, is printed and otherwise ignored.
			UIManager.setLookAndFeel(laf);
			verbosePrinter.println("current Look and Feel: " + laf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setPtProject(PtProject proj) {
		ptProject = proj;
	}
}
