package com.midaza.product;

/**
 * A component that the deploy tool can put into a runtime jar (tools/deploy/Deployer,
 * DeployToolJob and tools/dbtoolkit/DeployToolMain). The jar holds every class that the
 * component class depends on. See {@link Product#getDeployables()}.
 */
public interface Deployable
{
    /**
     * The command line switch that selects this component, for example "-generic".
     */
    public String getSwitch();

    /**
     * The name of the class from which the deploy tool follows the dependencies.
     */
    public String getComponentClassName();

    /**
     * A description of one line, shown as a tool tip.
     */
    public String getShortDescription();
}
