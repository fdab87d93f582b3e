/*
 * Top-level window that hosts a CustomizeSequencePanel and turns its Finish and Cancel events, and
 * the closing of the window, into calls on a CustomizationPerformer. The expected order is: add
 * panels, set the performer, then call init, which initializes the sequence panel and subscribes
 * this frame to it. The performer has to be set before any button press or window close reaches
 * it. pack is overridden so the window never shrinks below the size given to setMinSize.
 */
package com.midaza.tools.customization.gui;

import com.midaza.tools.customization.CustomizationPerformer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class CustomizerFrame
        extends JFrame
        implements ControlListener {

    private int myMinWidth;
    private int myMinHeight;

    private CustomizationPerformer performer;

    CustomizeSequencePanel customizePanel = new CustomizeSequencePanel();

    public CustomizerFrame() {
        try
        {
            jbInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void addCustomizerPanel( AbstractCustomizerPanel p ) {
        customizePanel.addCustomizerPanel( p );
    }

    /**
     * The sequence panel shown never fires help events here, and any event other than cancel or
     * finish throws.
     */
    public void dataChanged( ControlEvent e ) {
        if (e.isCancel()) {
            this.performer.cancelCustomization();
        }
        else if ( e.isFinish() ) {
            this.performer.doCustomization();
        }
        else {
            throw new RuntimeException( "Unknown control event: " + e );
        }
    }

    public void init() {
        this.customizePanel.init();
        this.customizePanel.addControlListener( this );

        // The icon is looked up relative to this class's package; if it is missing, the default
        // frame icon stays.
        URL iconUrl = this.getClass().getResource( "Generic_32.gif" );
        if (iconUrl != null) {
            this.setIconImage( new ImageIcon( iconUrl ).getImage());
        }
    }

    private void jbInit() throws Exception {
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                this_windowClosing(e);
            }
        });
        this.getContentPane().add( customizePanel, BorderLayout.CENTER );
    }

    public void pack() {
        // Packs first, then raises each side to its minimum; for example, packed 400x300 with a
        // minimum of 500x200 gives 500x300. The minimums are 0 until setMinSize is called.
        super.pack();
        Dimension size = this.getSize();
        this.setSize( (int) Math.max( this.myMinWidth, size.getWidth()), (int) Math.max( this.myMinHeight, size.getHeight()));
    }

    public void setCustomizationPerformer( CustomizationPerformer performer ) {
        this.performer = performer;
    }

    public void setMinSize( int width, int height ) {
        // Takes effect on the next pack call; the current size is not changed here.
        this.myMinWidth = width;
        this.myMinHeight = height;
    }

    /**
     * Call this if you want to use a custom picture for the splash screen --
     * the big image that lies on the left side of the customizer.
     */
    public void setSplashImage( Icon icon ) {
        this.customizePanel.setSplashImage( icon );
    }

    /**
     * Closing the window cancels the customization.
     */
    void this_windowClosing(WindowEvent e) {
        this.performer.cancelCustomization();
    }
}
