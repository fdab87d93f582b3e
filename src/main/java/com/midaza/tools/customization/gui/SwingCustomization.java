package com.midaza.tools.customization.gui;

import com.midaza.product.Product;
import com.midaza.tools.customization.CustomizationPerformer;
import com.midaza.tools.customization.CustomizationUI;
import com.midaza.tools.customization.Customizer;
import com.midaza.tools.customization.Message;
import com.midaza.tools.customization.OutputCollector;
import com.midaza.tools.customization.forte.ForteCustomizer;
import com.midaza.tools.customization.jbuilder.JBCustomizer;
import com.midaza.tools.util.gui.GuiHelper;

import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Dialog handling cross-IDE customization using Swing GUI.
 */
public class SwingCustomization implements CustomizationUI {
    final static boolean DEBUG = false;
    
    private CustomizerFrame dialog = new CustomizerFrame();
    /**
     * This default is read only in prepareDialog, so setPoetProduct must come before
     * editAllCustomizers to change the title and images.
     */
    private Product poetProduct = Product.get();
    private OutputCollector outputs = new OutputCollector();
    private CustomizationPerformer performer;
    /**
     * Guards inDialog; join() waits on this monitor until finishedCustomization() notifies it.
     */
    private Object lock = new Object();
    /**
     * Starts true so that join() waits until finishedCustomization() has run.
     */
    private boolean inDialog = true;
    private boolean removeAllowed = true;
    
    static class UnknownCustomizerException extends Exception {
	UnknownCustomizerException(Class customizerClass){
	    super("The Customizer cannot be mapped to aan AbstractCustomizerPanel. "
		  + customizerClass.toString());
	}
    }
    
    /** Displays a dialog to control the customization.
     * @param customizers list with com.midaza.tools.customization.Customizer objects
     * @see Customizer
     */    
    public void editAllCustomizers(List customizers) {
	prepareDialog(customizers);
    	// Does not return until finishedCustomization() is called.
    	showDialog();
    }

    /** The customization has finished. The dialog may be closed. */
    public void finishedCustomization()  {
	synchronized(lock){
	    // Cleared before notifying, so a later join() sees false and does not wait.
	    inDialog = false;
	    dialog.hide();
	    lock.notifyAll();
	}
    }

    /** Return all messages sent to the Collector */
    public Message [] getMessages()  {
	return outputs.getMessages();
    }

    /** Return the number of messages sent via userInfo and userMsg */
    public int getMsgNumber()  {
	return outputs.getMsgNumber();
    }

    /** Waits until the dialog has finished. */ 
    private void join() {
	synchronized(lock){
	    // Skips waiting if customization already finished; otherwise join() would wait for a
	    // notify that has already happened.
	    if(inDialog){
		try {
		    lock.wait();
		}catch (InterruptedException ex){
		    // On interrupt the method returns without waiting any further.
		    System.err.println("Interrupted while waiting for Dialog close");
		}
	    }
	}
    }

    /** Lists all message sent via userInfo and userMsg. */    
    public void listMessages() {
	// Owned by the customization dialog and modal, so this call blocks until the user dismisses
	// the results.
	ResultsDialog resultsDialog = new ResultsDialog(dialog, "FastObjects IDE Customizaion Results", true);
        GuiHelper.centerWindow(resultsDialog);
        resultsDialog.listMessages (this);
    }

    /** Shows a message on screen.
     * @param msg message to be shown
     */
    public void message(String msg) {
	JOptionPane.showMessageDialog(null, msg, "IDE Customization Tool", JOptionPane.INFORMATION_MESSAGE);
    }

    private void prepareDialog(List customizers) {
	dialog.setTitle("IDE Customization for " + poetProduct.getFullName());

	ImageIcon comb = IconProvider.get().getIcon("/com/midaza/tools/customization/gui/" +
						    poetProduct.getShortName()   + 	"SplashScreen.jpg");
	dialog.setSplashImage(comb);

	ImageIcon icon = IconProvider.get().getIcon("/com/midaza/tools/customization/gui/" +
						  poetProduct.getShortName()   + 	"CustomizerIcon.jpg");
	// The icon is optional; the splash image is passed even when it was not found.
	if (icon != null)
	    dialog.setIconImage(icon.getImage());

	// An unmapped customizer is reported and skipped, and the rest are still added; each element
	// must be a Customizer or the cast fails.
	for (Iterator i = customizers.iterator(); i.hasNext();) {
	    try {
		AbstractCustomizerPanel panel = selectCustomizerPanel((Customizer)i.next());
		dialog.addCustomizerPanel(panel);
	    }catch (UnknownCustomizerException e){
		System.err.println("CustomizerGui: no panel known. " + e);
	    }
	}
	dialog.init();
    }

    private AbstractCustomizerPanel selectCustomizerPanel(Customizer customizer)
	throws UnknownCustomizerException {

	AbstractCustomizerPanel ret;

	// Only JBCustomizer and ForteCustomizer have panels; any other type throws.
	if (customizer instanceof JBCustomizer) {
	    ret = new JBuilderCustomizerPanel();
	}else if(customizer instanceof ForteCustomizer){
	    ret = new ForteCustomizerPanel();
	}else{
	    throw new UnknownCustomizerException(customizer.getClass());
	}
	ret.setCustomizer(customizer);
	// Read when the panel is built, so setRemoveAllowed must precede editAllCustomizers.
	ret.setRemoveAllowed(removeAllowed);
	return ret;
    }
 
    /** Sets the CustomizationPerformer, which should be notified on user events. */
    public void setCustomizationPerformer(CustomizationPerformer performer) {
	this.performer = performer;
    }

    public void setMinSize( int cx, int cy )
    {
        dialog.setMinSize( cx, cy );
    }
    
    /** Sets the product to customize.
     * @param poetProduct product, where all IDEs should be customized to access it.
     * @see Product
     */
    public void setPoetProduct(Product poetProduct) {
	this.poetProduct = poetProduct;
    }

    /**
     * Sets whether removal is allowed within the dialog
     */
    public void setRemoveAllowed(boolean b) {
	this.removeAllowed = b;
    }

    private void showDialog() {
	// The performer is handed over only here, so it must be set before editAllCustomizers.
	dialog.setCustomizationPerformer(performer);
	dialog.pack();
	GuiHelper.centerWindow(dialog);
	dialog.show();
	join();
    }

    /** Collects message for later listing, but does not message the user now.
     *  @param msg message object.
     *  @see Message
     */
    public void userInfo(Message msg) {
	outputs.userInfo(msg);
    }


    /** Messages the user now and collects the message for later listing.
     * @param msg message object.
     *  @see Message
     */
    public void userMsg(Message msg) {
	outputs.userMsg(msg);
    }

    /** Collects a verbose message.
     * @param msg message to collect
     */
    public void verboseMsg(String msg) {
	outputs.verboseMsg(msg);
    }
}
