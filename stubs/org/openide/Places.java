// Stand-in for the host's org.openide.Places (openide 3.x): the nodes and system folders the
// module reaches.
package org.openide;

import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;

public interface Places {
    Nodes nodes();

    Folders folders();

    interface Nodes {
        /** The project settings node. */
        Node project();

        /** The node of the project's desktop folder. */
        Node projectDesktop();
    }

    interface Folders {
        DataFolder menus();

        DataFolder actions();
    }
}
