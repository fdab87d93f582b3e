package com.midaza.tools.browser.collectiontable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;

/**
 * Owner of the text that the table copies; losing the clipboard needs no action.
 */
class CopyClipboardOwner implements ClipboardOwner {
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
