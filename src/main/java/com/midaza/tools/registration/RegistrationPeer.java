package com.midaza.tools.registration;

import com.midaza.rt.metadata.GlobalMetaData;

/**
**		A registration adapter for one protocol.
*/
public interface RegistrationPeer
{

    /**
    * This methods sets the interaction handler to the specified instance.
    * If the interaction handler is set to null, no interaction is
    * possible and each method of the handler must be handled as
    * if the handler would return 'no' for each question and would
    * neglect each output.
    */
	public void setInteraction
			(		RegistrationInteraction p_interaction
			);

    /**
    * Sets the verbosity level.
    * @param verbose The level of verbosity to set. Higher numbers result
    * in more thourough output.
    * Not all register peers support verbosity.
    */
	public void setVerbose
			(		int				p_verbose
			);

    /**########################
    * Registers the given meta data.
    * @return The result code of the registration.
    */
	public abstract int process	
			(		GlobalMetaData	p_globalMeta
			)		throws RegistrationException;


}
