package com.midaza.product.component;

import com.midaza.product.Deployable;

/**
 * The base of the deployable components. A subclass names, in a method such as
 * forceDependency(), the classes that the component needs, and the deploy tool packs everything
 * reachable from the subclass (see common/Generic).
 */
public class DeployableComponent implements Deployable
{
    private final String name;
    private final String switchName;
    private final String description;

    /**
     * @param name the name shown to users, returned by toString(), for example
     *        "Generic Support".
     * @param switchName the command line switch, for example "-generic".
     * @param description the description returned by getShortDescription().
     */
    public DeployableComponent(String name, String switchName, String description)
    {
        this.name = name;
        this.switchName = switchName;
        this.description = description;
    }

    public String getSwitch()
    {
        return switchName;
    }

    /**
     * The class name of the subclass.
     */
    public String getComponentClassName()
    {
        return getClass().getName();
    }

    /**
     * The entry point from which the deploy tool follows the dependencies; the same as
     * getComponentClassName(). tools/dbtoolkit/DeployToolMain calls it by reflection.
     */
    public String getName()
    {
        return getComponentClassName();
    }

    public String getShortDescription()
    {
        return description;
    }

    /**
     * The name shown to users; the deployment tool matches components by it.
     */
    public String toString()
    {
        return name;
    }
}
