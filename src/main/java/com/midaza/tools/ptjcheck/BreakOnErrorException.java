package com.midaza.tools.ptjcheck;

//
// ptjcheck - poet java check tool
//
class BreakOnErrorException extends RuntimeException {
    /**
     * Unchecked, so any add method can abort a check without a throws clause; the message names
     * the defect kind.
     */
    BreakOnErrorException( String err ) {
        super(err);
    }
}
