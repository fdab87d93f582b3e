/*
 * Shared property keys and their allowed string values for FastObjects project settings. Each key,
 * such as registrationPolicy, confFileChoice or confFileStatus, is followed by the constants it
 * may take, and the three automatic-step flags and the two switch lists have keys of their own.
 */
package com.midaza.tools.ide.jbuilder.gui;

public interface GUIConstants {
	public static final String POET_PREFIX = "FastObjects";
	public static final String REGISTRATION_POLICY = "registrationPolicy";
	public static final String REGISTRATION_POLICY_UPDATE = "update";
	public static final String REGISTRATION_POLICY_CREATE = "create";
	public static final String REGISTRATION_POLICY_ALWAYS = "always";
	/**
	 * The default registration policy is the same string as the create policy.
	 */
	public static final String REGISTRATION_POLICY_DEFAULT = REGISTRATION_POLICY_CREATE;
	public static final String CONF_FILE_CHOICE = "confFileChoice";
	public static final String CONF_FILE_CHOICE_PROJECTS = "projects";
	public static final String CONF_FILE_CHOICE_EXPLICIT = "explicit";
	public static final String CONF_FILE_CHOICE_EXPLICIT_LIST = "list";
	public static final String CONF_FILE_STATUS = "confFileStatus";
	public static final String CONF_FILE_STATUS_ACTIVE = "active";
	public static final String CONF_FILE_STATUS_PASSIVE = "passive";
	public static final String ENHANCE_AUTOMATIC = "enhanceAutomatic";
	public static final String REGISTER_AUTOMATIC = "registerAutomatic";
	public static final String COPYJDOFILES_AUTOMATIC = "copyJdoFilesAutomatic";
	public static final String SWITCHES_LIST = "enhancerSwitches";
	public static final String REGISTRATION_SWITCHES_LIST = "registrationSwitches";
	/**
	 * TRUE and FALSE hold the text forms of the two booleans as Boolean.toString produces them.
	 */
	public static final String TRUE = new Boolean(true).toString();
	public static final String FALSE = new Boolean(false).toString();
	public static final String PROJECT_FRAME_TITLE = "FastObjects Project Properties";
}
