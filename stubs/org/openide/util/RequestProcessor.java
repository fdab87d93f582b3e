// Stand-in for the host's org.openide.util.RequestProcessor (openide 3.x): runs the posted
// requests one after another on its own thread.
package org.openide.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestProcessor {
    private final ExecutorService executor;

    public RequestProcessor(final String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public void postRequest(final Runnable run) {
        executor.execute(() -> {
            try {
                run.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
    }
}
