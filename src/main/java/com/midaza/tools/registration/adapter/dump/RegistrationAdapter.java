package com.midaza.tools.registration.adapter.dump;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.registration.RegistrationException;
import com.midaza.tools.registration.RegistrationInteraction;
import com.midaza.tools.registration.RegistrationPeer;

/**
 * Implementation of the interface <code>com.midaza.tools.registration.RegistrationPeer</code>. Ths class adapts
 * the methods of the RegistrationPeer interface to the registration tool.
 */
public final class RegistrationAdapter implements RegistrationPeer {
  /**
   * Implementation of the method <code>RegistrationPeer.process(GlobalMetaData)</code>.
   * @param globalMetaData: in memory representation of the dumped reflection information
   * @return return code (always zero)
   * @exception RegistrationException never thrown
   */
  public int process(GlobalMetaData globalMetaData) throws RegistrationException {
    // Writes the whole dump to standard output; the interaction and verbosity setters store
    // nothing, so output never depends on them.
    System.out.println(globalMetaData.getDump());
    // Nothing here can fail, so callers always get zero.
    return 0;
  }
  /**
   * Implementation of the method <code>RegistrationPeer.setInteraction(RegistrationInteraction)</code>
   * As this registration peer does not interact with the user, passed user interaction will be ignored.
   * @param interact This object will be ignored for this implementation of the RegistrationPeer interface.
   */
  public void setInteraction(RegistrationInteraction interact) {
  }
  /**
   * Implementation of the method <code>RegistrationPeer.setVerbose(int)</code>
   * As this registration peer does not interact with the user, the passed verbosity level will be ignored.
   * @param verbosityLevel Ignored.
   */
  public void setVerbose(int verbosityLevel) {
  }
}
