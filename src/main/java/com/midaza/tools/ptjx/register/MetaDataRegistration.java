/*
 * Runs one metadata registration pass. A factory creates a registration peer for the current
 * product's internal name, and the peer gets this object's interaction and the verbosity before it
 * processes the given global metadata. If the product cannot be determined, the failure becomes an
 * unchecked PtJxRuntimeException. A registration failure is instead turned into a CompilationError
 * and reported through the same interaction.
 */
package com.midaza.tools.ptjx.register;

import com.midaza.product.Product;
import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.ptjx.CompilationError;
import com.midaza.tools.ptjx.MessageTemplate;
import com.midaza.tools.ptjx.PtJxRuntimeException;
import com.midaza.tools.registration.LateRegistrationInteraction;
import com.midaza.tools.registration.RegistrationException;
import com.midaza.tools.registration.RegistrationFactory;
import com.midaza.tools.registration.RegistrationPeer;

/**
 * Description of an object doing a complete meta data registration.
 */
public class MetaDataRegistration {
    private LateRegistrationInteraction    myRegInteraction;
    private boolean verbose;


    /**
     * Creates a MetaDataRegistration to handle user callbacks using
     * a reporter.
     */
    public MetaDataRegistration( LateRegistrationInteraction intrxtn ) {
       myRegInteraction = intrxtn;
    }


    public void run( GlobalMetaData registerThis, int verboseLevel ) {
      // Create product specific registration object, set interaction...
      try {
        RegistrationPeer peer = RegistrationFactory.create( Product.get().getInternalName() );
        peer.setInteraction( myRegInteraction );
        peer.setVerbose( verboseLevel );
        peer.process( registerThis );

      } catch (Product.DetermineException pde ) {
        throw new PtJxRuntimeException( pde.getMessage() );
      } catch ( RegistrationException re ) {
        // The failure is reported rather than rethrown, so run returns normally; the caller learns
        // of it only through the interaction. The error carries the code, class, field and index
        // names.
        CompilationError ce = new CompilationError( MessageTemplate.REGISTER_BACKEND_ERROR,
                                                    re.getMessage(), null, null );
        ce.setErrorCode( re.getErrorCode() );
        ce.setClassName( re.getClassName() );
        ce.setFieldName( re.getFieldName() );
        ce.setIndexName( re.getIndexName() );
        myRegInteraction.report( ce );
      }
    }

}
