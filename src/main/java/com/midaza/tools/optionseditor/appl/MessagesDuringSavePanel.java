/*
 * Frames a given OutputCollectionPanel in a titled border, under a fixed note and above an empty
 * control panel. The no-argument constructor supplies a fresh collection panel.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.tools.optionseditor.gui.OutputCollectionPanel;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class MessagesDuringSavePanel extends JPanel {
  BorderLayout borderLayout = new BorderLayout();
  JPanel mainPanel = new JPanel();
  JPanel controlPanel = new JPanel();
  OutputCollectionPanel outputCollectionPanel;
  BorderLayout borderLayout2 = new BorderLayout();
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel messageLabel = new JLabel();
  Border border1;
  TitledBorder titledBorder1;

  public MessagesDuringSavePanel() {
    this(new OutputCollectionPanel());
  }

  public MessagesDuringSavePanel(OutputCollectionPanel ocp) {
    // Must be assigned before jbInit, which adds it to mainPanel.
    outputCollectionPanel = ocp;
    try {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  void jbInit() throws Exception {
    border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134));
    titledBorder1 = new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(134, 134, 134)),"Save messages");
    mainPanel.setLayout(borderLayout1);
    this.setLayout(borderLayout);
    controlPanel.setLayout(borderLayout2);
    messageLabel.setText("Please note the following messages.");
    this.setBorder(titledBorder1);
    // The panel's own BorderLayout puts mainPanel in the center, so the message list grows and
    // shrinks with the panel.
    this.add(mainPanel, BorderLayout.CENTER);
    mainPanel.add(messageLabel, BorderLayout.NORTH);
    mainPanel.add(outputCollectionPanel, BorderLayout.CENTER);
    mainPanel.add(controlPanel, BorderLayout.SOUTH);
  }
}
