/*
 * Lets the user choose which fields make up an index, through a MembersListPanel shown in a scroll
 * pane. Callers supply the IndexConfiguration, the candidate fields and an IndexesController
 * through setters before calling load. load throws if the model or fields are missing; otherwise
 * it discards the current list panel and builds a new one from the fields and the model's member
 * names. The "Add new field" button appends a member line, reloads the list and lays it out again.
 * Both list changes and button presses are reported to ChangeListeners, and save hands persistence
 * to the list panel.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.Field;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lets the user choose the fields an index refers to.
 *
 *<p>The fields are shown in a scrollable list of member lines; a button
 * adds a new member line. Changes are reported to registered change listeners.
 */
public class IndexMembersChoicePanel extends JPanel implements InputPresentListener
{
  /**
   * Shares the tracing switch of PanelControllerImpl.
   */
  static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

  private IndexConfiguration configModel;
  private AbstractField[] fields;

  private JCheckBox[] fieldCheckBoxes;

  private IndexesController indexesController;
  BorderLayout borderLayout1 = new BorderLayout();
  JLabel indexMembersChoiceLabel = new JLabel();
  JScrollPane indexMembersSrollPane = new JScrollPane();
  VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  JCheckBox jCheckBox3 = new JCheckBox();
  private transient Vector inputPresentListeners;
  private transient Vector changeListeners;
  JPanel jPanel1 = new JPanel();
  JButton newButton = new JButton();
  JPanel displayArea = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Replaced by a new instance on every load, so any reference held to the old instance no longer
   * reflects the displayed list.
   */
  MembersListPanel potentialMembersListPanel = new MembersListPanel();

  public IndexMembersChoicePanel()
  {
    try
    {
      jbInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public synchronized void addChangeListener(ChangeListener changeListener)
  {
      // Copy-on-write, as in removeChangeListener: a duplicate listener is not added, and the old
      // Vector stays valid for any iteration already running.
      Vector newListeners =
          changeListeners == null ? new Vector(2)
                                      : (Vector) changeListeners.clone();
      if (!newListeners.contains(changeListener))
      {
          newListeners.addElement(changeListener);
          changeListeners = newListeners;
      }
  }

  /**
   * Receives events from list panels built in load, where this panel registers itself. The change
   * is reported with this panel as its source.
   */
  public void dataChanged(InputPresentEvent e)
  {
    if( TRACE_EVENTS )
    {
      System.out.println("event:" + e );
    }
    fireStateChanged( new ChangeEvent( this ) );
  }

  protected void fireStateChanged(ChangeEvent e)
  {
      if (changeListeners != null)
      {
          Vector listeners = changeListeners;
          int count = listeners.size();
          for (int i = 0; i < count; ++i)
          {
              ((ChangeListener)listeners.elementAt(i)).stateChanged(e);
          }
      }
  }

  int getSelectedFieldsNum()
  {
    // Counts the selection of whichever list panel is current, which is the one built by the last
    // load.
    return potentialMembersListPanel.getSelectedFieldsNum();
  }

  void jbInit() throws Exception
  {
    this.setLayout(borderLayout1);
    indexMembersChoiceLabel.setToolTipText(
    "Select one or more fields that this index refers to.");
    indexMembersChoiceLabel.setText("Indexed fields: ");
    indexMembersChoiceLabel.setVerticalAlignment(SwingConstants.TOP);
    indexMembersSrollPane.setMinimumSize(new Dimension(100, 50));
    indexMembersSrollPane.setPreferredSize(new Dimension(121,1000));
    this.setPreferredSize(new Dimension(230,200));
    jCheckBox3.setText("dummyCheckBox");
    newButton.setToolTipText(
    "Add a new field that this index refers to.");
    newButton.setText("Add new field");
    newButton.addActionListener(new ActionListener()
                  {
                      public void actionPerformed(ActionEvent e)
                      {
                          newButton_actionPerformed(e);
                      }
                  });
    displayArea.setLayout(borderLayout2);
    this.add(indexMembersChoiceLabel, BorderLayout.WEST);
    this.add(indexMembersSrollPane, BorderLayout.CENTER);
    // The list sits in the NORTH of displayArea's BorderLayout, so it keeps its preferred height
    // at the top instead of stretching over the viewport.
    indexMembersSrollPane.getViewport().add(displayArea, null);
    displayArea.add(potentialMembersListPanel, BorderLayout.NORTH);
    this.add(jPanel1, BorderLayout.SOUTH);
    jPanel1.add(newButton, null);
    // This forwarding listener is attached only to the initial list panel. Panels built by load
    // get this panel as their listener instead.
    potentialMembersListPanel.addInputPresentListener(new InputPresentListener()
            {
                public void dataChanged(InputPresentEvent e)
                {
                    potentialMembersListPanel_dataChanged(e);
                }
            });
  }

  public void load()
  {
    // Both the model and the fields must be set. The controller is passed on even if it is null,
    // because it is not checked here.
    if (configModel != null && fields != null)
    {
      String[] members = configModel.getMembers();
      this.indexMembersSrollPane.getViewport().remove(this.
          potentialMembersListPanel);
      this.potentialMembersListPanel = new MembersListPanel();
      potentialMembersListPanel.init(fields,
                                             members,
                                             this.configModel,
                                             this.indexesController);
      potentialMembersListPanel.addInputPresentListener(this);
      // Clears displayArea so that only the new list panel is shown; "North" is the same
      // constraint as BorderLayout.NORTH.
      displayArea.removeAll();
      displayArea.add(potentialMembersListPanel, "North");
      makeValid();
    }
    else
    {
      throw new RuntimeException(
      "IndexMembersChoicePanel.load(): configuration incomplete. ");
    }
  }

  /**
   * Stand-alone demo: an index whose member is "a", offered the fields a (int) and b (String). The
   * setters run before load, which would otherwise throw.
   */
  public static void main(String[] args)
  {
    javax.swing.JFrame jFrame = new JFrame();
    ClassesPersistenceConfiguration cp = new ClassesPersistenceConfiguration();
    IndexMembersChoicePanel imcp = new IndexMembersChoicePanel();
    IndexConfiguration indexConfiguration = cp.getNewIndexConfiguration();
    String[] oldArray = {"a"};
    indexConfiguration.setMembers(oldArray);
    imcp.setConfigModel(indexConfiguration);
    Field[] fields = new Field[]
    {
      new Field("int", "a", 0, "Test"),
      new Field("java.lang.String", "b", 0, "Test")
    };
    imcp.setFields(fields);
    imcp.load();
    jFrame.getContentPane().add(imcp);
    jFrame.pack();
    jFrame.setVisible(true);
    imcp.makeValid();
  }

  void makeValid()
  {
    // Validates the scroll pane first, then lets the list panel validate its own content.
    this.indexMembersSrollPane.validate();
    potentialMembersListPanel.makeValid();
  }

  void newButton_actionPerformed(ActionEvent e)
  {
    // After the new line is added, the list reloads and this panel is invalidated and validated
    // again so the line appears. Listeners are notified last, with the ActionEvent as source.
    potentialMembersListPanel.addNewMemberLine();
    potentialMembersListPanel.load();
    invalidate();
    validate();
    fireStateChanged(new ChangeEvent(e));
  }

  void potentialMembersListPanel_dataChanged(InputPresentEvent e)
  {
    fireStateChanged(new ChangeEvent(e));
  }

  public synchronized void removeChangeListener(
      ChangeListener changeListener)
  {
      if (changeListeners != null &&
          changeListeners.contains(changeListener))
      {
          Vector newListeners = (Vector)changeListeners.clone();
          newListeners.removeElement(changeListener);
          changeListeners = newListeners;
      }
  }


  public void save()
  {
    // With no model nothing is saved. The fields are not checked here.
    if( configModel != null )
    {
      this.potentialMembersListPanel.save();
    }
  }


  public void setConfigModel(IndexConfiguration configModel)
  {
    this.configModel = configModel;
  }

  public void setFields(AbstractField[] fields)
  {
    this.fields = fields;
  }


  public void setIndexesController(IndexesController configController)
  {
    // Only stored; it reaches the list panel at the next load, so it must be set before load to
    // take effect.
    this.indexesController = configController;
  }

}
