// Stand-in for the host's org.openide.modules.ModuleInstall (openide 3.x): the host calls these
// when it installs, starts, updates and uninstalls a module.
package org.openide.modules;

public class ModuleInstall {
    public void installed() {
    }

    public void restored() {
    }

    public void updated(int release, String specVersion) {
    }

    public void uninstalled() {
    }
}
