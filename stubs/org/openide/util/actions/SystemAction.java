// Stand-in for the host's org.openide.util.actions.SystemAction (openide 3.x): an action shared
// by the whole IDE, one instance per class.
package org.openide.util.actions;

import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

public abstract class SystemAction extends SharedClassObject {
    public static SystemAction get(Class actionClass) {
        return (SystemAction) findObject(actionClass, true);
    }

    public abstract String getName();

    public abstract HelpCtx getHelpCtx();

    public String toString() {
        return getName();
    }
}
