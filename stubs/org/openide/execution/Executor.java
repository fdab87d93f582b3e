// Stand-in for the host's org.openide.execution.Executor (openide 3.x): a service that runs
// programs.
package org.openide.execution;

import java.util.Enumeration;

import org.openide.ServiceType;
import org.openide.TopManager;

public abstract class Executor extends ServiceType {
    public static Executor find(Class clazz) {
        return (Executor) TopManager.getDefault().getServices().find(clazz);
    }

    public static Enumeration executors() {
        return TopManager.getDefault().getServices().services(Executor.class);
    }
}
