/*
 * Base for UNIX post-install tasks. Its constructors pass the product, and optionally a console
 * stream, to AbstractInstall, and runInstall is an empty default that subclasses can override.
 */
package com.midaza.tools.customization.unix;

import com.midaza.product.Product;
import com.midaza.tools.customization.AbstractInstall;
import com.midaza.tools.customization.CustomizationException;
import com.midaza.tools.customization.Outputs;

import java.io.PrintStream;

/**
 * Common base class for UNIX specific post-install actions.
 */
public abstract class UnixAbstractInstall extends AbstractInstall
{
    public UnixAbstractInstall(Product product)
    {
        super(product);
    }

    public UnixAbstractInstall(PrintStream console, Product product)
    {
        super(console, product);
    }

    /**
     * No files are patched here, unlike the Windows base, which patches .bat files.
     */
    public void runInstall(Outputs outputs)
        throws CustomizationException
    {
        // void.
    }
}
