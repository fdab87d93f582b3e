/*
 * Configuration inconsistency that points to a manual installation. It carries an optional
 * FileLocation to check, and toString adds a hint pointing at that location.
 */
package com.midaza.tools.customization;

import com.midaza.rt.util.misc.FileHelper;
import com.midaza.rt.util.misc.FileLocation;

import java.io.File;

public class ManuallyInstalledException extends ConfigurationInconsistentException {
    
    private FileLocation location;
    
    /**
     * Constructor for ManuallyInstalledException.
     * @param msg
     * @param loc
     */
    public ManuallyInstalledException(String msg, File loc) {
        this(msg, loc, null);
    }

    /**
     * Constructor for ManuallyInstalledException.
     * @param item
     * @param loc
     * @param fLoc
     */
    public ManuallyInstalledException(String item, File loc, FileLocation fLoc) {
        // The message joins the item and the display path of loc, for example: item, 'path'.
        super(item + ", '" + FileHelper.getNicePath(loc) + "'.");
        this.location = fLoc;
    }

    /**
     * Returns the location.
     * @return FileLocation
     */
    public FileLocation getLocation() {
        return this.location;
    }
    
    public String toString() {
        // The location hint is appended only when a FileLocation was given; the two-argument
        // constructor leaves it null.
        return "Manual installation attempt? -- " + super.toString() + 
            (this.location != null 
                ? "(Check " + this.location + ".)"
                : ""
            );
    }

}
