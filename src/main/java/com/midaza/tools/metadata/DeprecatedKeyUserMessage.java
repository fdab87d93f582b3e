package com.midaza.tools.metadata;

import com.midaza.rt.util.misc.FileLocation;
import com.midaza.tools.ptj.configuration.ConfigurationMessage;

/**
 * An old property that has been supplanted by another property.
 */
public class DeprecatedKeyUserMessage extends ConfigurationMessage {
    public DeprecatedKeyUserMessage(String key, FileLocation fileLocation) {
        // For key "schema" the text is "Deprecated key: 'schema'."; the severity is always 1.
        super(new StringBuffer("Deprecated key: '").append(key).append("'.").toString(), fileLocation, 1); 
    }
}
