package com.midaza.tools.customization.gui;

import com.midaza.tools.customization.Customizer;
import com.midaza.tools.util.gui.GuiHelper;

import java.net.URL;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Base for customization panels. A customization panel has fields
 * that can be filled in by the user to customize the component;
 * the values are kept in a Customizer.
 *
 * getHelpTextUrl(), okToLeave(), setRemoveAllowed() and setState()
 * are meant to be overridden in a subclass.
 */
public class AbstractCustomizerPanel extends JPanel {

    /**
     * Registered AllowedControlsListeners.
     */
    private transient Vector allowedControlsListeners;

    /**
     * The customizer holding the values shown and edited in this panel.
     */
    private Customizer customizer;

    private static boolean DEBUG = false;

    /**
     * helper method
     */
    protected void complainSpecify( String about ) {
        JOptionPane.showMessageDialog( this,
                                       "Please specify " + about + ".",
                                       "Customization Error",
                                       JOptionPane.ERROR_MESSAGE );
    }

    /**
     * Add an event listener.
     */
    synchronized public void addAllowedControlsListener( AllowedControlsListener l ) {
        // Copy-on-write: listeners are added to a fresh copy that then replaces the old Vector. A
        // duplicate listener is ignored.
        Vector v = (allowedControlsListeners == null) ? new Vector(2) :
            (Vector) allowedControlsListeners.clone();

        if (!v.contains( l )) {
            v.addElement( l );
            allowedControlsListeners = v;
        }
    }


    public void dataChanged( AllowedControlsEvent e ) {};

    /**
     * Return customizer.
     */
    public Customizer getCustomizer() {
        if (DEBUG) {
            System.out.println("AbstractCustomizerPanel (" + this + "): getting: " + customizer);
        }
        return customizer;
    }

    /**
     * Default has no help page. showHelpDialog then falls into its catch branch and shows the "no
     * help" message.
     */
    public URL getHelpTextUrl() {
        return null;
    }

    /**
     * Called once per panel by CustomizeSequencePanel.init, before the first panel is shown.
     */
    void init() {}

    /**
     * Must be overridden by every panel placed in a CustomizeSequencePanel. Its makeValid calls
     * this on the current panel, including on every AllowedControlsEvent.
     */
    boolean okToLeave() {
        throw new RuntimeException(toString() + " not implemented" );
    }

    /**
     * Remove an event listener.
     */
    synchronized public void removeAllowedControlsListener( AllowedControlsListener l ) {
        if (allowedControlsListeners != null && allowedControlsListeners.contains( l )) {
            Vector v = (Vector) allowedControlsListeners.clone();
            v.removeElement(l);
            allowedControlsListeners = v;
        }
    }

    /**
     * CustomizeSequencePanel.save calls this on every panel, seen or not.
     */
    void save() {}

    /**
     * Set customizer.
     */
    public void setCustomizer( Customizer newCustomizer ) {
        if (DEBUG) {
            System.out.println("AbstractCustomizerPanel (" + this + "): setting: " + newCustomizer);
        }
        customizer = newCustomizer;
    }

    public void setRemoveAllowed( boolean t ) {
        throw new RuntimeException(toString() + " not implemented" );
    }

    void setState( int remove ) {
        throw new RuntimeException(toString() + " not implemented" );
    }

    /**
     * Create a help dialog which displays the html text supplied
     * by the method getHelpTextUrl(). Show it.
     */
    public void showHelpDialog() {
        // The dialog is laid out before centring so that centring uses its real size.
        HelpDialog helpDialog = new HelpDialog(JOptionPane.getFrameForComponent(this), "Help on Customization", true );
        helpDialog.validate();
        GuiHelper.centerWindow( helpDialog );
        URL url = getHelpTextUrl();
        try {
            if (DEBUG) {
                System.out.println("AbstractCustomizerPanel.showHelpDialog() for: " + url);
            }
            // Any exception from loading the page or showing the dialog ends in the "no help"
            // message instead of propagating.
            helpDialog.setPage( url );
            helpDialog.show();
        }
        catch( Exception e ) {
            System.err.println( "JBuilderCustomizerPanel.showHelpDialog(): " + e.toString() );
            JOptionPane.showMessageDialog( this, "Sorry, no help is available at the moment", "Customizer Help", JOptionPane.INFORMATION_MESSAGE );
        }
    }
}
