package com.midaza.tools.ptj.configuration;

import com.midaza.tools.registration.RegistrationConstants;

/**
 * Keys and default values used by the options file handling.
 **/
public interface OptionsFileConstants extends RegistrationConstants {
        /**
         * Interface fields are implicitly public static final, so implementing classes use these
         * keys unqualified.
         */
        String KEY_GENERATE_DEFAULTS = "generateDefaults";
    //the global enhancePath
        String KEY_GLOBAL_ENHANCE_PATH = "enhancePath";
        String KEY_JDO_METADATA_ROOT = "jdoMetaDataRoot";
        String KEY_GLOBAL_THIS_LOCATION = "ownLocation";
    boolean DEPEND_DEFAULT = false;
    boolean DEFAULT_VALUE_KEY_INDEXES_MEMBERS_LEXICALORDER = true;
    boolean DEFAULT_VALUE_KEY_INDEXES_MEMBERS_DESCENDING = false;
    int DEFAULT_SIGNIFICANCE = 0;
}
