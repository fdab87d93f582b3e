/*
 * Holds three global boolean options, unicode, hasExtent and oneFile, each paired with a flag that
 * records whether the value is still its default. The setters change a value and its flag
 * separately, so a caller that sets an explicit value must also clear the matching IsDefault flag.
 * propagateValues then pushes unicode and hasExtent down to every package of a GlobalMetaData, but
 * only where the flag was cleared; oneFile is stored here and not propagated.
 */
package com.midaza.tools.metadata;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.rt.metadata.MetaData;
import com.midaza.rt.metadata.PackageMetaData;

import java.util.Iterator;

public class NonStandardGlobalMetaData extends MetaData {
    private static final boolean DEFAULT_VALUE_KEY_GLOBAL_UNICODE=false;
    private boolean unicode=DEFAULT_VALUE_KEY_GLOBAL_UNICODE;
    private boolean unicodeIsDefault=true;

    private static final boolean DEFAULT_VALUE_KEY_GLOBAL_HASEXTENT=true;
    private boolean hasExtent=DEFAULT_VALUE_KEY_GLOBAL_HASEXTENT;
    private boolean hasExtentIsDefault=true;

    private static final boolean DEFAULT_VALUE_KEY_GLOBAL_ONEFILE=false;
    private boolean oneFile=DEFAULT_VALUE_KEY_GLOBAL_ONEFILE;
    private boolean oneFileIsDefault=true;

        
    public NonStandardGlobalMetaData(){
        super(null);
    }
        
    public final boolean getHasExtent() {
        return hasExtent;
    }
        
    public final boolean getHasExtentIsDefault() {
        return hasExtentIsDefault;
    }
        
    public final boolean getOneFile() {
        return oneFile;
    }
        
    public final boolean getOneFileIsDefault() {
        return oneFileIsDefault;
    }
        
    public final boolean getUnicode() {
        return unicode;
    }
        
    public final boolean getUnicodeIsDefault() {
        return unicodeIsDefault;
    }
        
    /**
     * Walks all packages of md and overwrites their setting with this one, marking it non-default
     * there too. For example, after setUnicode(true) and setUnicodeIsDefault(false), every package
     * gets unicode true, while hasExtent, still flagged default, is left as each package has it.
     */
    public void propagateValues(GlobalMetaData md){
        for(Iterator iter=md.getAllPackageMetaData().iterator();iter.hasNext();){
            PackageMetaData pmd=(PackageMetaData)iter.next();
            if(!getUnicodeIsDefault()){
                pmd.setUnicode(getUnicode());
                pmd.setUnicodeIsDefault(false);
            }
            if(!getHasExtentIsDefault()){
                pmd.setHasExtent(getHasExtent());
                pmd.setHasExtentIsDefault(false);
            }
        }
    }
        
    public final void setHasExtent(boolean alfa) {
        this.hasExtent = alfa;
    }
        
    public final void setHasExtentIsDefault(boolean alfa) {
        this.hasExtentIsDefault = alfa;
    }
        
    public final void setOneFile(boolean alfa) {
        this.oneFile = alfa;
    }
        
    public final void setOneFileIsDefault(boolean alfa) {
        this.oneFileIsDefault = alfa;
    }
        
    public final void setUnicode(boolean alfa) {
        this.unicode = alfa;
    }
        
    public final void setUnicodeIsDefault(boolean alfa) {
        this.unicodeIsDefault = alfa;
    }
}
