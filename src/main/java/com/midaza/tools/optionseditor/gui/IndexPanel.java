/*
 * Edits a single index definition. setConfigModel binds an IndexConfiguration and the
 * ClassesPersistenceConfiguration used to look up fields. load() then copies the model into the
 * name field, uniqueness and fulltext controls and the member-field chooser, and save() writes
 * them back; a SaveEvent arriving through dataChanged triggers save(). User edits reach the
 * *_actionPerformed/_stateChanged handlers, which call makeValid and then notify listeners:
 * ChangeListeners get a ChangeEvent, and firing one marks the panel not clean, while
 * InputPresentListeners get an event carrying isComplete(). setConfigModel must come before
 * load(), which throws when no model is set.
 */
package com.midaza.tools.optionseditor.gui;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.midaza.tools.ptj.configuration.ClassesPersistenceConfiguration;
import com.midaza.tools.ptj.configuration.IndexConfiguration;
import com.midaza.tools.util.classmodel.AbstractField;
import com.midaza.tools.util.classmodel.ClassOrInterface;
import com.midaza.tools.util.classmodel.Field;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The panel for editing option definitions (index statements).
 *
 */

public class IndexPanel  extends JPanel implements SaveListener {

  // configuration model

  private IndexConfiguration configModel;

  // for obtaining field list
  private ClassesPersistenceConfiguration classesConfiguration;
  /**
   * Starts true and is set to false by every fireStateChanged call, whether or not listeners
   * exist; no shown code sets it back to true.
   */
  private boolean clean = true;
  static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;

  static final boolean DEBUG = PanelControllerImpl.DEBUG;

  BorderLayout borderLayout2 = new BorderLayout();
  IndexMembersChoicePanel indexMembersChoicePanel = new IndexMembersChoicePanel();
  Border border1;
  TitledBorder titledBorder1;
  JPanel fixedSizePanel = new JPanel();
  BorderLayout borderLayout7 = new BorderLayout();
  VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
  JPanel uniquePanel = new JPanel();
  BorderLayout borderLayout6 = new BorderLayout();
  JLabel classNameDescriptionLabel = new JLabel();
  BorderLayout borderLayout5 = new BorderLayout();
  JPanel classNamePanel = new JPanel();
  JLabel indexNameLabel = new JLabel();
  JTextField indexNameField = new JTextField();
  BorderLayout borderLayout4 = new BorderLayout();
  JPanel indexNamePanel = new JPanel();
  Border border2;
  TitledBorder titledBorder2;
  ThreeStatePanel unique3StatePanel = new ThreeStatePanel();
  /**
   * Both listener vectors are copy-on-write: add and remove build a modified clone and swap the
   * reference, so a fire loop keeps iterating the vector it started with. Being transient, they
   * are not serialized with the panel.
   */
  private transient Vector inputPresentListeners;
  private transient Vector changeListeners;
  JLabel theClassLabel = new JLabel();
  TwoStatePanel fulltextPanel = new TwoStatePanel();
  private DefaultComboBoxModel indexServiceModel;
  private ItemListener indexServiceComboListener = new ItemListener() {
    public void itemStateChanged(ItemEvent event) {
        indexServiceComboBox_itemStateChanged(event);
    }
  };
  /**
   * Kept here and also passed on to the member chooser by setIndexesController.
   */
  private IndexesController indexesController;

  public IndexPanel() {
    try {
      // Exceptions from building the components are printed, not rethrown, so construction always
      // returns a panel.
      jbInit();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public synchronized void addChangeListener(ChangeListener listener) {
    // A listener that is already registered is ignored. When the list is still null, an empty
    // vector is created, so the first listener is always added.
    Vector changeListenersClone = changeListeners == null ?
        new Vector(2) :
        (Vector) changeListeners.clone();
    if (!changeListenersClone.contains(listener)) {
      changeListenersClone.addElement(listener);
      changeListeners = changeListenersClone;
    }
  }

  /**
   * Adds listener to listener list if it isn't included yet.
   */
  public synchronized void addInputPresentListener(InputPresentListener listener) {
    Vector inputPresentListenersClone = inputPresentListeners == null ?
        new Vector(2) : (Vector) inputPresentListeners.clone();
    if (!inputPresentListenersClone.contains(listener)) {
      inputPresentListenersClone.addElement(listener);
      inputPresentListeners = inputPresentListenersClone;
    }
  }

  /**
   * Stores the view state into the config model when a save event arrives.
   */
  public void dataChanged(SaveEvent saveEvent) {
          save();
  }

  protected void fireDataChanged(InputPresentEvent event) {
    if (inputPresentListeners != null) {
      // Copies the reference first, so an add or remove during notification swaps in a new vector
      // without disturbing this loop.
      Vector listeners = inputPresentListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (InputPresentListener) listeners.elementAt(i)).dataChanged(event);
      }
    }
  }

  protected void fireStateChanged(ChangeEvent event) {
    setClean(false);
    if (changeListeners != null) {
      Vector listeners = changeListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ( (ChangeListener) listeners.elementAt(i)).stateChanged(event);
      }
    }
  }

  private String getClassName() {
    return theClassLabel.getText();
  }

  /**
   * For introspection / testing.
   */
  IndexConfiguration getConfigModel() {
    return configModel;
  }

  void indexMembersChoicePanel_dataChanged(InputPresentEvent event) {
    // Ignores the flag carried by the chooser's event and recomputes completeness over the whole
    // panel, with this panel as the source.
    fireDataChanged(new InputPresentEvent(this, isComplete()));
  }

  void indexMembersChoicePanel_stateChanged(ChangeEvent e) {
    if (TRACE_EVENTS) {
        System.out.println("IndexPanel(), service " + e);
    }
    fireStateChanged(e);
  }

  void indexNameField_actionPerformed(ActionEvent e) {
      String name = indexNameField.getText();
      // The typed name is not stored in the model here; it reaches configModel only in save().
      makeValid();
      fireDataChanged(new InputPresentEvent(this, isComplete()));
      fireStateChanged(new ChangeEvent(e.getSource()));
  }

  void indexServiceComboBox_itemStateChanged(ItemEvent event) {
      if (TRACE_EVENTS) {
          System.out.println("IndexPanel(), service " + event);
      }
      makeValid();
      fireStateChanged(new ChangeEvent(this));
  }

  private void initMembersChoice(String className) {
    if (DEBUG)
      System.out.println("IndexPanel.initMembersChoice() "
                         + className);
    // Stays null if either lookup fails; initMembersFieldChoice then turns null into an empty
    // field list, so the chooser is cleared rather than left stale.
    AbstractField[] fields = null;
    try {
      fields = classesConfiguration.getIndexableFields(new ClassOrInterface(className));
    } catch (FileNotFoundException ex) {
      JOptionPane.showMessageDialog(this,
                                    "Cannot display fields. (Cannot find: "
                                    + ex.getMessage() + ").",
                                    "File not found.",
                                    JOptionPane.WARNING_MESSAGE);
    } catch (IOException ex) {
      JOptionPane.showMessageDialog(this,
                                    "Cannot display fields. ("
                                    + ex.toString() + ").",
                                    "IO Exception.",
                                    JOptionPane.WARNING_MESSAGE);
    }
    initMembersFieldChoice(fields);
  }

  private void initMembersFieldChoice(AbstractField[] fields) {
    if (fields == null) {
      // Replaces null with an empty array, so setFields never receives null.
      fields = new Field[0];
    }
    indexMembersChoicePanel.setFields(fields);
  }

    public boolean isAllowNameModify() {
        return indexNameField.isEditable();
    }

  /**
   * Test if a base class for the option has been selected.
   *
   * @return true iff the base class has been selected.
   */
  boolean isBaseClassNamePresent() {
    String className = getClassName();
    // The placeholder "-" set in jbInit is non-empty, so it counts as a present class name until
    // setConfigModel replaces it.
    return (className != null && !className.equals(""));
  }

  /**
   * Get panel ui state. See: setClean()
   *
   * @return true iff panel ui models have not been modified since last save
   */
  public boolean isClean() {
    return clean;
  }

  public boolean isComplete() {
    // All three conditions must hold. For example, with class "Foo", name "" and two selected
    // fields, the result is false because the name is empty.
    return isBaseClassNamePresent()
        && isIndexNamePresent()
        && indexMembersChoicePanel.getSelectedFieldsNum() > 0;
  }

  public boolean isIndexNamePresent() {
    String name = indexNameField.getText();
    return (name != null && !name.equals(""));
  }

  /**
   * Builds the layout: a vertical-flow panel at NORTH holds rows for the name, base class,
   * uniqueness and fulltext, and the member chooser fills CENTER. Only the chooser, the name field
   * and the uniqueness panel get listeners here.
   */
  void jbInit() throws Exception {
      border1 = new EtchedBorder(0,new Color(0,0,182),new Color(0,0,89));
      titledBorder1 = new TitledBorder(new EtchedBorder(0,Color.white,new Color(134,134,134)),"Index Definition");
      border2 = new EtchedBorder(0,Color.white,new Color(142,142,142));
      titledBorder2 = new TitledBorder(border2,"Fulltext Settings");
    setLayout(borderLayout7);
    setBorder(titledBorder1);
    setMinimumSize(new Dimension(333, 250));
    setPreferredSize(new Dimension(400, 350));
    indexMembersChoicePanel.setMinimumSize(new Dimension(195, 50));
    indexMembersChoicePanel.setPreferredSize(new Dimension(378, 200));
    indexMembersChoicePanel.addChangeListener(new javax.swing.event.ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        indexMembersChoicePanel_stateChanged(e);
      }
    });
    fixedSizePanel.setLayout(verticalFlowLayout1);
    uniquePanel.setLayout(borderLayout6);
    classNameDescriptionLabel.setPreferredSize(new Dimension(127, 17));
    classNameDescriptionLabel.setToolTipText("This index definition can be re-used for subclasses of this class");
    classNameDescriptionLabel.setText("Base class name: ");
    classNamePanel.setLayout(borderLayout5);
    // The maximum height stops the row from stretching vertically inside the vertical flow, while
    // the width may grow freely.
    classNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
    indexNameLabel.setToolTipText("Arbitrary identifier naming this index definition");
    indexNameLabel.setHorizontalAlignment(SwingConstants.LEFT);
    indexNameLabel.setHorizontalTextPosition(SwingConstants.LEFT);
    indexNameLabel.setText("Index definition name: ");
    indexNameField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
    // Placeholder text only; load() overwrites it with the model's name.
    indexNameField.setText("indexName");
    indexNameField.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        indexNameField_actionPerformed(e);
      }
    });
    indexNamePanel.setLayout(borderLayout4);
    indexNamePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
    unique3StatePanel.setFalseLabel("Allow duplicate keys");
    unique3StatePanel.setTitle("Uniqueness");
    unique3StatePanel.setTrueLabel("Unique");
    unique3StatePanel.setTrueToolTip("Throw exception on duplicate index keys");
    unique3StatePanel.setFalseToolTip("Do not check for duplicate index keys");
    unique3StatePanel.setDefaultToolTip("Use default");
    unique3StatePanel.setTrueDisplay("Unique");
    unique3StatePanel.setFalseDisplay("non-unique");
    unique3StatePanel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        unique3StatePanel_actionPerformed(e);
      }
    });
  theClassLabel.setText("-");
  fulltextPanel.setFalseDisplay("No fulltext support");
  fulltextPanel.setFalseLabel("Off");
  fulltextPanel.setFalseToolTip("Do not use verity serach plugin for this index");
  fulltextPanel.setTitle("Fulltext");
  fulltextPanel.setTrueDisplay("Maintain fulltext index");
  fulltextPanel.setTrueLabel("On");
  fulltextPanel.setTrueToolTip("Use verity search plugin to maintain a fulltext index for this string member index");
    add(fixedSizePanel, BorderLayout.NORTH);
    fixedSizePanel.add(indexNamePanel, null);
    indexNamePanel.add(indexNameLabel,  BorderLayout.WEST);
    indexNamePanel.add(indexNameField, BorderLayout.CENTER);
    fixedSizePanel.add(classNamePanel, null);
    classNamePanel.add(classNameDescriptionLabel, BorderLayout.WEST);
    classNamePanel.add(theClassLabel, BorderLayout.CENTER);
    fixedSizePanel.add(uniquePanel, null);
    uniquePanel.add(unique3StatePanel, BorderLayout.NORTH);
    // Added as the last row; setFullTextChoiceEnabled removes it and adds it back at the end of
    // the same panel.
    fixedSizePanel.add(fulltextPanel, null);
    add(indexMembersChoicePanel, BorderLayout.CENTER);
  }

  /**
   * Loads the state of the entity from the configuration model into the view.
   */
  public void load() {
    if (DEBUG)
      System.out.println("IndexPanel.load(): "
                         + getClassName());
    // Fails before touching any components, so a panel without a model shows its previous
    // contents.
    if (configModel == null)
      throw new RuntimeException("IndexPanel: configuration incomplete.");
    // Without a base class there is nothing to ask for fields, so the chooser gets an empty list.
    if (!isBaseClassNamePresent()) {
    	initMembersFieldChoice(null);
    } else {
    	initMembersChoice(getClassName());
    }
    // The field list is set first; after that, the chooser loads its own state from the model it
    // received in setConfigModel.
    indexMembersChoicePanel.load();
    indexNameField.setText(configModel.getName());

    // The actual value, the is-default flag and the default value are all set before init(), which
    // is called last; the option of choosing the default is hidden.
    unique3StatePanel.setActualValue(configModel.getUnique());
    unique3StatePanel.setActualIsDefault(configModel.getUniqueIsDefault());
    unique3StatePanel.setDefaultValue(configModel.getUniqueDefault());
    unique3StatePanel.setDefaultVisible(false);
    unique3StatePanel.init();
    fulltextPanel.setActualValue(configModel.getFullText());
    // Called after the fulltext value is set, so the enabled state comes from the freshly loaded
    // model.
    makeValid();
  }

    public void makeValid() {
        // Dereferences configModel, so the handlers that call this method throw
        // NullPointerException before setConfigModel has run.
        fulltextPanel.setEnabled(configModel.getFulltextIsPossible());
        unique3StatePanel.makeValid();
    }

  /**
   * Removes listener from the notification listener list.
   */
  public synchronized void removeChangeListener(ChangeListener listener) {
    if (changeListeners != null && changeListeners.contains(listener)) {
      Vector v = (Vector) changeListeners.clone();
      v.removeElement(listener);
      changeListeners = v;
    }
  }

  /**
   * Removes listener from the notification listener list.
   */
  public synchronized void removeInputPresentListener(InputPresentListener listener) {
    if (inputPresentListeners != null && inputPresentListeners.contains(listener)) {
      Vector v = (Vector) inputPresentListeners.clone();
      v.removeElement(listener);
      inputPresentListeners = v;
    }
  }

  /**
   * Stores state of the entity in the view to the configuration model.
   * Call before selecting another entity or saving out the configuration model.
   * Calling save() multiple times should be a valid operation.
   */
  public void save() {
    // Without a model, save does nothing.
    if (configModel != null) {
      String indexName = indexNameField.getText();
      // The name is written only when a base class name is present; the fulltext, uniqueness and
      // member values are written unconditionally.
      if (isBaseClassNamePresent()) {
        configModel.setName(indexName);
      }
      configModel.setFullText(fulltextPanel.isActualValue());
      configModel.setUniqueIsDefault(unique3StatePanel.isActualIsDefault());
      configModel.setUnique(unique3StatePanel.isActualValue());
      indexMembersChoicePanel.save();
    }
  }

    /**
     * @param allow whether the user can edit the value of the name
     */
    public void setAllowNameModify(boolean allow) {
        indexNameField.setEditable(allow);
    }

    private void setClassName(String baseClass) {
    theClassLabel.setText(baseClass);
  }

  private void setClean(boolean value) {
    clean = value;
  }

  public void setConfigModel(IndexConfiguration configModel, ClassesPersistenceConfiguration classesConfiguration) {
    this.configModel = configModel;
    this.classesConfiguration = classesConfiguration;
    // Reads from configModel immediately, so a null model throws here. The class label set here is
    // what load() later uses to fetch fields, and the view itself is not reloaded until load() is
    // called.
    setClassName(configModel.getClassName());
    indexMembersChoicePanel.setConfigModel(this.configModel);
    if (DEBUG)
      System.out.println("IndexPanel.setConfigModel() "
                         + getClassName());
  }

  /**
   * Shows or hides the fulltext settings panel.
   * @param enabled true iff fulltext settings components are to be displayed.
   */
  public void setFullTextChoiceEnabled(boolean enabled) {
    if (enabled) {
        fixedSizePanel.add(fulltextPanel);
    } else {
        fixedSizePanel.remove(fulltextPanel);
    }
  }

    public void setIndexesController(IndexesController indexesController) {
        this.indexesController = indexesController;
        this.indexMembersChoicePanel.setIndexesController(indexesController);
    }

  void unique3StatePanel_actionPerformed(ActionEvent e) {
    // Unlike the other handlers, the ActionEvent itself becomes the ChangeEvent's source, not the
    // component.
    fireStateChanged(new ChangeEvent(e));
  }
}
