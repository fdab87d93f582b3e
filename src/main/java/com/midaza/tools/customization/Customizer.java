package com.midaza.tools.customization;

import com.midaza.product.Product;
import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.customization.winnt.RegistryFinder;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/*
 *  Provides then ability to install and uninstall a certain part consisting of
 *  adding or removing files.
 */
public abstract class Customizer {
	public static final boolean DEBUG = false;
	/**
	 * Only ADD and REMOVE make isActive, check and update act. No method here tests CHECKADD or
	 * CHECKREMOVE.
	 */
	public final static int ADD = 1;
	public final static int REMOVE = -1;
	public final static int CHECKADD = 2;
	public final static int CHECKREMOVE = 3;
	/**
	 *  What you select during installation as installation location of the
	 *  product
	 */
	protected File poetInstDir;
	/**
	 *  Where my libraries and things are located. Note: despite the name, the
	 *  main installation path for the product is returned by
	 *  >>poetInstDir<<.
	 */
	private File locationDir;
	/**
	 *  Invariant properties for the product for which the installation is
	 *  done.
	 */
	protected Product poetProduct;
	/**
	 * 0 matches no mode constant, so a new customizer is inactive until setRequestedMode is
	 * called.
	 */
	private int requestedMode = 0;
	private Properties props;

	/**
	 *  Contains indirections after activities, where you want to present user
	 *  originated information.
	 */
	protected Outputs outputs = new DefaultOutputs();
	/**
	 * haveFoundLocation is never reset, so a failed retry keeps the earlier result and location
	 * dir.
	 */
	boolean haveSearchedForLocation;
	boolean haveFoundLocation;

	/**
	 *  Perform an installation
	 *  @exception  IOException                      Description of the Exception
	 *  @exception  ConfigurationInconsistentException  thrown when all chosen
	 *  options cannot be fulfilled.
	 */
	public abstract boolean add() throws IOException, ConfigurationInconsistentException;

	/**
	 *  Check an installation if the component is to be added.
	 */
	public final void check() throws IOException, ConfigurationInconsistentException {
		// In REMOVE mode no check is performed.
		if ( doAdd() )
			checkadd();
	}

	/**
	 *  Check an installation.
	 *  @exception  IOException                      Description of the Exception
	 *  @exception  ConfigurationInconsistentException  Description of the Exception
	 */
	public abstract void checkadd() throws IOException, ConfigurationInconsistentException;

	/**
	 *  Should we install or add? Depending on what the user selected for the
	 *  customization, install or remove separate packages.
	 *  @return    true if the component should be newly installed
	 */
	public final boolean doAdd() {
		return getRequestedMode() == ADD;
	}

	/**
	 *  See doAdd.
	 *  @return    true if the component should be removed
	 */
	public final boolean doRemove() {
		return getRequestedMode() == REMOVE;
	}

	/**
	 *  Find key values from Windows registry. Returns null on other systems
	 *  or if the lookup fails.
	 *  @param  key           The registry key to use.
	 *  @param  value_Name    The named value under key
	 *  @return               The value obtained by the key and value name
	 */
	protected final static String findKeyInRegistry( String key, String value_Name ) {
		String result = null;
		// On non-Windows systems this returns null without touching the registry.
		if ( !System.getProperty( "os.name" ).startsWith( "Windows" ) )
			return result;
		try {
			RegistryFinder rf = RegistryFinder.get();
			result = rf.find( key, value_Name );
		}
		catch ( IOException e ) {
			// Lookup errors are only logged; the caller sees null just as for a missing key.
			System.err.println( "Customizer: ignoring in findKeyInRegistry: " + e );
		}
		catch ( InterruptedException e ) {
			System.err.println( "Customizer: ignoring in findKeyInRegistry: " + e );
		}
		return result;
	}

	/**
	 *  Search the location dir if an external component. Do that once and if
	 *  it has been found return a cache of that value
	 *  @param  retry  try search once more (do that only when some user action
	 *  was taken which may changed some things external to the installer)
	 *  @return    true if found
	 */
	protected final boolean findLocationDir( boolean retry ) {
		// retry forces a new search even after an earlier success.
		if ( !haveSearchedForLocation || retry ) {
			File foundDir = tryFindLocationDir();
			haveSearchedForLocation = true;
			if ( foundDir != null ) {
				haveFoundLocation = true;
				setLocationDir( foundDir );
			}
		}
		return haveFoundLocation;
	}

	/**
	 *  Get the property with the full prepend of the identifying string
	 *  @param  key  key without prepend
	 *  @return    From properties
	 */
	protected final String getByPrefixedKey( String key ) {
		// props must already be set by initFromProperties or saveIntoProperties, or this throws
		// NullPointerException. E.g. prefix "jb" and key "location.dir" reads "jb.location.dir". A
		// non-String value throws ClassCastException.
		return (String)props.get( getKeyPrefix() + "." + key );
	}

	public abstract String getComponentFullName();

	/**
	 *  The used prefix string for common keys in properties to uniquely
	 *  identify the customization.
	 *  @return    The keyPrefix value
	 */
	protected abstract String getKeyPrefix();

	/**
	 *  Gets the locationDir attribute of the Customizer object
	 *  @return    The locationDir value
	 */
	public final File getLocationDir() {
		return locationDir;
	}

	public final int getRequestedMode() {
		return requestedMode;
	}

	public abstract String getShortName();

	/**
	 *  Hook for subclasses to initialize themselves; does nothing by default.
	 */
	public void init() {
	}

	/**
	 *  Hook called from initFromProperties(Properties) after the properties
	 *  have been set. If the properties are wrong, let initFromProperties
	 *  return false, so the installer can edit the properties.
	 *  @return    true if the properties given were sufficient to perform the
	 *  installation
	 */
	protected boolean initFromProperties() {
		return true;
	}

	/**
	 *  init from the wider approach
	 *  @param  props  set before init is performed
	 *  @return    true if initialized and a location dir is known
	 */
	public final boolean initFromProperties( Properties props ) {
		// Stored before the hook runs, so subclasses can read their keys through getByPrefixedKey.
		this.props = props;
		String p;
		// A stored location replaces any current one. If the key is absent, a location set earlier
		// is kept and still counts for the result.
		if ( ( p = getByPrefixedKey( "location.dir" ) ) != null )
			setLocationDir( new File( p ) );
		return initFromProperties() && getLocationDir() != null;
	}

	/**
	 *  Lets me do only something should there be a real customization action.
	 *  @return    true if we have something to (un)install right now.
	 */
	public final boolean isActive() {
		return doAdd() || doRemove();
	}

	/**
	 *  Perform uninstallation.
	 *  @exception  IOException                      Description of the Exception
	 *  @exception  ConfigurationInconsistentException  Description of the Exception
	 */
	public abstract boolean remove() throws IOException, ConfigurationInconsistentException;

	/**
	 *  Only persist the current state.
	 */
	protected void saveIntoProperties() {
	}
	
	public final void saveIntoProperties(Properties props) {
		// Stored before the location is written, since setByPrefixedKey writes into props.
		this.props = props;
		File locationDir = getLocationDir();
		// With no location dir, an existing "location.dir" entry is left untouched.
		if (locationDir != null) 
			setByPrefixedKey("location.dir", FileHelper.getNicePath(locationDir)); 
		// Runs after the location is written, so the hook may overwrite it.
		saveIntoProperties();
	}
	
	/**
	 *  Set the property with the full prepend of the identifying string
	 *  @param  key           key without prepend
	 *  @param  propertyVal   Value to set for key
	 */
	protected final void setByPrefixedKey( String key, String propertyVal ) {
		// put replaces any previous value for the same prefixed key.
		props.put( getKeyPrefix() + "." + key, propertyVal );
	}

	/**
	 *  Sets the locationDir attribute of the Customizer object
	 *  @param  locationDir  The new locationDir value
	 */
	public void setLocationDir( File locationDir ) {
		this.locationDir = locationDir;
	}

	/**
	 *  Set >>Outputs<< this Customizer writes its output to. Should be given
	 *  before add, remove or check is started.
	 *  @param  outputs  >>Outputs<< to direct all (text) output to.
	 */
	public void setOutputs( Outputs outputs ) {
		this.outputs = outputs;
	}

	/**
	 *  The installation directory selected by the client of poet
	 *  @param  poetInstDir  the main installation path for the product
	 */
	public void setPoetInstDir( File poetInstDir ) {
		this.poetInstDir = poetInstDir;
	}

	public void setPoetProduct( Product poetProduct ) {
		this.poetProduct = poetProduct;
	}

	/**
	 *  Set the requested mode, e.g. ADD or REMOVE
	 */
	public final void setRequestedMode( int mode ) {
		this.requestedMode = mode;
	}

	/**
	 *  Located on the system as "usual" and has been already installed.
	 *  @return    a directory which already seems to be the installation
	 *  directory. Point to the location where this component is installed. If
	 *  null, then nothing was found
	 */
	protected abstract File tryFindLocationDir();

	/**
	 *  update the installation
	 *  @exception  IOException                      Description of the Exception
	 *  @exception  ConfigurationInconsistentException  Description of the Exception
	 */
	public final void update() throws IOException, ConfigurationInconsistentException {
		// The boolean results of add and remove are discarded here. In any other mode this does
		// nothing.
		if ( doAdd() )
			add();
		else if ( doRemove() )
			remove();
	}


}
