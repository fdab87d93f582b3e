/*
 * Save counterpart of the load messages dialog. It wraps the caller's OutputCollectionPanel in a
 * MessagesDuringSavePanel inside the vertical center panel, above an OK button that disposes the
 * dialog. addMessagesPanel replaces the panel from the previous call, and clean empties the
 * center.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;
import com.midaza.tools.util.gui.VerticalPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class MessagesDuringSaveDialog extends JDialog {
  JPanel mainPanel = new JPanel();
  BorderLayout borderLayout1 = new BorderLayout();
  JButton okButton = new JButton();
  JPanel buttonPanel = new JPanel();
  MessagesDuringSavePanel messagesPanel;
  VerticalPanel centerPanel = new VerticalPanel();

  public MessagesDuringSaveDialog() {
    this(null, false);
  }

  public MessagesDuringSaveDialog(Frame frame, boolean modal) {
    super(frame, "", modal);
    try {
      jbInit();
			// Enter triggers OK; this is set only when jbInit returns normally, since its
			// exceptions are printed and swallowed.
			getRootPane().setDefaultButton(okButton);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void addMessagesPanel(OutputCollectionPanel ocp) {
    // Removing the old panel first keeps one messages panel visible however often this is called.
    if (messagesPanel != null) {
      centerPanel.remove(messagesPanel);
    }
    messagesPanel = new MessagesDuringSavePanel(ocp);
    centerPanel.add(messagesPanel);
  }

  public void clean() {
    centerPanel.removeAll();
    // Marks the layout stale; the emptied center shows after the next validate or pack.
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

  void okButton_actionPerformed(ActionEvent arg) {
    dispose();
  }

}
