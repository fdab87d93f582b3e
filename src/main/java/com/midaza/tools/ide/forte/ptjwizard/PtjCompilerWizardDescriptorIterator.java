/*
 * Decides which wizard page is shown and in what order, walking the create/update, working
 * directory, schema name and final panels by the indexes 0 to 3. A class-wide flag, set once from
 * the product query when the class loads, decides whether the create/update and schema name pages
 * are part of the walk. nextIndex and previousIndex hold that order, and the constructor, hasNext,
 * hasPrevious, nextPanel and previousPanel all go through them, so the two must stay mirror images
 * of each other.
 */
package com.midaza.tools.ide.forte.ptjwizard;

class PtjCompilerWizardDescriptorIterator
        implements org.openide.WizardDescriptor.Iterator {

    private static boolean debug = false;
    private java.util.Collection myChangeListeners = new java.util.Vector(3);
    /**
     * Each panel is created once per iterator, so current() returns the same instance whenever a
     * step is revisited.
     */
    private CreateUpdatePanel myCreateUpdatePanel = new CreateUpdatePanel();
    private WorkingDirPanel myWorkingDirPanel = new WorkingDirPanel();
    private SchemaNamePanel mySchemaNamePanel = new SchemaNamePanel();
    private FinalPanel myFinalPanel = new FinalPanel();
    private PtjCompilerWizardModel myPtjModel;
    /**
     * Index of the page being shown, 0 to 3; current() maps it to a panel.
     */
    private int current;
    private final static int NONE = -1;
    private static boolean schemaNameRequired;
    
    static {
    	try {
    		// Evaluated once when the class loads, so all iterators share the answer; if the
    		// product query throws, the flag falls back to true and every page is shown.
    		schemaNameRequired = com.midaza.product.Product.get().hasDictionary();
    	}
    	catch (Exception e) {
			// Could not work out the product type so we always show the schema name.
			if ( debug ) {
				System.out.println( "PtjCompilerWizardDescriptorIterator Could not determine product");
				e.printStackTrace();
			}
    		schemaNameRequired = true;
    	}
    }

    public PtjCompilerWizardDescriptorIterator(
            PtjCompilerWizardModel ptjModel) {
        myPtjModel = ptjModel;
        // Starts at the first page of the walk: 0 when the flag is set, else 1, which skips the
        // create/update page.
        current = nextIndex( NONE );
    }

    public synchronized void addChangeListener(
            javax.swing.event.ChangeListener changeListener) {
        if ( debug ) System.out.println( 
                "PtjCompilerWizardDescriptorIterator.addChangeListener()" );
        myChangeListeners.add(changeListener);
    }

    public org.openide.WizardDescriptor.Panel current() {
        if ( debug ) System.out.println( 
                "PtjCompilerWizardDescriptorIterator.current() : " + current );
        switch (current) {
            case 0 :
                return myCreateUpdatePanel;
            case 1 :
                return myWorkingDirPanel;
            case 2 :
                return mySchemaNamePanel;
            case 3 :
                return myFinalPanel;
            default :
                // Any other index prints a message and then returns the working directory panel
                // rather than null.
                System.out.println("internal error: panel #" + current);
                break;
        }
        return myWorkingDirPanel;
    }

    protected void fireStateChanged(javax.swing.event.ChangeEvent changeEvent) {
        if ( debug ) System.out.println( 
                "PtjCompilerWizardDescriptorIterator.fireStateChanged()" );
        java.util.Iterator it = myChangeListeners.iterator();
        while (it.hasNext()) {
            ((javax.swing.event.ChangeListener)it.next()).stateChanged(
                                                                  changeEvent);
        }
    }

    public boolean hasNext() {
        if ( debug ) System.out.println( 
                "PtjCompilerWizardDescriptorIterator.hasNext() : " + current );
        return ( nextIndex( current ) >= 0 );
    }

    public boolean hasPrevious() {
        if ( debug ) System.out.println( 
            "PtjCompilerWizardDescriptorIterator.hasPrevious() : " + current );
        return ( previousIndex( current ) >= 0 );
    }

    public String name() {
        return "FastObjects Enhancer";
    }

    // find the index of the panel following the given one, -1 if none
    private int nextIndex( int current )
    {
        // Worked walk: with the flag set the order is -1 to 0, 1, 2, 3 and then -1; without it, -1
        // to 1, 3 and then -1, so both the create/update and schema name pages are left out. The
        // parameter hides the field of the same name.
        switch (current) {
            case NONE :
                return schemaNameRequired ? 0 : 1;  // walk thru the panels.
            case 0 :
                return 1;
            case 1 :
                return schemaNameRequired ? 2 : 3;
            case 2 :
                return 3;
            default :
                return -1;
        }
        
    }

    // find the index of the panel preceding the given one, skipping the
    // panels that nextIndex skips; -1 if none
    private int previousIndex( int current )
    {
        switch (current) {
            case 1 :
                // Going back from page 1 ends the walk when the flag is off, because page 0 was
                // never entered; from page 3 the walk returns to 1, so the skipped schema page is
                // not revisited.
                return schemaNameRequired ? 0 : -1;
            case 2 :
                return 1;
            case 3 :
                return schemaNameRequired ? 2 : 1;
            default :
                return -1;
        }
    }

    public void nextPanel() {
        if ( debug ) System.out.println( 
            "PtjCompilerWizardDescriptorIterator.nextPanel(): " + current );
        
        // The wizard calls this after hasNext is true; from the final page the index would become
        // -1.
        current = nextIndex( current );


    }

    public void previousPanel() {
        if ( debug ) System.out.println( 
            "PtjCompilerWizardDescriptorIterator.previousPanel(): " + current );
        current = previousIndex( current );
    }

    public synchronized void removeChangeListener(
            javax.swing.event.ChangeListener changeListener) {
        if ( debug ) System.out.println( 
                "PtjCompilerWizardDescriptorIterator.removeChangeListener()" );
        myChangeListeners.remove(changeListener);
    }

}
