/*
 * Configuration message for an obsolete key; for key "a" and alternative "Use b." its text is
 * "Obsolete key: 'a'. Use b.".
 */
package com.midaza.tools.metadata;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;

class ObsoleteKeyUserMessage extends ConfigurationMessage {
    public  ObsoleteKeyUserMessage(String key,FileLocation loc,String alternative){
        super("Obsolete key: '"+key+"'. "+alternative,loc,2);
    }
}
