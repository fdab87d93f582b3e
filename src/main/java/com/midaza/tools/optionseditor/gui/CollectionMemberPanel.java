package com.midaza.tools.optionseditor.gui;

import com.midaza.tools.ptj.configuration.MemberConfiguration;
import com.midaza.tools.ptj.configuration.PcTypeManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits the item type of a collection member, chosen from the names supplied by a PcTypeManager.
 */
public class CollectionMemberPanel extends JPanel
{

	static final boolean TRACE_EVENTS = PanelControllerImpl.TRACE_EVENTS;
	/** configuration model */
	private MemberConfiguration configModel;
	/** model for the item combo box containing list of possible types */
	private DefaultComboBoxModel comboModel;
	/** listen for changes */
	private ItemListener itemTypeComboListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e)
		{
			itemTypeComboBox_itemStateChanged(e);
		}
	};
	BorderLayout borderLayout1 = new BorderLayout();
	JPanel itemTypePanel = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JLabel itemTypeLabel = new JLabel();
	JComboBox itemTypeComboBox = new JComboBox();
	private transient Vector changeListeners;

	/**
	 * Default constructor
	 */
	public CollectionMemberPanel()
	{
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copy-on-write like removeChangeListener, so fireStateChanged can loop over the list without
	 * locking. Adding the same listener twice has no effect.
	 */
	public synchronized void addChangeListener(ChangeListener l)
	{
		Vector v = changeListeners == null ? new Vector(2)
				: (Vector) changeListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			changeListeners = v;
		}
	}

	protected void fireStateChanged(ChangeEvent event)
	{
		if (changeListeners != null) {
			Vector v = changeListeners;
			int count = v.size();
			for (int i = 0; i < count; i++) {
				((ChangeListener) v.elementAt(i)).stateChanged(event);
			}
		}
	}

	void itemTypeComboBox_actionPerformed(ActionEvent e)
	{
		fireStateChanged(new ChangeEvent(e));
	}

	void itemTypeComboBox_itemStateChanged(ItemEvent e)
	{
		if (TRACE_EVENTS) {
			System.out.println("CollectionMemberPanel(): " + e);
		}
		fireStateChanged(new ChangeEvent(this));
	}

	void jbInit() throws Exception
	{
		this.setLayout(borderLayout1);
		itemTypePanel.setLayout(borderLayout2);
		itemTypeLabel.setText("Item type: ");
		this.add(itemTypePanel, BorderLayout.NORTH);
		itemTypePanel.add(itemTypeLabel, BorderLayout.WEST);
		itemTypePanel.add(itemTypeComboBox, BorderLayout.CENTER);
	}

	/**
	 * Requires setConfigModel first. The item listener is attached only after the stored type is
	 * selected, so restoring it does not fire a change. Each call detaches the listener first, so
	 * it is attached only once.
	 */
	public void load()
	{
		itemTypeComboBox.removeItemListener(itemTypeComboListener);
		String actualItemClassName = configModel.getItemType();
		comboModel.setSelectedItem(actualItemClassName);
		// start listening for selection changes
		itemTypeComboBox.addItemListener(itemTypeComboListener);
	}

	void makeValid()
	{
	}

	public synchronized void removeChangeListener(ChangeListener l)
	{
		if (changeListeners != null && changeListeners.contains(l)) {
			Vector v = (Vector) changeListeners.clone();
			v.removeElement(l);
			changeListeners = v;
		}
	}

	public void save()
	{
		// Requires a selected item: an empty selection gives null here and throws.
		configModel.setItemType(comboModel.getSelectedItem().toString());
	}

	/**
	 * @param configModel the member configuration
	 * @param pcTypeManager supplies the possible item types
	 */
	public void setConfigModel(MemberConfiguration configModel,
			PcTypeManager pcTypeManager)
	{
		this.configModel = configModel;
		// Each call builds a fresh list of choices and replaces the previous one. The current
		// value is selected only by load().
		comboModel = new DefaultComboBoxModel(pcTypeManager.getCollectionItemTypeNames());
		itemTypeComboBox.setModel(comboModel);
	}

}
