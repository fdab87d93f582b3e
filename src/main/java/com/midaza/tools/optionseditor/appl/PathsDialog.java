/*
 * Modal dialog that asks for the enhance path belonging to an options file, built from a
 * PathsPanel for entering the path and an OkRevertCancelPanel for the buttons. Callers set the
 * options file and the initial location with the setters, call init, then show the dialog. show
 * returns once Apply or Cancel disposes the dialog, after which getChoice and getLocationFile give
 * the outcome. Events from the paths panel turn the OK button on or off, and button events go to
 * overloaded handlers chosen by event type.
 */
package com.midaza.tools.optionseditor.appl;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.tools.optionseditor.gui.ApplyEvent;
import com.midaza.tools.optionseditor.gui.ApplyListener;
import com.midaza.tools.optionseditor.gui.CancelEvent;
import com.midaza.tools.optionseditor.gui.CancelListener;
import com.midaza.tools.optionseditor.gui.OkRevertCancelPanel;
import com.midaza.tools.optionseditor.gui.RevertEvent;
import com.midaza.tools.optionseditor.gui.RevertListener;
import com.midaza.tools.util.gui.LocationAlmostPresentEvent;
import com.midaza.tools.util.gui.LocationAlmostPresentListener;
import com.midaza.tools.util.gui.LocationPresentEvent;
import com.midaza.tools.util.gui.LocationPresentListener;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
* Lets the user choose an enhance path location
*/
public class PathsDialog extends JDialog {
    static final boolean TRACE_EVENTS = System.getProperty("poet.debug.trace.opted") != null;
    /*
    * context
    */
    private File optFile;
    /*
    * result
    */
    private int choice = 2;
    JPanel panel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    PathsPanel pathsPanel = new PathsPanel();
    OkRevertCancelPanel okRevertCancelPanel = new OkRevertCancelPanel();
    /*
    * result
    */
    private File locationFile;
    PathsDialog() {
        this(null);
    }
    /**
    * Construct a modal enhance-path-dialog.<br>
    * It is assimilated to the given frame and
    * returns when hidden by the user.<br>
    * Check out the results with getters...
    */
    public PathsDialog(Frame owner) {
        // Because the dialog is modal, show blocks the caller until an Apply or Cancel handler
        // calls dispose.
        super(owner, true);
        try {
            jbInit();
            pack();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
    * Return the user's choice.<br>
    * 0 when applied, 2 when canceled.
    */
    public int getChoice() {
        // choice starts at 2 and only the Apply handler sets it to 0, so closing the window any
        // other way also reads as canceled.
        return choice;
    }
    /**
    * After getting the right value from the user, fetch it from here.<br>
    */
    public File getLocationFile() {
        // Holds the initial location given through setLocationFile until Apply copies the panel's
        // value into it; after Cancel it still holds the initial value.
        return locationFile;
    }
    public void init() {
        // optFile may be null, in which case the title carries no file name.
        setTitle("Enhance Path"
            + ((optFile == null) ? "" : (" for Options File '" + FileHelper.getNicePath(optFile) + "'")));
        pathsPanel.init();
        pathsPanel.setLocationFile(locationFile);
        makeValid();
    }
    void jbInit() throws Exception {
        panel1.setLayout(borderLayout1);
        pathsPanel.addLocationPresentListener(new LocationPresentListener() {
            public void dataChanged(LocationPresentEvent e) {
                pathsPanel_dataChanged(e);
            }
        });
        pathsPanel.addLocationAlmostPresentListener(new LocationAlmostPresentListener() {
            public void dataChanged(LocationAlmostPresentEvent e) {
                pathsPanel_dataChanged(e);
            }
        });
        // Each anonymous listener forwards to an overloaded okRevertCancelPanel_dataChanged, and
        // the static type of the event picks the Apply, Cancel or Revert handler.
        okRevertCancelPanel.addApplyListener(new ApplyListener() {
            public void dataChanged(ApplyEvent e) {
                okRevertCancelPanel_dataChanged(e);
            }
        });
        okRevertCancelPanel.addCancelListener(new CancelListener() {
            public void dataChanged(CancelEvent e) {
                okRevertCancelPanel_dataChanged(e);
            }
        });
        okRevertCancelPanel.addRevertListener(new RevertListener() {
            public void dataChanged(RevertEvent e) {
                okRevertCancelPanel_dataChanged(e);
            }
        });
        this.getContentPane().add(panel1);
        panel1.add(pathsPanel, BorderLayout.CENTER);
        panel1.add(okRevertCancelPanel, BorderLayout.SOUTH);
    }
    public static void main(String[] args) {
        PathsDialog dialog = new PathsDialog();
        // Expects the options file as the first argument and the location as the second; fewer
        // arguments throw ArrayIndexOutOfBoundsException.
        dialog.setOptFile(new File(args[0]));
        dialog.setLocationFile(new File(args[1]));
        dialog.init();
        dialog.pack();
        dialog.show();
    }
    private void makeValid() {
        // OK is enabled only while the paths panel reports a non-null location file.
        okRevertCancelPanel.setOkAllowed(pathsPanel.getLocationFile() != null);
        pathsPanel.makeValid();
        invalidate();
    }
    /**
    * The "Apply"-button has been pressed.<br>
    */
    void okRevertCancelPanel_dataChanged(ApplyEvent e) {
        if (TRACE_EVENTS) System.out.println("EnhancePathDialog:\tapply");
        choice = 0;
        // save runs before dispose so that, when the blocked show call returns, getLocationFile
        // already gives the user's entry.
        save();
        dispose();
    }
    /**
    * The "Cancel"-button has been pressed.<br>
    */
    void okRevertCancelPanel_dataChanged(CancelEvent e) {
        if (TRACE_EVENTS) System.out.println("EnhancePathDialog: cancel");
        choice = 2;
        dispose();
    }
    /**
    * The "Revert"-button has been pressed. Reset fields.<br>
    */
    void okRevertCancelPanel_dataChanged(RevertEvent e) {
        if (TRACE_EVENTS) System.out.println("EnhancePathDialog: revert");
        // Running init again restores the initial location, since locationFile is only overwritten
        // on Apply.
        init();
    }
    void pathsPanel_dataChanged(LocationAlmostPresentEvent e) {
        // A partly entered location disables OK until a LocationPresentEvent runs makeValid again.
        okRevertCancelPanel.setOkAllowed(false);
    }
    /**
    * User has entered enhance path.
    * Enable the buttons.
    */
    void pathsPanel_dataChanged(LocationPresentEvent e) {
        if (TRACE_EVENTS) System.out.println("EnhancePathDialog:\tlocation present");
        makeValid();
    }
    private void save() {
        locationFile = pathsPanel.getLocationFile();
    }
    public void setLocationFile(File locationFile) {
        this.locationFile = locationFile;
    }
    public void setOptFile(File optFile) {
        this.optFile = optFile;
    }
}
