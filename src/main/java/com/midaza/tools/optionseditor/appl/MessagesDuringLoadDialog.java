/*
 * Shows load messages in a dialog with an OK button that disposes it. The caller's
 * OutputCollectionPanel is wrapped in a MessagesDuringLoadPanel and placed in the vertical center
 * panel. addMessagesPanel swaps that panel, and clean empties it.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;
import com.midaza.tools.optionseditor.gui.OutputReporter;
import com.midaza.tools.util.gui.VerticalPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class MessagesDuringLoadDialog extends JDialog {
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JButton okButton = new JButton();
  JPanel buttonPanel = new JPanel();
  MessagesDuringLoadPanel messagesPanel;
  VerticalPanel centerPanel = new VerticalPanel();

  public MessagesDuringLoadDialog() {
    this(null, false);
  }

  /**
   * Constructor.
   */
  public MessagesDuringLoadDialog(Frame frame, boolean modal) {
    super(frame, "", modal);
    try {
      jbInit();
			// Enter then activates OK; if jbInit throws, the exception is only printed and this
			// line is skipped.
			getRootPane().setDefaultButton(okButton);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void addMessagesPanel(OutputCollectionPanel ocp) {
    // Only the panel from the previous call is removed, so repeated calls show one messages panel
    // at a time.
    if (messagesPanel != null) {
      centerPanel.remove(messagesPanel);
    }
    messagesPanel = new MessagesDuringLoadPanel(ocp);
    centerPanel.add(messagesPanel);
  }

  public void clean() {
    centerPanel.removeAll();
    // Marks the layout stale; the change appears after the next validate or pack.
    invalidate();
  }
  
  void jbInit() throws Exception {
    mainPanel.setLayout(borderLayout1);
    okButton.setText("OK");
    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        okButton_actionPerformed(e);
      }
    });
    this.getContentPane().add(mainPanel);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton, null);
    mainPanel.add(centerPanel, BorderLayout.CENTER);
  }

  public static void main(String args[]){
    MessagesDuringLoadDialog dlg = new MessagesDuringLoadDialog();
    // Reports reach the dialog because the reporter and the dialog share this same collection
    // panel.
    OutputCollectionPanel cp = new OutputCollectionPanel();
    OutputReporter rep =  new OutputReporter(cp);
    dlg.addMessagesPanel(cp);
    rep.report("Hallo");
    rep.report("Hallo");
    rep.report("Hallo");
    rep.report("Hallo");
    dlg.pack();
    dlg.show();
  }

  void okButton_actionPerformed(ActionEvent arg) {
    dispose();
  }

}
