/*
 * A deployable component built with three fixed labels, whose forceDependency names GenericManager
 * so that class is referenced from here.
 */
package com.midaza.product.component.common;

import com.midaza.product.component.DeployableComponent;
import com.midaza.rt.generic.GenericManager;

public class Generic extends DeployableComponent
{
    public Generic()
    {
        super("Generic Support", "-generic", "The Generic Support");
    }
    public void forceDependency()
    {
        GenericManager dummy1 = (GenericManager)null;
    }    
}
