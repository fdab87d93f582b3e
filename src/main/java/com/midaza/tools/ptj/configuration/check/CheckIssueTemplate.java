/*
 * Defines the message pairs used by the consistency checks: each constant holds an error text and
 * a repair text containing positional placeholders {0}, {1} and {2}. CheckIssue passes the same
 * argument array to getErrorText and getRepairText, and both go through getExpandedMessage to fill
 * the placeholders and convert line breaks. The constructor is private, so the public constants
 * are the only templates.
 */
package com.midaza.tools.ptj.configuration.check;

public class CheckIssueTemplate {

    private String errorText, repairText;

    private CheckIssueTemplate(String theErrorText, String theRepairText) {
        errorText = theErrorText;
        repairText = theRepairText;
    }

    String getErrorText(String [] parameters) {
        return getExpandedMessage(errorText, parameters);
    }

    /**
     * Expands in two passes: first each argument i replaces every {i} in the message, then each
     * '\n' is turned into the platform line separator. Placeholders with no matching argument stay
     * as written, so a text containing {2` expanded with two arguments keeps the literal {2}.
     */
    private static String getExpandedMessage(String message, String [] arguments) {
        String result = message;
        for (int i = 0; i < arguments.length; i++) {
            // Builds the placeholder for index i; for example, i = 1 gives {1}.
            String replaceWhat = new StringBuffer("{").append(i).append("}").toString();
            String replaceWith;
            // A null argument is written as the text null, so a missing exception message still
            // yields a complete sentence.
            if (arguments[i] == null) {
                replaceWith = "null";
            } else if (arguments[i] instanceof String) {
                replaceWith = (String) arguments[i];
            } else {
                replaceWith = arguments[i].toString();
            }
            // Replaces every occurrence, not just the first. With arguments ["a.B", "x"], "Class
            // '{0}' does not contain a field '{1}'." becomes "Class 'a.B' does not contain a field
            // 'x'."
            for (int index = result.indexOf(replaceWhat); index != -1; index = result.indexOf(replaceWhat)) {
                result = new StringBuffer(String.valueOf(result.substring(0, index))).append(replaceWith).append(result.substring(index + replaceWhat.length()))
                        .toString();
            }
        }

        // Second pass: the text before each '\n' is moved into prefix followed by the line
        // separator, and the rest is scanned again. On Windows "a\nb" becomes "a\r\nb", and a
        // message without '\n' comes back unchanged.
        String newline = System.getProperty("line.separator");
        String rest = result;
        String prefix = "";
        int breakPoint = rest.indexOf('\n');
        while (breakPoint != -1) {
            prefix = new StringBuffer(String.valueOf(prefix)).append(rest.substring(0, breakPoint)).append(newline).toString();
            rest = rest.substring(breakPoint + 1);
            breakPoint = rest.indexOf('\n');
        }
        return new StringBuffer(String.valueOf(prefix)).append(rest).toString();
    }

    String getRepairText(String [] parameters) {
        return getExpandedMessage(repairText, parameters);
    }

    /**
     * Placeholders are matched purely by position, so callers must pass arguments in the order
     * each template's texts expect.
     */
    public static final CheckIssueTemplate NON_DECLARED_INDEX_NAME = new CheckIssueTemplate("Found non-declared index name '{0}' in index list of class '{1}'.",
            "Omitting non-declared index name '{0}' from index list of class '{1}'.");

    public static final CheckIssueTemplate INTERFACE_PC_AND_IMPLEMENTATION = new CheckIssueTemplate("Persistence-capable interface '{0}' must not be mapped to class '{1}'.",
            "Ignoring mapping of pc interface '{0}' to class '{1}'.");

    public static final CheckIssueTemplate INTERFACE_MAPPED_NON_PC = new CheckIssueTemplate("Interface '{0}' mapped to non-pc type '{1}'",
            "Ignoring mapping of interface '{0}' to non-pc type '{1}'.");

    public static final CheckIssueTemplate INDEX_CLASS_NOT_DEFINED = new CheckIssueTemplate("Index definition '{0}' based on unspecified class.",
            "Removing index definition: '{0}' based on unspecified class.");

    public static final CheckIssueTemplate INDEX_CLASS_NOT_ALLOWED = new CheckIssueTemplate("Index definition '{0}' based on non permittable class '{1}'.",
            "Removing index definition: '{0}' based on non permittable class '{1}'.");

    public static final CheckIssueTemplate OBSOLETE_INDEX_USED_BY_CLASSES = new CheckIssueTemplate("Incomplete index definition '{0}' used by class(es): {1}.",
            "Removing obsolete index '{0}' from class(es): {1}.");

    public static final CheckIssueTemplate INDEX_MEMBER_UNUSED = new CheckIssueTemplate("Index member configuration '{0}' not used in index definition '{1}'",
            "Removing unused index member configuration '{0}' from index definition '{1}'.");

    public static final CheckIssueTemplate INTERFACE_DECLARED_AS_CLASS = new CheckIssueTemplate("Interface '{0}' is declared as class.",
            "Moving options for former interface '{0}' to this class' section.");

    public static final CheckIssueTemplate CLASS_DECLARED_AS_INTERFACE = new CheckIssueTemplate("Class '{0}' is declared as interface.",
            "Moving options for former class '{0}' to this interface' section.");

    public static final CheckIssueTemplate CLASS_NOT_FOUND = new CheckIssueTemplate("Class '{0}' not found.", "Removing options of class '{0}'.");

    public static final CheckIssueTemplate INTERFACE_NOT_FOUND = new CheckIssueTemplate("Interface '{0}' not found.", "Removing options of interface '{0}'.");

    public static final CheckIssueTemplate CLASS_FIELD_NOT_FOUND = new CheckIssueTemplate("Class '{0}' does not contain a field '{1}'.",
            "Removing options for non-existing field '{1}' in class '{0}'.");

    /**
     * This template and INDEX_MEMBER_NOT_READABLE have repair texts saying the problem stays,
     * because ConsistencyCheckVisitor creates their issues without a repair action. Placeholder
     * {2} receives an exception message.
     */
    public static final CheckIssueTemplate CLASS_FIELD_NOT_READABLE = new CheckIssueTemplate("Field '{1}' in class '{0}' could not be read: {2}.",
            "Unrepaired: Field '{1}' in class '{0}' could not be read.");

    /**
     * The repair text joins {0} and {1} with a dot; for example, class a.B and field x read as
     * 'a.B.x'.
     */
    public static final CheckIssueTemplate CLASS_FIELD_NOT_PC = new CheckIssueTemplate("Class '{0}' has field '{1}' of non-persistence-capable type '{2}'.",
            "Declaring field '{0}.{1}' as serialized, since type '{2}' is non-pc.");

    public static final CheckIssueTemplate INDEX_MEMBER_NOT_READABLE = new CheckIssueTemplate("Did not find field '{1}' in class '{0}': {2}.", "(Unrepaired problem: field '{1}' of class '{0}' not readable.)");

    public static final CheckIssueTemplate INDEX_MEMBER_NOT_PRESENT = new CheckIssueTemplate("Index '{0}' is based on class '{1}', which does not have declared field '{2}'.",
            "Removing member '{2}' from index '{0}' because class '{1}' does not have such a field.");

    public static final CheckIssueTemplate INDEX_MEMBER_SERIALIZED = new CheckIssueTemplate("Index '{0}' cannot use serialized field '{2}' from class '{1}'.",
            "Removing member '{2}' from index '{0}' because this field is serialized in  class '{1}'.");

    public static final CheckIssueTemplate INDEX_MEMBER_EMBEDDED = new CheckIssueTemplate("Index '{0}' cannot use embedded field '{2}' from class '{1}'.",
            "Removing member '{2}' from index '{0}' because this field is embedded in  class '{1}'.");

}
