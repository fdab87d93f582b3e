/*
 * Answers the registration step's questions and routes its output for a JBuilder build. Output
 * calls, counts and clock ticks pass straight to the wrapped CompilationOutputReporter; error and
 * info text first gets a FastObjects prefix. The first create and update questions are answered
 * from the project's silent settings through ProjectHelper. The follow-up questions, asked after
 * an update or create has failed, show a yes/no dialog over the window given by the ParentGetter.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.jbuilder.node.JBProject;
import com.borland.primetime.ide.Browser;
import com.midaza.tools.ide.ParentGetter;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.util.app.CompilationOutputReporter;
import com.midaza.tools.util.app.OutputMessage;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class CompilerRegistrationInteraction
implements RegistrationInteraction {

    private Browser browser ;
    private CompilationOutputReporter outputReporter;
	private JBProject project;
    /**
     * Asked for the dialog owner each time a dialog is shown, so the owner can change between
     * calls.
     */
    private ParentGetter myParentGetter;

	public CompilerRegistrationInteraction
	(CompilationOutputReporter outputReporter
	, Browser bw
	, JBProject prj
	, ParentGetter parentGetter
	) {
		super();
	
		VerbosePrinter.get().println("RegistrationInteraction - init",1);
		VerbosePrinter.get().println("OutputReporter :"+outputReporter);
		
		this.outputReporter = outputReporter;
		this.browser = bw;	
		this.project = prj;
        this.myParentGetter = parentGetter;
    }
    
    public void clockTick(String aMsg) {
		outputReporter.clockTick(aMsg);
    }
    
    /**
     * Sent as a plain string, for example 'FastObjects ERROR: ' plus the text, so how it is
     * classified and counted is up to the wrapped reporter.
     */
    public void error(String aMsg) {
		VerbosePrinter.get().println("e: "+aMsg,1);
		outputReporter.report(
			new StringBuffer("FastObjects ERROR: ").append(aMsg).toString());
			
    }
    
	public int getNumberOfCompilationErrors() {
		println("RegistrationInteractionAdapter: getNumberOfCompilationErrors");
		return outputReporter.getNumberOfCompilationErrors();
	}

	public int getNumberOfCompilationMessages() {
		return outputReporter.getNumberOfCompilationMessages();
	}

	public int getNumberOfCompilationWarnings() {
		println("RegistrationInteractionAdapter: getNumberOfWarnings ");
		return outputReporter.getNumberOfCompilationWarnings();
	}

    public void info(String aMsg) {
		VerbosePrinter.get().println("i: "+aMsg,1);
		outputReporter.report(
			new StringBuffer("FastObjects INFO: ").append(aMsg).toString());
    }
    
    /**
     * Shows the create dialog with no owner. The null reporter, browser and project are not used
     * on that path.
     */
    public static void main(String[] arg) {
		new CompilerRegistrationInteraction(
			null, null, null, new ParentGetter() {public Component getParent(){return null;}}
			).wantCreateAfterUpdateFails("schema","errorMsg");
    }
    
    private final static void println(String aMsg) {
		VerbosePrinter.get().println(aMsg);
    }
    
	public void report(OutputMessage msg) {
		VerbosePrinter.get().println("RegistrationInteractionAdapter: reporting Message: "+msg);
		outputReporter.report(msg);
	}
	
	public void report(Exception e) {
		VerbosePrinter.get().println("RegistrationInteractionAdapter: report Exception: "+e);
		outputReporter.report(e);
	}
	
	public void report(String msg) {
		VerbosePrinter.get().println("RegistrationInteractionAdapter: report String : "+msg);
		outputReporter.report(msg);
	}

    /**
     * No dialog here: the answer comes from the project's silent-create setting.
     */
    public boolean wantCreate() {
		VerbosePrinter.get().println("first want-create callback",1);
		
		boolean res = 
			ProjectHelper.wantSilentCreate(project);

		VerbosePrinter.get().println("returns: "+res,1);
		
    	return res;
    }
    
    public boolean wantCreateAfterUpdateFails(final String schemaName, final String errorMsg) {
		VerbosePrinter.get().println("second want-create callback",1);

        JPanel confSchemaPanel = new JPanel();
        
        // YES_OPTION is 0, so only Yes returns true; No or closing the dialog returns false.
        int n = JOptionPane.showConfirmDialog(
        		myParentGetter.getParent(), 
        		"FastObjects: Create new dictionary '" + schemaName + "'?", 
        		"No dictionary update possible",
                JOptionPane.YES_NO_OPTION,
        		JOptionPane.QUESTION_MESSAGE);
        		
        System.gc();
        return n == 0;
    }
    
	/**
	 * Answered from the project's silent-update setting without asking the user.
	 */
	public boolean wantUpdate() {
		VerbosePrinter.get().println("first want-update callback",1);

		boolean res = 
			ProjectHelper.wantSilentUpdate(project);

		VerbosePrinter.get().println("return: "+res,1);
		
		return res;
	}
     
	/**
	 * Same pattern as wantCreateAfterUpdateFails, but the dialog asks whether to update the named
	 * dictionary.
	 */
	public boolean wantUpdateAfterCreateFails(final String schemaName, final String errorMsg) {
		VerbosePrinter.get().println("second want-update callback",1);

        JPanel confSchemaPanel = new JPanel();
        confSchemaPanel.add(new JLabel("FastObjects: Create new dictionary '" + schemaName + "'?"));
        
        int n = JOptionPane.showConfirmDialog(
        		myParentGetter.getParent(),
        			"FastObjects: Update dictionary '" + schemaName + "'?", 
        			"No dictionary creation possible",
        			JOptionPane.YES_NO_OPTION,
        			JOptionPane.QUESTION_MESSAGE);
        			
        System.gc();
        return n == 0;
	}
}
