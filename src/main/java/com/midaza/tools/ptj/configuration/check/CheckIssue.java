/*
 * Carries one detected configuration problem: the error text and the repair text, both expanded
 * from a CheckIssueTemplate with the same one to three positional arguments, plus an optional
 * action that fixes it. Instances come only from the static get overloads, and a caller shows one
 * of the two texts and may then call repair.
 */
package com.midaza.tools.ptj.configuration.check;

public class CheckIssue {

    private String errorText, repairText;

    private Runnable repairRunnable;

    private CheckIssue(String theErrorText, String theRepairText, Runnable theRepairRunnable) {
        errorText = theErrorText;
        repairText = theRepairText;
        repairRunnable = theRepairRunnable;
    }
    
    /**
     * Argument i fills placeholder {i} in both texts, so parameter1 replaces {0}. A null Runnable
     * gives an issue that can only be reported, never repaired.
     */
    public static CheckIssue get(CheckIssueTemplate issueTemplate, String parameter1, Runnable theRepairRunnable) {
        return new CheckIssue(issueTemplate.getErrorText(new String[] { parameter1 }), issueTemplate.getRepairText(new String[] { parameter1 }), theRepairRunnable);
    }

    public static CheckIssue get(CheckIssueTemplate issueTemplate, String parameter1, String parameter2, Runnable theRepairRunnable) {
        return new CheckIssue(issueTemplate.getErrorText(new String[] { parameter1, parameter2 }), issueTemplate.getRepairText(new String[] { parameter1, parameter2 }), theRepairRunnable);
    }


    public static CheckIssue get(CheckIssueTemplate issueTemplate, String parameter1, String parameter2, String parameter3, Runnable theRepairRunnable) {
        return new CheckIssue(issueTemplate.getErrorText(new String[] { parameter1, parameter2, parameter3 }), issueTemplate.getRepairText(new String[] { parameter1, parameter2, parameter3 }), theRepairRunnable);
    }
    

    public String getErrorText() {
        return errorText;
    }

    public String getRepairText() {
        return repairText;
    }
    
    /**
     * Does nothing when no repair action was given.
     */
    public void repair() {
        if (repairRunnable != null) {
            repairRunnable.run();
        }
    }

    public String toString() {
        return new StringBuffer("Issue: ").append(errorText).toString();
    }

}
