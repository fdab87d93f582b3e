package com.midaza.rt.jdoql;

import com.midaza.rt.db.BindingSupport;

/**
 * Makes the exceptions of a query through the binding of its persistence manager: a syntax error
 * in a filter, an ordering or a declaration is the binding's runtimeParse exception, any other
 * error of the query its queryException. In the JDO binding both are JDOUserExceptions.
 */
final class Errors {

    private final BindingSupport binding;
    /** The text being parsed, for syntax errors. */
    private final String text;
    /** What the text is, e.g. "filter", for the messages. */
    private final String what;

    Errors(BindingSupport binding) {
        this(binding, null, null);
    }

    private Errors(BindingSupport binding, String text, String what) {
        this.binding = binding;
        this.text = text;
        this.what = what;
    }

    /**
     * The errors for parsing the given text.
     */
    Errors forText(String text, String what) {
        return new Errors(binding, text, what);
    }

    RuntimeException syntax(String message, int pos) {
        return binding.runtimeParse("Syntax error in " + what + " at position " + pos + ": "
                                    + message + ": " + text, text, pos);
    }

    /**
     * An error about the text being parsed that is not a syntax error, e.g. an undeclared name.
     */
    RuntimeException semantic(String message) {
        return binding.queryException("Error in " + what + " \"" + text + "\": " + message);
    }

    RuntimeException query(String message) {
        return binding.queryException(message);
    }

    RuntimeException query(String message, Throwable t) {
        return binding.queryException(message + ": ", t);
    }
}
