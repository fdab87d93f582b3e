package com.midaza.tools.registration;

/**
**		this class creates registration peers according to their addresses
*/
public final class RegistrationFactory
{

    private RegistrationFactory()
    {
    }

    /**#########################
    * Loads the registration adapter class of the given protocol.
    * @param address The protocol name.
    * @return The registration peer.
    * @throws RegistrationException If the adapter cannot be created.
    */
    public static final RegistrationPeer create
			(		String			p_address
			)		throws			RegistrationException
    {
	String 				peerClassName = null;
	Object 				adapter	= null;

	// The address becomes a package segment. For example, "poet" gives
	// com.midaza.tools.registration.adapter.poet.RegistrationAdapter.
	peerClassName	= "com.midaza.tools.registration.adapter." + 
					  p_address + ".RegistrationAdapter";

	try
	{
	    // The adapter class needs an accessible constructor with no arguments. Otherwise this
	    // throws InstantiationException or IllegalAccessException.
	    adapter = Class.forName(peerClassName).newInstance();
	}
	catch(ClassNotFoundException cnfe)
	{
	    throw new RegistrationException("Unknown protocol '" + 
							    p_address + "'", cnfe);
	}
	catch(InstantiationException ie)
	{
	    throw new RegistrationException("Unable to create registration adapter for protocol '" + p_address + "'", ie);
	}
	catch(IllegalAccessException iae)
	{
	    throw new RegistrationException("Unable to create registration adapter for protocol '" + p_address + "'", iae);
	}

	try
	{
	    // A class that loads but does not implement RegistrationPeer is reported here, not when it
	    // is loaded.
	    return	(RegistrationPeer)adapter;
	}
	catch(ClassCastException cce)
	{
	    throw new RegistrationException("The protocol '" + p_address + "' adapter class can not be used as a registration adapter", cce);
	}
    }
}
