/*
 * Builds the Swing editing panel for whichever model node it is given: a class or interface,
 * package, field, schema, index, database or the global root. getConfigurationPanel picks a
 * display method by the node's runtime type. Each display method fetches the node's configuration,
 * either from the shared ClassesPersistenceConfiguration or from the node itself, and turns
 * choices on or off by the backend named in the global configuration. It then calls load so the
 * panel shows current values. Every panel except the package panel gets a change listener that
 * saves on each change when writeImmediately is true, and failed class-file checks yield a plain
 * message panel instead of an editor.
 */
package com.midaza.tools.optionseditor.gui;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.optionseditor.classmodel.ModelClassOrInterface;
import com.midaza.tools.optionseditor.classmodel.ModelDatabase;
import com.midaza.tools.optionseditor.classmodel.ModelField;
import com.midaza.tools.optionseditor.classmodel.ModelIndex;
import com.midaza.tools.optionseditor.classmodel.ModelPackage;
import com.midaza.tools.optionseditor.classmodel.ModelRoot;
import com.midaza.tools.optionseditor.classmodel.ModelSchema;
import com.midaza.tools.ptj.configuration.Backend;
import com.midaza.tools.ptj.configuration.ClassConfiguration;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.ConfigurationToContextVisitor;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.ptj.configuration.InterfaceConfiguration;
import com.midaza.tools.ptj.configuration.MemberConfiguration;
import com.midaza.tools.ptj.configuration.PackageConfiguration;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.MisplacedClassFileException;
import com.midaza.tools.util.gui.GuiHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reponsible for creating and returning the right panel for any given thing (class, package, field, global etc.).
 */
public class PanelControllerImpl implements PanelController {
	
	/**
	 * Both flags are read once, when the class is initialised; only the presence of the system
	 * property counts, not its value, so setting it later has no effect.
	 */
	static final boolean DEBUG = System.getProperty("poet.debug.opted") != null;
	static final boolean TRACE_EVENTS = System.getProperty("poet.debug.events.opted") != null;
	
	/**
	 * Shared store from which the display methods pull per-node configuration and the backend;
	 * getClassPanel and getInterfacePanel have a parameter of the same name, which is why they
	 * write this.configuration to reach this field.
	 */
	private ClassesPersistenceConfiguration configuration;
	/**
	 * Handed on to class panels through setConfigModel and to index panels through
	 * setIndexesController.
	 */
	private MasterController masterController;
	private transient Vector saveEventListeners;
	private transient Vector changeListeners;
		
	
	public PanelControllerImpl(ClassesPersistenceConfiguration configuration, MasterController masterController) {
		this.configuration = configuration;
		this.masterController = masterController;
	}
	
	/**
	 * Returns null when checkClassInfo succeeds, otherwise a message panel; callers treat any
	 * non-null result as the panel to show instead of an editor. A MisplacedClassFileException
	 * reports only its message, while other I/O errors use toString, which also names the
	 * exception class.
	 */
	private JPanel checkAndErrorPanel(ClassOrInterface coi) {
		try {
			configuration.checkClassInfo(coi);
		} catch (MisplacedClassFileException e) {
			return GuiHelper.getPlainMessagePanel(new String[] {
				"Unable to display '" + coi + "': ", e.getMessage()
			});						
		} catch (IOException e) {
			return GuiHelper.getPlainMessagePanel(new String[] {
				"Unable to display '" + coi + "': ", e.toString()
			});			
		}
		return null;
	}		
	
	/**
	 * Runs the general check first, then calls getPersistentFields only to see whether it fails;
	 * its result is discarded. FileNotFoundException is caught before IOException because it is a
	 * subclass, and it is reported as a super class that cannot be found.
	 */
	private JPanel checkAndErrorPanel4Class(ClassOrInterface coi) {
		
		JPanel errorPanel = checkAndErrorPanel(coi);
		if (errorPanel != null) {
			return errorPanel;
		}
		try {
			configuration.getPersistentFields(coi, true);
		} catch (FileNotFoundException e) {
			return GuiHelper.getPlainMessagePanel(new String[] {
				"The class '" + coi + "' cannot be displayed because", 
				"one of its super classes cannot be found: ", 
				"Did not find " + e.getMessage()
			});
		} catch (IOException e) {
			return GuiHelper.getPlainMessagePanel(new String[] {
				"Unable to display '" + coi + "': ", e.toString()
			});				
		}
		return null;
	}	

	
	/**
	 * Uses the stricter class check, so a class whose super classes cannot be read shows a message
	 * instead of a ClassPanel; on success the configuration is looked up by the class's full name.
	 */
	private JPanel displayClass(final ModelClassOrInterface mcoi, boolean writeImmediately) {
		JPanel errorPanel = checkAndErrorPanel4Class(mcoi.getClassOrInterface());
		if (errorPanel != null) {
			return errorPanel;
		}
		String fullName = mcoi.getClassOrInterface().getFullName();
		
		final ClassPanel classPanel = null;
		ClassConfiguration classConfiguration = configuration.getClassConfiguration(fullName);
		if (DEBUG) {
			System.out.println("PanelControllerImpl, class configuration is: ");
			ConfigurationToContextVisitor.printConfiguration(classConfiguration, System.out);
		}

		ClassPanel result = getClassPanel(classConfiguration, writeImmediately);
		result.load();
		return result;
	}
	
	/**
	 * @param mcoi either a ModelClass or a ModelInterface
	 */
	private JPanel displayClassOrInterface(final ModelClassOrInterface mcoi, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displayClassOrInterface(): " + mcoi);
		}
		
		// Starts as false so that an I/O error while testing falls through to displayClass, whose
		// own checks may then show an error panel.
		boolean isInterface = false;
		try {
			isInterface = configuration.isInterface(mcoi.getClassOrInterface());
		} catch (IOException e) {
			System.err.println("Caught: " + e.toString());
			System.err.println("Assuming that " + mcoi + " is not an interface.");
		}
		if (isInterface) {
			return displayInterface(mcoi, writeImmediately);
		} else {
			return displayClass(mcoi, writeImmediately);
		}
	}
	
	/**
	 * The one-file choice is offered only on the POET backend, and the default directory joins
	 * DEFAULT_DIR_ROOT with the default database path from the global configuration.
	 */
	private JPanel displayDatabase(final ModelDatabase database, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displayDatabase(): " + database.getName());
		}
		final DatabasePanel panel = new DatabasePanel();
		panel.setConfigModel(database.getConfiguration());
		panel.setOneFileChoiceEnabled(this.getBackend() == Backend.POET);
		panel.setDefaultDir(FileHelper.getAbsoluteFileInDir(PanelController.DEFAULT_DIR_ROOT, configuration.getGlobalConfiguration().getDefaultDatabasePath()));
		// With writeImmediately false the listener does nothing except optional event tracing.
		panel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (DB)" + e);
				}
				if (writeImmediately) {
					panel.save();
				}
			}
		});
		panel.load();
		return panel;
	}
	
	
	/**
	 * Example: a field typed java.lang.String on a backend other than POET gets only a message
	 * panel, while on POET it gets a MemberPanel with the storage type choice off and string
	 * settings on; java.util.Date always gets the message.
	 */
	private JPanel displayField(final ModelField field, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displayField: Now display panel for the following: " + field);
		}
		String className = field.getField().getFullClassName();
		String typeName = field.getField().getTypeName();
		// Membership is an exact string match against the backend's basic type names.
		boolean basicType = Arrays.asList(configuration.getBasicTypeNames()).contains(typeName);
		if (basicType || // basic type
			"java.util.Date".equals(typeName) ||		
			(getBackend() != Backend.POET && "java.lang.String".equals(typeName))	// string is basic except on POET
		) {
			return GuiHelper.getPlainMessagePanel("The type '" + field.getField().getTypeName() + "' is treated as a basic type by the backend.");	
		}
		ClassConfiguration classConfiguration = configuration.getClassConfiguration(className);
		final MemberPanel panel = new MemberPanel();	
		try {
			// The member configuration is found by field name in the configuration of the field's
			// declaring class.
			MemberConfiguration fieldConfiguration = classConfiguration.getMemberConfiguration(field.getField().getName());
			if (DEBUG) {
				System.out.println("PanelControllerImpl.displayField: ");
				ConfigurationToContextVisitor.printConfiguration(fieldConfiguration, System.out);
			}	
			// Collection types cannot be serialized, so the serialize choice is turned off below,
			// and the item type choice is enabled only for them.
			boolean collectionClass = configuration.getGlobalConfiguration().getBinding().getPtjBinding().isCollectionClass(typeName);
			panel.setItemTypeChoiceEnabled(collectionClass);
			// cannot serialize collection classes:
			if (collectionClass) {
				panel.setSerializeChoiceEnabled(false);
			}
			// embedded field storage choice only on POET
			panel.setEmbeddedChoiceEnabled(getBackend() == Backend.POET);
			// Incremental storage is offered only when the backend is POET and the member
			// configuration itself allows it.
			panel.setIncrementalChoiceEnabled(getBackend() == Backend.POET && fieldConfiguration.offerIncremental());
			// Strings and string arrays reach this point only on POET, since other backends
			// returned earlier; they get no storage type choice.
			if (basicType ||
				"java.lang.String".equals(typeName) ||
				"java.lang.String[]".equals(typeName)
			) {
				// no storage type choice for basic types, strings and string arrays
				panel.setStorageTypeChoiceEnabled(false);
			}
			panel.setConfigModel(fieldConfiguration, configuration);
			// if string field/array or with string collection item type, better enable options panel!
			panel.setStringSettingsEnabled("java.lang.String".equals(typeName) ||
										   "java.lang.String[]".equals(typeName) ||
										   (collectionClass && "java.lang.String".equals(fieldConfiguration.getItemType())) );
			panel.load();
		} catch (IOException ioe) {
			return GuiHelper.getPlainMessagePanel(new String[] {
				"The field '" + field.getField().getFullClassName() + "." + field.getName() + "' could not be read.",
				"Caused by I/O Exception:", ioe.getMessage()
			});
		}
		panel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Field)" + e);
				}
				if (writeImmediately) {
					panel.save();
				}
			}
		});
		return panel;
	}
	
	
	/**
	 * The default backend is set before the configuration model so the panel knows it when the
	 * model is applied.
	 */
	private JPanel displayGlobal(final ModelRoot root, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displayGlobal()");
		}
		final GlobalConfigurationPanel panel = new GlobalConfigurationPanel();
		panel.setDefaultBackend(getBackend());		
		panel.setConfigModel(root.getConfiguration());
		panel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Global)" + e);
				}
				if (writeImmediately) {
					panel.save();
				}
			}
		});
		panel.load();
		return panel;
	}
	
	/**
	 * The full-text choice is offered only on the POET backend.
	 */
	private JPanel displayIndex(final ModelIndex index, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displayIndex(): " + index.getName());
		}
		IndexConfiguration indexConfiguration = index.getIndexConfiguration();
		final IndexPanel panel = new IndexPanel();
		panel.setConfigModel(indexConfiguration, configuration);		
		panel.setIndexesController(masterController);
		panel.setFullTextChoiceEnabled(this.getBackend() == Backend.POET);
		panel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Index)" + e);
				}
				if (writeImmediately) {
					panel.save();
				}
			}
		});
		
		panel.load();
		return panel;
	}
	
	/**
	 * Interfaces get only the general class-file check, not the super class check used for
	 * classes.
	 */
	private JPanel displayInterface(final ModelClassOrInterface mcoi, boolean writeImmediately) {
		JPanel errorPanel = checkAndErrorPanel(mcoi.getClassOrInterface());
		if (errorPanel != null) {
			return errorPanel;
		}
			
		String fullName = mcoi.getClassOrInterface().getFullName();
		
		InterfaceConfiguration interfaceConfiguration = configuration.getInterfaceConfiguration(fullName);
		if (DEBUG) {
			System.out.println("PanelControllerImpl, interface configuration is: ");
			ConfigurationToContextVisitor.printConfiguration(interfaceConfiguration, System.out);
		}

		return getInterfacePanel(interfaceConfiguration, writeImmediately);
	}
	
	/**
	 * Unicode and incremental settings are offered unless the backend is NAVAJO; no change
	 * listener is attached, so this panel never saves by itself.
	 */
	private PackagePanel displayPackage(final ModelPackage mp, boolean writeImmediately) {
		
		String fullName = mp.getPackage().getFullName();
		
		if (DEBUG) {
			System.out.println("OptionsEditor.displayPackage: " + fullName);	
		}	
		PackageConfiguration packageConfiguration = configuration.getPackageConfiguration(fullName);
		
		final PackagePanel result;
		result = new PackagePanel();
		result.setConfigModel(packageConfiguration, configuration);
		result.setOfferUnicodeSetting(getBackend() != Backend.NAVAJO);
		result.setOfferIncrementalSetting(getBackend() != Backend.NAVAJO);
		result.load();
		return result;
	}
	
	private JPanel displaySchema(final ModelSchema schema, final boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.displaySchema(): " + schema.getName());
		}
		final SchemaPanel panel = new SchemaPanel();
		panel.setConfigModel(schema.getConfiguration());
		panel.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Schema)" + e);
				}
				if (writeImmediately) {
					panel.save();
				}
			}
		});
		panel.load();
		return panel;		
	}
	
	/**
	 * Read from the global configuration on each call rather than cached, so panels built later
	 * follow any change of backend.
	 */
	Backend getBackend() {
		return configuration.getGlobalConfiguration().getBackend();
	}
		
	/**
	 * Embedded, unicode and incremental choices are all hidden on the NAVAJO backend; load runs
	 * after the listener is attached.
	 */
	private ClassPanel getClassPanel(ClassConfiguration configuration, final boolean writeImmediately) {
		final ClassPanel result;
		result = new ClassPanel();
		result.setEmbeddedChoiceEnabled(getBackend() != Backend.NAVAJO);
		result.setConfigModel(configuration, this.configuration, masterController);
		result.setOfferUnicodeSetting(getBackend() != Backend.NAVAJO);
		result.setOfferIncrementalSetting(getBackend() != Backend.NAVAJO);
		result.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Class)" + e);
				}
				if (writeImmediately) {
					result.save();
				}
			}
		});	
		result.load();
		return result;
	}
	
	
	
	/**
	 * @see PanelController#getConfigurationPanel(Object, boolean)
	 */
	public JPanel getConfigurationPanel(Object what, boolean writeImmediately) {
		if (DEBUG) {
			System.out.println("PanelControllerImpl.getConfigurationPanel() for " + what);
		}
		if (what == null) {
			return null;
		}
	
		JPanel result = null;
		if (what instanceof ModelClassOrInterface) {
			result = displayClassOrInterface((ModelClassOrInterface) what, writeImmediately);
		} else if (what instanceof ModelPackage) {
			// display the package config
			result = displayPackage((ModelPackage) what, writeImmediately);
		} else if (what instanceof ModelField) {
			result = displayField((ModelField) what, writeImmediately);
		} else if (what instanceof ModelSchema) {
			result = displaySchema((ModelSchema) what, writeImmediately);
		} else if (what instanceof ModelIndex) {
			result = displayIndex((ModelIndex) what, writeImmediately);
		} else if (what instanceof ModelDatabase) {
			result = displayDatabase((ModelDatabase) what, writeImmediately);
		} else if (what instanceof ModelRoot) {
			result = displayGlobal((ModelRoot) what, writeImmediately);
		} else {
			if (DEBUG) {
				System.err.println("PanelControllerImpl.getConfigurationPanel() failed for: " + what);
			}
		}
		
		return result;
	}
	
	/**
	 * The shared configuration is passed twice to setConfigModel, once in each of two roles the
	 * panel takes as separate arguments.
	 */
	private InterfacePanel getInterfacePanel(InterfaceConfiguration configuration, final boolean writeImmediately) {
		final InterfacePanel result = new InterfacePanel();
		
		result.setConfigModel(configuration, this.configuration, this.configuration);
		result.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (TRACE_EVENTS) {
					System.out.println("PanelControllerImpl: (Interface)" + e);
				}
				if (writeImmediately) {
					result.save();
				}
			}
		});
		result.load();
		return result;
	}	
	
}
