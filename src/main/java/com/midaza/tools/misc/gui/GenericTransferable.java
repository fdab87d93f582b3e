/*
 * Clipboard content for a generic object, a class metadata entry or a persistent object. Each
 * constructor picks a subset of the shared flavor table and keeps both the object and a string
 * form of it. getTransferData returns that string, a reader over it, or the object itself,
 * depending on the requested flavor.
 */
package com.midaza.tools.misc.gui;

import com.midaza.rt.generic.GenericObject;
import com.midaza.rt.metadata.ClassMetaData;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.StringReader;

import javax.jdo.spi.PersistenceCapable;

public class GenericTransferable extends StringSelection {

    private Object data;
    private String stringData;

    /**
     * Positions in allFlavors; STRING and PLAIN_TEXT also index the per-instance flavors array,
     * which works because every constructor puts those two flavors first.
     */
    private static final int STRING=0;
    private static final int PLAIN_TEXT=1;
    private static final int GENERIC_CLASS=2;
    private static final int GENERIC_OBJECT=3;
    private static final int PERS_Object=4;

    private static final DataFlavor[] allFlavors={
	DataFlavor.stringFlavor,
	DataFlavor.plainTextFlavor,
	new DataFlavor(com.midaza.rt.metadata.ClassMetaData.class,"Generic Class"),
	new DataFlavor(com.midaza.rt.generic.GenericObject.class,"Generic Object"),
	new DataFlavor(javax.jdo.spi.PersistenceCapable.class,"Persistent Object")
    };

    private DataFlavor[] flavors;

    public GenericTransferable(GenericObject o) {
	super(o.toString());
	data=o;
	stringData=o.toString();
	flavors=new DataFlavor[] {
	    allFlavors[STRING],
	    allFlavors[PLAIN_TEXT],
	    allFlavors[GENERIC_OBJECT],
	    allFlavors[PERS_Object]
	};
    }

    

    public GenericTransferable(ClassMetaData cmd) {
	super(cmd.getName());
	data=cmd;
	stringData=cmd.getName();
	flavors=new DataFlavor[] {
	    allFlavors[STRING],
	    allFlavors[PLAIN_TEXT],
	    allFlavors[GENERIC_CLASS]
	};
    }
    

    public GenericTransferable(PersistenceCapable o) {
	super(o.toString());
	data=o;
	stringData=o.toString();
	flavors=new DataFlavor[] {
	    allFlavors[STRING],
	    allFlavors[PLAIN_TEXT],
	    allFlavors[PERS_Object]
	};
    }

    /**
     * Rejects any flavor this instance did not offer, then maps the string flavor to the text, the
     * plain-text flavor to a new StringReader, and every other offered flavor to the object. A
     * GenericObject asked for the Persistent Object flavor returns itself, while asking it for
     * Generic Class throws.
     */
    public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
	boolean found=false;
	for (int i = 0; i < flavors.length; i++) {
	    if(flavors[i].equals(flavor)){
		found=true;
		break;
	    }
	}
	if(!found){
	    throw new UnsupportedFlavorException(flavor);
	}
	else if(flavor.equals(flavors[STRING])){
	    return stringData;
	}
	else if(flavor.equals(flavors[PLAIN_TEXT])){
	    return new StringReader(stringData);
	}
	else{
	    return data;
	}
    }

    public DataFlavor[] getTransferDataFlavors() {
	return flavors;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
	for (int i = 0; i < flavors.length; i++) {
	    if(flavor.equals(flavors[i]))
		return true;
	}
    	return false;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

}
