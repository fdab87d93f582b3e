// Stand-in for the host's org.netbeans.modules.java.settings.JavaSettings (the Java module's
// settings): the module only reads the names in its Bundle.
package org.netbeans.modules.java.settings;

public class JavaSettings {
}
