/*
 * Base for Windows post-install tasks. Its constructors pass the product, and optionally a console
 * stream, to AbstractInstall, and its default install patches the root directory's .bat files.
 */
package com.midaza.tools.customization.winnt;

import com.midaza.product.Product;
import com.midaza.tools.customization.AbstractInstall;
import com.midaza.tools.customization.CustomizationException;
import com.midaza.tools.customization.Outputs;

import java.io.PrintStream;

/**
 * The common base class for Windows specific post-installation tasks.
 */
public abstract class WindowsAbstractInstall extends AbstractInstall
{
    public WindowsAbstractInstall(Product product)
    {
        super(product);
    }

    public WindowsAbstractInstall(PrintStream console, Product product)
    {
        super(console, product);
    }

    public void runInstall(Outputs outputs)
        throws CustomizationException
    {
        // Passes the .bat suffix and the caller's outputs to patchRootDir in AbstractInstall.
        patchRootDir(".bat", outputs);
    }
}
