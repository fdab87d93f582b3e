package com.midaza.rt.jdoql;

/**
 * What a filter is evaluated against: the candidate object (this), the values of the parameters
 * and the variables bound so far, by index of declaration.
 */
final class Env {

    final Errors errors;
    final Object[] parameters;
    final Object[] variables;
    final boolean[] bound;
    Object candidate;

    Env(Errors errors, Object[] parameters, int numberOfVariables) {
        this.errors = errors;
        this.parameters = parameters;
        this.variables = new Object[numberOfVariables];
        this.bound = new boolean[numberOfVariables];
    }

    /**
     * Starts the evaluation for a candidate: no variable is bound.
     */
    void setCandidate(Object candidate) {
        this.candidate = candidate;
        for (int i = 0; i < variables.length; i++) {
            variables[i] = null;
            bound[i] = false;
        }
    }
}
