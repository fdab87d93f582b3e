/*
 * Adapts a JBuilder Project to the PtProject interface that the FastObjects GUI works against. The
 * display name and root directory come straight from the wrapped Project. Every FastObjects
 * setting is read and written through static ProjectHelper calls keyed by that project: the
 * enhancer and registration command lines, the registration policy and the three automatic-step
 * flags. The only state held here is the project reference.
 */
package com.midaza.tools.ide.jbuilder;

import com.borland.primetime.node.Project;
import com.midaza.tools.ide.VerbosePrinter;
import com.midaza.tools.ide.jbuilder.gui.PtProject;

import java.io.File;

public class PtProjectImpl implements PtProject {
	/**
	 * Set once in the constructor; every method reads or changes settings through this reference.
	 */
	private Project proj;
	
	public PtProjectImpl(Project proj) {
		this.proj = proj;
	}

	public java.lang.String getDisplayName() {
		return proj.getDisplayName();
	}
	
	public java.lang.String getEnhancerCmdLine() {
		return ProjectHelper.getEnhancerCmdLine(proj);
	}
	
	public int getProjectType() {
		// ProjectHelper's type code passes through unchanged for 0 and 1; any other value, such as
		// 5, becomes 2.
		switch (ProjectHelper.getPoetProjectType(proj)) {
			case 0 :
				return 0;
			case 1 :
				return 1;
		}
		return 2;
	}
	
	public java.lang.String getRegistrationCmdLine() {
		return ProjectHelper.getRegCmdLine(proj);
	}

	public java.lang.String getRegistrationPolicy() {
		return ProjectHelper.getRegPolicy(proj);
	}
	
	public java.io.File getRootDir() {
		// The directory is resolved from the project's stored path and logged through
		// VerbosePrinter on each call.
		File f = proj.getProjectPath().getFileObject();
		VerbosePrinter.get().println("getRootDir in PtProjectImpl: " + f);
		return f;
	}
	
	public boolean isWantCopyJdoFiles() {
		return ProjectHelper.wantAutomaticCopyJdoFiles(proj);
	}

	public boolean isWantEnhancer() {
		return ProjectHelper.wantAutomaticEnhance(proj);
	}

	public boolean isWantRegistration() {
		return ProjectHelper.wantAutomaticRegistration(proj);
	}
	
	public void setEnhancerCmdLine(java.lang.String s) {
		ProjectHelper.setEnhancerCmdLine(proj, s);
	}

	public void setRegistrationCmdLine(java.lang.String s) {
		ProjectHelper.setRegCmdLine(proj, s);
	}

	public void setRegistrationPolicy(java.lang.String s) {
		ProjectHelper.setRegPolicy(proj, s);
	}

	public void setWantCopyJdoFiles(boolean b) {
		ProjectHelper.setWantAutomaticCopyJdoFiles(proj, b);
	}
	
	public void setWantEnhancer(boolean b) {
		ProjectHelper.setWantAutomaticEnhance(proj, b);
	}

	public void setWantRegistration(boolean b) {
		ProjectHelper.setWantAutomaticRegistration(proj, b);
	}
}
