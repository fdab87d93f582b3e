package com.midaza.tools.dbtoolkit;

import com.midaza.tools.util.app.Console;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;

/**
	Component for displaying check results.
*/


public class DatabaseCheckMain extends com.midaza.tools.dbtoolkit.MainComponent implements java.io.Externalizable
{
	/**
	 * Key for opening and closing the database in DatabaseManager and for viewBadRef; set by open,
	 * setURI or readExternal.
	 */
	String uri;
	private String title;
	transient CheckTableModel model;

	/**
		<code>jPanel1</code> is the top level component for the
		check display.
	*/
	private transient javax.swing.JPanel jPanel1 = new JPanel();

	private transient javax.swing.JPanel jPanel2 = new JPanel();

	/**
		<code>jScrollPane1</code> holds the log area.
	*/
	private transient javax.swing.JScrollPane jScrollPane1;

	/**
	 * Passed to openMainComponent so the actions open or reuse a component of this class.
	 */
	static Class thisClass = DatabaseCheckMain.class;

	/**
	 * Set by OpenAndCheck.start and cleared by stop, so Abort only acts on a check that is still
	 * registered.
	 */
	private transient OpenAndCheck runningInstance;

	/**
		<code>checkRefsAction</code> checks for referential integrity.
		This action is a singleton.
	*/

	public final static transient OpenAndCheck
		checkRefsAction = new OpenAndCheck()
	{
		{
			putValue(NAME, "Check References");
			putValue(SHORT_DESCRIPTION, "Searches for unreferenced and deleted objects");
		}
		protected void perform()
		{
			Properties p = new Properties();
			// The tool fills the model's invrefs and unrefs lists and puts counts into p; a count
			// key is present only if the tool set it.
			com.midaza.tools.ptjcheck.ReferenceCheckTool.runCheck(myPmf.getPersistenceManager(), p, ostream, dbCheck.model);

			if (p.containsKey("numberOfIllegalReferences"))
			{
				ostream.println("numberOfIllegalReferences: " + p.getProperty("numberOfIllegalReferences"));
				Iterator it = dbCheck.model.invrefs.iterator();
				while (it.hasNext()) dbCheck.model.add(it.next());
			}

			if (p.containsKey("numberOfUnreferencedObjects"))
			{
				ostream.println("numberOfUnreferencedObjects: " + p.getProperty("numberOfUnreferencedObjects"));
				Iterator it = dbCheck.model.unrefs.iterator();
				while (it.hasNext()) dbCheck.model.add(it.next());
			}

			if (p.containsKey("numberOfCorruptedObjects"))
			{
				ostream.println("numberOfCorruptedObjects: " + p.getProperty("numberOfCorruptedObjects"));
			}
		}
	};

	/**
		<code>checkLowLevelAction</code> checks for low-level consistency.
		This action is a singleton.
	*/

	public final static transient OpenAndCheck
		checkLowLevelAction = new OpenAndCheck()
	{
		{
			putValue(NAME, "Check Low Level");
			putValue(SHORT_DESCRIPTION, "Checks for low level consistency");
		}
		protected void perform()
		{
			Properties p = new Properties();
			com.midaza.tools.ptjcheck.RecordCheckTool.runCheck(myPmf.getPersistenceManager(), p, ostream);

			if (p.containsKey("numberOfRecordCheckErrors"))
				ostream.println("numberOfRecordCheckErrors: " + p.getProperty("numberOfRecordCheckErrors"));

			if (p.containsKey("numberOfRecordCheckWarnings"))
				ostream.println("numberOfRecordCheckWarnings: " + p.getProperty("numberOfRecordCheckWarnings"));
		}
	};

	/**
		<code>checkAllIndexesAction</code> checks for index consistency.
		This action is a singleton.
	*/

	public final static transient OpenAndCheck
		checkAllIndexesAction = new OpenAndCheck()
	{
		{
			putValue(NAME, "Check All Indexes");
			putValue(SHORT_DESCRIPTION, "Checks index consistency");
		}
		protected void perform()
		{
			Properties p = new Properties();
			int errors = com.midaza.tools.ptjcheck.IndexCheckTool.runCheck(
				myPmf.getPersistenceManager(),
				p,
				ostream);

			// Index keys are checked only when the index check reported no errors.
			if (errors == 0) 
				com.midaza.tools.ptjcheck.IndexKeyCheckTool.runCheck(
					myPmf.getPersistenceManager(), 
					p, 
					ostream);

			if (p.containsKey("numberOfIndexCheckErrors"))
				ostream.println("numberOfIndexCheckErrors: " + p.getProperty("numberOfIndexCheckErrors"));

			if (p.containsKey("numberOfIndexCheckWarnings"))
				ostream.println("numberOfIndexCheckWarnings: " + p.getProperty("numberOfIndexCheckWarnings"));

			if (p.containsKey("numberOfIndexKeyErrors"))
				ostream.println("numberOfIndexKeyErrors: " + p.getProperty("numberOfIndexKeyErrors"));

			if (p.containsKey("numberOfIndexKeyWarnings"))
				ostream.println("numberOfIndexKeyWarnings: " + p.getProperty("numberOfIndexKeyWarnings"));
		}
	};

	/**
		<code>checkAbortAction</code> aborts running checks. This action is NOT a
		singleton. It is tied to the specific check component displaying the
		check results.
	*/
	public final transient AbstractAction checkAbortAction = new AbstractAction()
	{
		{
			putValue(NAME, "Abort");
			putValue(SHORT_DESCRIPTION, "Aborts current check");
		}
		public void actionPerformed(ActionEvent e) { stop(); }
	};

	/**
		<code>checkViewReferenceAction</code> shows a bad reference in another data browser.
	*/

	public final transient AbstractAction checkViewReferenceAction = new AbstractAction()
	{
		{
			putValue(NAME, "View Bad Reference");
			putValue(SHORT_DESCRIPTION, "Displays bad reference in database browser window");
		}
		public void actionPerformed(ActionEvent e)
		{
			String objectURL = model.getObjectURL(jTable1.getSelectedRow());
			Main.theApp.viewBadRef(uri, objectURL);
		}
	};

	/**
		<code>checkClearAction</code> action for clearing check results.
	*/

	public final transient AbstractAction checkClearAction = new AbstractAction()
	{
		{
			putValue(NAME, "Clear Display");
			putValue(SHORT_DESCRIPTION, "Removes currently displayed check results");
		}
		public void actionPerformed(ActionEvent e)
		{
			model.clearAll();
			// Nothing is left to clear, so this action disables itself until new rows arrive.
			checkClearAction.setEnabled(false);
		}
	};

	private BorderLayout borderLayout2 = new BorderLayout();
	JTable jTable1 = new JTable();

	private void enableChecks(boolean enabled)
	{
		checkRefsAction.setEnabled(enabled);
		checkLowLevelAction.setEnabled(enabled);
		checkAllIndexesAction.setEnabled(enabled);
		// Abort is enabled exactly when the check actions are disabled, that is, while a check
		// runs.
		checkAbortAction.setEnabled(!enabled);

		/*
		 * The "clear checks" action is enabled only if there are check
		 * result items to clear.
		 */
		checkClearAction.setEnabled( (enabled && (model.getRowCount() > 0) ));

		int row = jTable1.getSelectedRow();
		checkViewReferenceAction.setEnabled(row >= 0 && 
			model.getObjectURL(row) != null);
	}

	public Action[] getActions()
	{
		return new Action[] {
			checkRefsAction,
			checkLowLevelAction,
			checkAllIndexesAction,
			checkAbortAction,
			checkViewReferenceAction,
			checkClearAction
		};
	}

	public Action[] getStaticActions()
	{
		return new Action[] {
			checkRefsAction,
			checkLowLevelAction,
			checkAllIndexesAction
		};
	}

	public String getTitle()
	{
		return title;
	}
	public String getURI() {return uri;}

	void jbInit() throws Exception
	{
		// Every call makes a fresh model, replacing whatever model was assigned before.
		model = new CheckTableModel();
		this.setLayout(new BorderLayout());
		jPanel1.setLayout(borderLayout2);
		jTable1.setShowHorizontalLines(false);
		jTable1.setShowVerticalLines(false);
		// With no header, the table reads as a plain log.
		jTable1.setTableHeader(null);
		// The listener is registered before the model is installed; every later model change
		// selects and scrolls to the last row.
		model.addTableModelListener(new DatabaseCheckMain_model_tableModelAdapter(this));
		add(jPanel1, BorderLayout.CENTER);
		jScrollPane1 = new JScrollPane(jTable1);
		jTable1.setModel(model);
		jTable1.setAutoscrolls(true);
		jPanel1.add(jScrollPane1, BorderLayout.CENTER);
		this.add(jPanel2, BorderLayout.NORTH);

		/*
		 * Create a selection model that will always have only one
		 * item selected.
		*/
		DefaultListSelectionModel s = new DefaultListSelectionModel();
		// Single selection makes getMinSelectionIndex the one selected row in
		// CheckSelectionListener.
		s.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		s.addListSelectionListener(new DatabaseCheckMain.CheckSelectionListener());
		jTable1.setSelectionModel(s);

		/**
			Add a listener to open a browser element when a "bad reference" line is
			double-clicked on.
		*/
		jTable1.addMouseListener(new CheckMouseListener(this));
	}

	/**
		Watches for user double-clicking on a "bad reference"
		line in the log.
	*/
	static class CheckMouseListener extends java.awt.event.MouseAdapter
	{
		private final DatabaseCheckMain owner;
		CheckMouseListener(DatabaseCheckMain owner) {this.owner = owner;}
		public void mouseClicked(MouseEvent n)
		{
			int clickCount = n.getClickCount();

			// Single clicks only select; a bad reference opens on a double-click.
			if (clickCount < 2) return;

			Point p = n.getPoint();
			int row = owner.jTable1.rowAtPoint(p);
			// rowAtPoint gives -1 when the click is below the last row.
			if (row == -1) return;
			owner.jTable1.addRowSelectionInterval(row, row);
			String objectURL = owner.model.getObjectURL(row);
			if (objectURL != null) Main.theApp.viewBadRef(owner.uri, objectURL);
		}
	}

	class CheckSelectionListener implements javax.swing.event.ListSelectionListener
	{
		/**
		 * Captured once, when the listener is built, so rows without an object URL get the default
		 * colours back.
		 */
		Color defSelBg = jTable1.getSelectionBackground();
		Color defSelFg = jTable1.getSelectionForeground();

		public void valueChanged(ListSelectionEvent e)
		{
			int row = 
				((DefaultListSelectionModel)e.getSource()).getMinSelectionIndex();
			String objectURL = model.getObjectURL(row);
			if (objectURL != null)
			{
				checkViewReferenceAction.setEnabled(true);
				// Red marks a selected row that carries an object URL.
				jTable1.setSelectionBackground(Color.red);
				jTable1.setSelectionForeground(Color.white);
			}
			else
			{
				checkViewReferenceAction.setEnabled(false);
				jTable1.setSelectionBackground(defSelBg);
				jTable1.setSelectionForeground(defSelFg);
			}
		}
	}

	void model_tableChanged(TableModelEvent e)
	{
		/*
			Don't attempt to scroll and highlight if there are
			no items in the list to scroll.
		*/

		int i = model.getRowCount() - 1;

		if (i < 0) return;

		jTable1.setRowSelectionInterval(i, i);

		Rectangle r = jTable1.getCellRect(i, 0, true);

		Dimension ps = jTable1.getSize();

		Dimension ds = jScrollPane1.getViewport().getExtentSize();

		// Example: table height 400, viewport 300, row height 16 gives 116; a table of 100 in a
		// viewport of 300 gives -184, clamped to 0.
		int pos = ps.height - ds.height + r.height;

		/*
			Don't allow to scroll if the scroll pane is
			too big.
		*/
		if (pos < 0) pos = 0;

		/*
			Scroll to the last message.
		*/
		jScrollPane1.getViewport().setViewPosition(new Point(0, pos));
	}

	/**
		Creates a new checker on this main component.
	*/

	public void open(String uri, com.midaza.tools.browser.common.DBServiceRetriever retr)
		throws com.midaza.tools.dbtoolkit.ToolkitOpenException
	{
		try
		{
			// Setup errors are printed, not thrown; the URI and title are still set.
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.uri = uri;
		this.title = "Check: " + uri;
		enableChecks(true);
	}

	public void readExternal(java.io.ObjectInput in)
		throws IOException, ClassNotFoundException
	{
		// Must read in the order writeExternal writes: title, uri, model.
		title = in.readUTF();
		this.uri = in.readUTF();
		CheckTableModel saved = (CheckTableModel) in.readObject();
		try
		{
			jbInit();
			model = saved;
			model.addTableModelListener(new DatabaseCheckMain_model_tableModelAdapter(this));
			jTable1.setModel(model);
		}
		catch (Exception e)
		{
			// Setup errors are wrapped because readExternal may only throw IOException or
			// ClassNotFoundException.
			throw new IOException("read: " + e);
		}
	}

	public void save() {}

	/**
	 * Only the actions are toggled; the superclass setEnabled is not called.
	 */
	public void setEnabled(boolean enabled)
	{
		enableChecks(enabled);
	}
	public void setReadOnly(boolean b) {}
	public void setURI(String uri) {this.uri = uri;}

	public void shutdown()
	{
		stop();
	}

	public void stop()
	{
		if (runningInstance != null)
		{
			runningInstance.stop();
			runningInstance = null;
		}
	}

	/**
		Check components don't appear in the list of main
		component instances.
	*/

	public boolean wantAppearInList() {return false;}

	public void writeExternal(java.io.ObjectOutput out)
		throws IOException
	{
		// writeUTF throws NullPointerException for a null title or uri.
		out.writeUTF(title);
		out.writeUTF(uri);
		out.writeObject(model);
	}

	/**
		A way of running the check in the background while
		shipping the results to the display.
	*/

	abstract static class OpenAndCheck extends AbstractAction implements Runnable
	{
		DatabaseCheckMain dbCheck;
		PrintStream ostream;
		protected transient PersistenceManagerFactory myPmf;
		private transient Thread running;

		/**
			<code>actionPerformed</code> creates
			a new <code>DatabaseCheckMain</code> and
			gets the check rolling.
		*/

		public void actionPerformed(ActionEvent e)
		{
			String container = (String) getValue("uri");
			String name = (String) getValue(Action.NAME);
			setCheck(
				(DatabaseCheckMain) Main.theApp.openMainComponent(container, DatabaseCheckMain.thisClass)
			);
			start();
		}

		protected abstract void perform();

		/**
		 * Runs in run's finally block, so the database is closed and the actions re-enabled even
		 * when preCheck or perform throws.
		 */
		private void postCheck()
		{
			/*
				Close the database opened for the check.
			*/
			DatabaseManager.get().close(dbCheck.uri);
			dbCheck.model.resume();
			dbCheck.model.showMessage("Done.");
			dbCheck.enableChecks(true);
		}

		private void preCheck()
		{
			/*
				Disable the check actions while we work.
			*/
			dbCheck.enableChecks(false);
			try
			{
				myPmf = DatabaseManager.get().openGeneric(dbCheck.uri);
			}
			catch (javax.jdo.JDOUserException e)
			{
				// The actions are re-enabled here before the thread ends with the
				// RuntimeException.
				dbCheck.enableChecks(true);
				dbCheck.model.showMessage("Error: " + e.getMessage());
				throw new RuntimeException("open " + dbCheck.uri + " " + e);
			}
			dbCheck.model.showMessage("Running...");
		}

		public void run()
		{
			// System.setOut is process-wide, so while a check runs, output from every thread goes
			// to the display until the finally block restores it.
			PrintStream saveOut = System.out;
			try
			{
				preCheck();

				/*
				 * Route console and standard output to the check display.
				 */
				Console.get(dbCheck.model.getStream());
				System.setOut(dbCheck.model.getStream());
				perform();
			}
			finally
			{
				System.setOut(saveOut);
				postCheck();
			}
		}

		protected void setCheck(DatabaseCheckMain dbCheck)
		{
			this.dbCheck = dbCheck;
			// With no model yet, ostream keeps its previous value.
			if (this.dbCheck.model != null)
			{
				ostream = this.dbCheck.model.getStream();
			}
		}

		/**
			Starts this check running.
		*/

		public final void start()
		{
			// Registered before the thread starts so Abort can reach this check at once.
			dbCheck.runningInstance = this;
			running = new Thread(this);
			running.start();
		}

		/**
			Stops a running check.
		*/

		public final void stop()
		{
			// Only the model is told to stop; the thread is not interrupted here.
			dbCheck.model.stop();
		}
	}
}
