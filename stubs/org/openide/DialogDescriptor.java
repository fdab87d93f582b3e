// Stand-in for the host's org.openide.DialogDescriptor (openide 3.x).
package org.openide;

public class DialogDescriptor extends NotifyDescriptor {
    public DialogDescriptor(Object message, String title) {
        super(message, title, javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE, null, null);
    }
}
